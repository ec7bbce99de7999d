// Stand-in for the platform's IDM module: an authentication made by the internal IdP.
package com.drarara.platform.idm.adapter.idp;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class InternalIdPAuthenticationToken extends UsernamePasswordAuthenticationToken {
    public InternalIdPAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }
}
