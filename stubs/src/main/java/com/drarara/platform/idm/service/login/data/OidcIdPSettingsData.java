// Stand-in for the platform's IDM module: settings of an OpenID Connect identity provider.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.secrets.Secret;

import java.util.List;

public record OidcIdPSettingsData(
        LoginButtonData loginButtonData,
        String issuerUrl,
        String clientId,
        Secret clientSecret,
        List<String> scopes,
        String userNameClaim,
        UserRolesClaimData userRolesClaimData,
        List<IdPUserProfilePropertyData> userProfileProperties,
        String logoutUrl,
        String postLogoutRedirectUrl) implements IdPSettingsData {
    public IdPType idPType() {
        return IdPType.OIDC;
    }

    public record UserRolesClaimData(String claimName, String stringDelimiter) {
    }
}
