/*
 * Checks LDAP and Active Directory form login in two ways. One way goes over HTTP with a browser
 * and the login form. The other calls the form-based authentication manager, taken from the
 * launcher's Spring context, directly with details that name the IdP to use. The start step adds
 * an IdP named "search" built from "ldap" that finds users by a directory search. The HTTP tests
 * show which IdP finally accepts a user, and the direct ones pin each IdP's authenticator,
 * password hash type and role search.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.platform.accessmgmt.adapters.idm.IdmDetails;
import com.drarara.platform.accessmgmt.adapters.idm.IdmLdapUserDetailsMapper.IdmLdapUserDetails;
import com.drarara.platform.accessmgmt.adapters.spring.BlueprintDelegatingFilterProxy;
import com.drarara.platform.accessmgmt.config.WebSecurityConfig;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;

import standin.host.Launcher;

/**
 * LDAP and AD form login against the directory stand-in: through the launcher, and the choice of
 * authenticator, hash type and role search of IdmFormBasedProviderManager.
 */
class LdapFormLoginTest {
	private static Launcher launcher;
	private static AuthenticationManager manager; // the IdmFormBasedProviderManager

	/**
	 * Supplies the IdP name the manager should use for a direct sign-in, with a fixed locale and
	 * address.
	 */
	private record Details(String getIdPName, Locale getLocale, String getIpAddress) implements IdmDetails {
	}

	@BeforeAll
	static void start() throws Exception {
		launcher = HostTestSupport.start(settings -> {
			// A bind IdP that finds its users by search, with a lookup account, after the others.
			final ObjectNode idps = (ObjectNode) settings.get("idps");
			// The copy keeps the ldap IdP's other settings. Without userDnPattern, the compare
			// IdP's search settings decide how the user's entry is found.
			final ObjectNode search = idps.get("ldap").deepCopy();
			search.remove("userDnPattern");
			search.set("userSearchData", idps.get("ldapCompare").get("userSearchData"));
			search.putObject("bindAsUserAuthenticationData").put("lookupUsername", "cn=lookup,ou=system,dc=example,dc=com")
					.put("lookupPassword", "ldapLookupPassword");
			idps.set("search", search);
		});
		// The manager is taken from the Spring context the filter proxy registers with the
		// launcher, so direct sign-ins use the same beans as the HTTP logins.
		manager = ((ApplicationContext) launcher.component(BlueprintDelegatingFilterProxy.SPRING_APPLICATION_CONTEXT_ID))
				.getBean(WebSecurityConfig.class).authenticationManager();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	private static String page(HostTestSupport.Browser browser, String user, String password) throws Exception {
		// A successful form login redirects to the root. The home page then reports the session's
		// user and roles as plain text, which callers compare exactly.
		assertTrue(browser.login(user, password).headers().firstValue("Location").orElseThrow().endsWith("/"));
		return browser.get("/home").body();
	}

	@Test
	void ldapUsersSignInByBindOrPasswordComparisonWithNestedGroups() throws Exception {
		assertEquals("Page: /home\nUser: alice\nRoles: [drararaAdmin, drararaConnect]\n",
				page(new HostTestSupport.Browser(launcher), "alice", "alice-pw"));
		// bob's {SSHA} password can only be compared: the bind IdP fails, ldapCompare signs him in,
		// and Staff (which holds Developers) maps to dataSteward.
		assertEquals("Page: /home\nUser: bob\nRoles: [dataSteward, drararaConnect]\n",
				page(new HostTestSupport.Browser(launcher), "bob", "bob-pw"));
		// The user name in another letter case still signs in, and the page shows the stored
		// lower-case name.
		assertTrue(page(new HostTestSupport.Browser(launcher), "ALICE", "alice-pw").startsWith("Page: /home\nUser: alice\n"));
		// One user's name with another user's password is accepted by no IdP and ends at the
		// FAILURE error.
		assertEquals("/login.do?error=true&error_type=FAILURE", new HostTestSupport.Browser(launcher)
				.login("alice", "bob-pw").headers().firstValue("Location").orElseThrow());
	}

	@Test
	void adUserSignsInWithHisGroups() throws Exception {
		assertEquals("Page: /home\nUser: dave\nRoles: [drararaAdmin, drararaConnect]\n",
				page(new HostTestSupport.Browser(launcher), "dave", "dave-pw"));
		assertEquals("/login.do?error=true&error_type=FAILURE", new HostTestSupport.Browser(launcher)
				.login("dave", "alice-pw").headers().firstValue("Location").orElseThrow());
	}

	private static Authentication signIn(String idp, String user, String password) {
		// A direct call needs these details set, since they name the IdP the manager uses.
		final UsernamePasswordAuthenticationToken token = UsernamePasswordAuthenticationToken.unauthenticated(user, password);
		token.setDetails(new Details(idp, Locale.ENGLISH, "192.0.2.1"));
		return manager.authenticate(token);
	}

	private static Set<String> idpRoles(Authentication authentication) {
		// The principal's authorities are the directory groups as found, with the ROLE_ prefix.
		// The token's authorities hold the mapped platform roles instead.
		return AuthorityUtils.authorityListToSet(((IdmLdapUserDetails) authentication.getPrincipal()).getAuthorities());
	}

	private static Set<String> platformRoles(Authentication authentication) {
		// Only ROLE_ entries are kept, so any other authorities on the token do not affect the
		// comparison.
		return Set.copyOf(AuthorityUtils.authorityListToSet(authentication.getAuthorities()).stream()
				.filter(a -> a.startsWith("ROLE_")).toList());
	}

	@Test
	void authenticatorHashTypeAndRoleSearchFollowTheIdPSettings() {
		final Authentication bind = signIn("ldap", "alice", "alice-pw");
		final IdmLdapUserDetails alice = (IdmLdapUserDetails) bind.getPrincipal();
		// The bind IdP reaches the user through its DN pattern and reads the profile from the
		// entry's attributes.
		assertEquals("uid=alice,ou=people,dc=example,dc=com", alice.getDn());
		assertEquals("{FIRST_NAME=Alice, LAST_NAME=Adams, EMAIL=alice@example.com}", alice.getIdpUserProfile().toString());
		// The only group found is Admins, which the role mapping turns into two platform roles.
		assertEquals(Set.of("ROLE_Admins"), idpRoles(bind));
		assertEquals(Set.of("ROLE_drararaAdmin", "ROLE_drararaConnect"), platformRoles(bind));
		// The search IdP reaches the same user without a DN pattern, and a wrong password there
		// raises BadCredentialsException.
		assertEquals("alice", signIn("search", "alice", "alice-pw").getName());
		assertThrows(BadCredentialsException.class, () -> signIn("search", "alice", "wrong"));

		// The compare IdP finds both the direct group and the nested one, Developers through
		// Staff. Each stored password works only with the IdP for its hash type, and a wrong
		// password fails the comparison.
		assertEquals(Set.of("ROLE_Developers", "ROLE_Staff"), idpRoles(signIn("ldapCompare", "bob", "bob-pw")));
		assertEquals(Set.of("ROLE_Developers"), idpRoles(signIn("ldapDigest", "carol", "carol-pw")));
		assertThrows(BadCredentialsException.class, () -> signIn("ldapCompare", "carol", "carol-pw"));
		assertThrows(BadCredentialsException.class, () -> signIn("ldapDigest", "bob", "bob-pw"));
		assertThrows(BadCredentialsException.class, () -> signIn("ldapCompare", "bob", "carol-pw"));

		// The AD IdP maps its groups to the same platform roles as the LDAP admin and fills the
		// profile the same way.
		final Authentication ad = signIn("ad", "dave", "dave-pw");
		assertEquals(Set.of("ROLE_drararaAdmin", "ROLE_drararaConnect"), platformRoles(ad));
		assertEquals("{FIRST_NAME=Dave, LAST_NAME=Davis, EMAIL=dave@example.com}",
				((IdmLdapUserDetails) ad.getPrincipal()).getIdpUserProfile().toString());
	}
}
