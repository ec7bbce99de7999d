// Stand-in for the platform's IDM module: the kinds of identity provider.
package com.drarara.platform.idm.service.login.data;

public enum IdPType {
    INTERNAL, LDAP, AD, WAFFLE, OIDC, SAML
}
