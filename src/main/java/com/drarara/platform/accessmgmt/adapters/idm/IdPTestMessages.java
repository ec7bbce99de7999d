/*
 * Builds the readable lines that make up a LoginTestResult during IdP tests: one static formatter
 * per test step, plus helpers that flatten exceptions into messages. The class holds no state and
 * cannot be instantiated.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class IdPTestMessages {

	private IdPTestMessages() {
	}

	public static String connectToIdP(boolean success) {
		return "Connecting to IdP server: " + (success ? "OK" : "Failed");
	}

	public static String authenticatingUser(String user) {
		return "Authenticating user: " + (user != null ? user : "Failed");
	}

	public static String rolesFromIdP(Set<String> roles) {
		// Arrays.toString gives a bracketed list in the set's iteration order; for example, roles
		// a and b print as "[a, b]".
		return "IdP roles: " + Arrays.toString(roles.toArray());
	}

	public static String mappedRoles(Set<String> roles) {
		return "Effective roles: " + Arrays.toString(roles.toArray());
	}

	public static String platformPrivileges(Set<String> privs) {
		return "Platform privileges: " + Arrays.toString(privs.toArray());
	}

	public static String profile(Map<ProfileProperty, Object> profile) {
		// Null profile values are filtered out first, because Guava's map joiner rejects null
		// values.
		return "Profile attributes: " + Joiner.on(" , ").withKeyValueSeparator("=").join(Maps.filterValues(profile, Predicates.notNull()));
	}

	public static String samlResponseAttributes(Map<String, List<Object>> attributes) {
		return "All attributes in SAML response: " + Joiner.on(" , ").withKeyValueSeparator("=").join(attributes);
	}

	public static String oidcResponseAttributes(Map<String, Object> attributes) {
		// Works on a copy, so the caller's map keeps its nulls, while the joiner receives empty
		// strings in their place.
		Map<String, Object> nullSafeAttributes = new HashMap<>(attributes);
		nullSafeAttributes.replaceAll((key, val) -> val == null ? "" : val);
		return "All claims in OIDC response: " + Joiner.on(" , ").withKeyValueSeparator("=").join(nullSafeAttributes);
	}

	public static String oidcIdTokenAttributes(Map<String, Object> attributes) {
		return "All claims in OIDC id token: " + Joiner.on(" , ").withKeyValueSeparator("=").join(attributes);
	}

	/**
	 * Throwables.getCausalChain starts with e and walks down its causes; for example, "outer"
	 * caused by an exception with no message yields just ["outer"].
	 */
	public static String[] exception(final Exception e) {
		return Throwables.getCausalChain(e)
				.stream()
				.map(Throwable::getMessage)
				.filter(Objects::nonNull)
				.toArray(String[]::new);
	}

	public static String exceptionAsString(final Exception e) {
		// Puts one message per line and strips NUL characters.
		return Joiner.on('\n').join(exception(e)).replace("\0", "");
	}

	public static String unexpected(Throwable e) {
		return "Unexpected exception: " + e.toString();
	}
}
