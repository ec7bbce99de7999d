// Stand-in for the platform's IDM query service: the identity providers ("idps", in the order of
// the file) and the login page branding ("branding") of the settings file.
package com.drarara.platform.idm.service.login;

import com.drarara.platform.idm.core.config.loginpage.LoginPageBranding;
import com.drarara.platform.idm.service.login.data.AuthenticationConfigData;
import com.drarara.platform.idm.service.login.data.IdPSettingsData;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;

public class IdentityManagementQueryService {
    private final AuthenticationConfigData configData;
    private final LoginPageBranding branding;

    public IdentityManagementQueryService(JsonNode settings) {
        final ObjectMapper mapper = new ObjectMapper();
        this.configData = new AuthenticationConfigData(mapper.convertValue(settings.path("idps"),
                new TypeReference<LinkedHashMap<String, IdPSettingsData>>() { }));
        this.branding = settings.has("branding")
                ? mapper.convertValue(settings.get("branding"), LoginPageBranding.class)
                : LoginPageBranding.nullBranding();
    }

    public AuthenticationConfigData authenticationConfigData() {
        return configData;
    }

    public LoginPageBranding loginPageBranding() {
        return branding;
    }
}
