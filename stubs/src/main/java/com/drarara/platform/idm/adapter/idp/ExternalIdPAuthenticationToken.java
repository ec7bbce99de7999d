// Stand-in for the platform's IDM module: an authentication made by an external IdP.
package com.drarara.platform.idm.adapter.idp;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class ExternalIdPAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    private final String idpName;

    public ExternalIdPAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities, String idpName) {
        super(authorities);
        this.principal = principal;
        this.idpName = idpName;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
