// Stand-in for the platform's IDM module: the settings of one identity provider, read from the
// "idps" object of the settings file, whose "type" names the kind.
package com.drarara.platform.idm.service.login.data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = IdPSettingsData.Internal.class, name = "INTERNAL"),
        @JsonSubTypes.Type(value = IdPSettingsData.Waffle.class, name = "WAFFLE"),
        @JsonSubTypes.Type(value = LdapIdPSettingsData.class, name = "LDAP"),
        @JsonSubTypes.Type(value = AdIdPSettingsData.class, name = "AD"),
        @JsonSubTypes.Type(value = OidcIdPSettingsData.class, name = "OIDC"),
        @JsonSubTypes.Type(value = SamlIdPManualSetupBasedSettingsData.class, name = "SAML"),
        @JsonSubTypes.Type(value = SamlIdPMetadataUrlBasedSettingsData.class, name = "SAML_METADATA_URL")})
public interface IdPSettingsData {
    IdPType idPType();

    LoginButtonData loginButtonData();

    record LoginButtonData(String buttonLabel, String buttonIconUrl, String buttonColor) {
    }

    record Internal(LoginButtonData loginButtonData) implements IdPSettingsData {
        public IdPType idPType() {
            return IdPType.INTERNAL;
        }
    }

    record Waffle(LoginButtonData loginButtonData) implements IdPSettingsData {
        public IdPType idPType() {
            return IdPType.WAFFLE;
        }
    }
}
