// Stand-in for the platform's IDM module: the lookup account of an LDAP IdP whose users bind.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.secrets.MaybeSecret;
import com.drarara.platform.secrets.Secret;

public record LdapBindAsUserAuthenticationData(MaybeSecret lookupUsername, Secret lookupPassword) {
}
