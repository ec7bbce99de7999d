/*
 * Tests the two OIDC user supports on DefaultOidcUser objects built from literal claim maps, all
 * sharing one settings object. IdmOidcUserSupport splits a string roles claim by the configured
 * pattern, accepts lists and arrays and throws on other claim types. It reads the profile from the
 * configured claim paths, where dots step into nested maps. PlatformIAMOidcUserSupport turns the
 * roles claim into strings without splitting, accepts a single non-string value and reads the
 * profile only from the standard given_name, family_name and email claims. With no roles claim
 * configured, both give an empty role set.
 */
package com.drarara.platform.accessmgmt.config;

import static com.drarara.platform.idm.core.config.idp.ProfileProperty.EMAIL;
import static com.drarara.platform.idm.core.config.idp.ProfileProperty.FIRST_NAME;
import static com.drarara.platform.idm.core.config.idp.ProfileProperty.LAST_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.platform.idm.service.login.data.IdPUserProfilePropertyData;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData.UserRolesClaimData;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/**
 * The claim rules of the two OIDC user supports: roles from the configured claim, profile from the
 * configured (possibly nested) claims or, in platform mode, from the standard ones.
 */
class OidcUserSupportTest {
	/**
	 * Roles come from the groups claim, split on semicolons with any surrounding whitespace.
	 */
	private static final OidcIdPSettingsData SETTINGS = settings(new UserRolesClaimData("groups", "\\s*;\\s*"));

	private static OidcIdPSettingsData settings(UserRolesClaimData roles) {
		// The subject claim is sub. The profile maps given_name at top level, contact.email one
		// level deep and address.street.name two levels deep.
		return new OidcIdPSettingsData(null, "http://idp", "client", null, List.of("openid"), "sub", roles,
				List.of(new IdPUserProfilePropertyData("given_name", FIRST_NAME),
						new IdPUserProfilePropertyData("contact.email", EMAIL),
						new IdPUserProfilePropertyData("address.street.name", LAST_NAME)),
				null, null);
	}

	/**
	 * Takes claims as name/value pairs, so an odd number of arguments fails on claims[i + 1]. The
	 * sub claim is always present because the settings name it as the subject.
	 */
	private static OidcUser user(Object... claims) {
		final Map<String, Object> map = new HashMap<>(Map.of("sub", "u1"));
		for (int i = 0; i < claims.length; i += 2) {
			map.put((String) claims[i], claims[i + 1]);
		}
		return new DefaultOidcUser(List.of(), new OidcIdToken("token", Instant.now(), Instant.now().plusSeconds(60), map));
	}

	@Test
	void idmRolesComeFromAListAnArrayOrADelimitedStringAndOtherTypesFail() {
		final IdmOidcUserSupport support = new IdmOidcUserSupport(SETTINGS);
		assertEquals(Set.of("a", "b"), support.getRoles(user("groups", List.of("a", "b"))));
		// Array elements are turned to strings, so 7 becomes "7".
		assertEquals(Set.of("a", "7"), support.getRoles(user("groups", new Object[]{"a", 7})));
		// "a ; b;c" splits into a, b and c, because the pattern also absorbs the spaces around
		// each semicolon.
		assertEquals(Set.of("a", "b", "c"), support.getRoles(user("groups", "a ; b;c")));
		assertEquals(Set.of(), support.getRoles(user()));
		// With no roles claim configured, a present groups claim is ignored and the result is
		// empty.
		assertEquals(Set.of(), new IdmOidcUserSupport(settings(null)).getRoles(user("groups", List.of("a"))));
		// A single number or a map as the roles claim throws IllegalStateException rather than
		// giving an empty set.
		assertThrows(IllegalStateException.class, () -> support.getRoles(user("groups", 7)));
		assertThrows(IllegalStateException.class, () -> support.getRoles(user("groups", Map.of("a", "b"))));
	}

	@Test
	void idmProfileReadsTopLevelAndDottedNestedClaimsAndSkipsMissingOnes() {
		final OidcUser user = user("given_name", "Jane", "email", "top@x", "contact", Map.of("email", "nested@x"),
				"address", Map.of("city", "Paris"));
		// contact.email resolves to the nested "nested@x", not the top-level email. address has no
		// street, so LAST_NAME is left out of the map rather than mapped to null.
		assertEquals(Map.of(FIRST_NAME, "Jane", EMAIL, "nested@x"), new IdmOidcUserSupport(SETTINGS).getUserProfile(user));
	}

	@Test
	void platformRolesAreTheClaimsStringsUnsplitAndProfileTheStandardClaims() {
		final PlatformIAMOidcUserSupport support = new PlatformIAMOidcUserSupport(SETTINGS);
		assertEquals(Set.of("a", "7"), support.getRoles(user("groups", List.of("a", 7))));
		// The platform support does not split strings, so "a;b" stays one role.
		assertEquals(Set.of("a;b"), support.getRoles(user("groups", "a;b")));
		// Unlike the IdM support, a single number here becomes the role "7" instead of throwing.
		assertEquals(Set.of("7"), support.getRoles(user("groups", 7)));
		assertEquals(Set.of(), support.getRoles(user()));
		assertEquals(Set.of(), new PlatformIAMOidcUserSupport(settings(null)).getRoles(user("groups", List.of("a"))));
		final OidcUser user = user("given_name", "Jane", "family_name", "Doe", "email", "top@x", "contact", Map.of("email", "nested@x"));
		// The configured mappings are ignored: email comes from the top-level claim and the last
		// name from family_name.
		assertEquals(Map.of(FIRST_NAME, "Jane", LAST_NAME, "Doe", EMAIL, "top@x"), support.getUserProfile(user));
		// Standard claims that are absent are left out, so only FIRST_NAME remains.
		assertEquals(Map.of(FIRST_NAME, "Jane"), support.getUserProfile(user("given_name", "Jane")));
	}
}
