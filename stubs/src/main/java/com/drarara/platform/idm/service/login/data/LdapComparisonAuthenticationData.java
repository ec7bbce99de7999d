// Stand-in for the platform's IDM module: password comparison settings of an LDAP IdP.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.idm.core.config.idp.LdapPasswordHashType;
import com.drarara.platform.secrets.MaybeSecret;
import com.drarara.platform.secrets.Secret;

public record LdapComparisonAuthenticationData(MaybeSecret lookupUsername, Secret lookupPassword,
                                               String passwordAttributeName, LdapPasswordHashType passwordHashType) {
}
