// Stand-in for the platform's IDM module: a user that an external IdP signed in.
package com.drarara.platform.idm.service.login.command;

import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

public record ExternalIdPUserLoginCommand(String externalIdpName, String username, ImmutableSet<String> idpUserRoles,
                                          ImmutableMap<ProfileProperty, Object> idpUserProfile, Locale browserLocale) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String externalIdpName;
        private String username;
        private ImmutableSet<String> idpUserRoles = ImmutableSet.of();
        private ImmutableMap<ProfileProperty, Object> idpUserProfile = ImmutableMap.of();
        private Locale browserLocale;

        public Builder externalIdpName(String value) {
            externalIdpName = value;
            return this;
        }

        public Builder username(String value) {
            username = value;
            return this;
        }

        public Builder idpUserRoles(ImmutableSet<String> value) {
            idpUserRoles = value;
            return this;
        }

        public Builder idpUserProfile(ImmutableMap<ProfileProperty, Object> value) {
            idpUserProfile = value;
            return this;
        }

        public Builder browserLocale(Locale value) {
            browserLocale = value;
            return this;
        }

        public ExternalIdPUserLoginCommand build() {
            return new ExternalIdPUserLoginCommand(externalIdpName, username, idpUserRoles, idpUserProfile, browserLocale);
        }
    }
}
