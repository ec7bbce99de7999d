// Stand-in for the platform's IDM module: how an LDAP IdP searches the groups of a user.
package com.drarara.platform.idm.service.login.data;

public record LdapRoleSearchData(String base, String searchFilter, boolean searchSubtree, boolean searchNestedRoles,
                                 String roleNameAttribute) {
}
