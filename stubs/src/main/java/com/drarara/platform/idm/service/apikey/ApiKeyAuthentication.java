// Stand-in for the platform's IDM module: the user, roles and privileges an API key signs in.
package com.drarara.platform.idm.service.apikey;

import com.drarara.platform.idm.core.xdmrole.GrantedPrivileges;

import java.util.Set;

public record ApiKeyAuthentication(String getApiKeyUserName, Set<String> getApiKeyRoles, GrantedPrivileges getGrantedPrivileges) {
}
