// Stand-in for the platform's IDM module: settings of an LDAP identity provider.
package com.drarara.platform.idm.service.login.data;

import java.util.List;

public record LdapIdPSettingsData(
        LoginButtonData loginButtonData,
        String serverUrl,
        String userDnPattern,
        LdapUserSearchData userSearchData,
        LdapComparisonAuthenticationData comparisonAuthenticationData,
        LdapBindAsUserAuthenticationData bindAsUserAuthenticationData,
        LdapRoleSearchData roleSearchData,
        List<IdPUserProfilePropertyData> userProfileProperties) implements IdPSettingsData {
    public IdPType idPType() {
        return IdPType.LDAP;
    }
}
