/*
 * Turns an OIDC user into platform roles and a profile map, using the IdP settings given at
 * construction. Roles come from the claim named in the settings' roles-claim data, read as a
 * string list. The profile holds only those of given name, family name and email that the user
 * actually carries.
 */
package com.drarara.platform.accessmgmt.config;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/**
 * Reads an OIDC user of the platform's identity service: roles from the configured claim, profile
 * from the standard OIDC claims.
 */
public class PlatformIAMOidcUserSupport implements OidcUserSupport {
	private final OidcIdPSettingsData settings;

	public PlatformIAMOidcUserSupport(OidcIdPSettingsData settings) {
		this.settings = Preconditions.checkNotNull(settings);
	}

	@Override
	public Set<String> getRoles(OidcUser oidcUser) {
		// With no roles claim configured there are no roles, so no claim lookup is made with a
		// missing name.
		if (settings.userRolesClaimData() == null) {
			return new HashSet<>();
		}
		final List<String> roles = oidcUser.getClaimAsStringList(settings.userRolesClaimData().claimName());
		// A missing claim also yields an empty set, and duplicates in the list collapse into one
		// role.
		return roles == null ? new HashSet<>() : new HashSet<>(roles);
	}

	@Override
	public Map<ProfileProperty, Object> getUserProfile(OidcUser oidcUser) {
		final Map<ProfileProperty, Object> profile = new EnumMap<>(ProfileProperty.class);
		putIfPresent(profile, ProfileProperty.FIRST_NAME, oidcUser.getGivenName());
		putIfPresent(profile, ProfileProperty.LAST_NAME, oidcUser.getFamilyName());
		putIfPresent(profile, ProfileProperty.EMAIL, oidcUser.getEmail());
		return profile;
	}

	private static void putIfPresent(Map<ProfileProperty, Object> profile, ProfileProperty property, Object value) {
		// An absent claim leaves no key at all, so a missing value and a present one stay
		// distinguishable.
		if (value != null) {
			profile.put(property, value);
		}
	}
}
