// Stand-in for the platform's IDM module: settings of an Active Directory identity provider.
package com.drarara.platform.idm.service.login.data;

import java.util.List;

public record AdIdPSettingsData(
        LoginButtonData loginButtonData,
        String domainName,
        String serverUrl,
        boolean overrideUserSearchBase,
        String userSearchBase,
        String searchFilter,
        List<IdPUserProfilePropertyData> userProfileProperties) implements IdPSettingsData {
    public IdPType idPType() {
        return IdPType.AD;
    }
}
