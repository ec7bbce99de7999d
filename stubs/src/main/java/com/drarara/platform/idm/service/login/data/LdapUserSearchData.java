// Stand-in for the platform's IDM module: how an LDAP IdP searches its users.
package com.drarara.platform.idm.service.login.data;

public record LdapUserSearchData(String base, String searchFilter, boolean searchSubtree) {
}
