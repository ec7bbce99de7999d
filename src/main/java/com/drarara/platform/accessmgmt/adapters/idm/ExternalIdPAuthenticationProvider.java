/*
 * Authenticates a user against an external identity provider through a wrapped Spring
 * AuthenticationProvider. It then asks IdmAuthenticationProvider.postAuthenticate to map that
 * provider's roles and profile onto platform authorities for the named IdP. The returned
 * ExternalIdPAuthenticationToken keeps the external principal but carries only the mapped
 * authorities, so the IdP's own authorities are not placed on it. The wrapped provider alone
 * decides which token types are handled.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.platform.idm.adapter.idp.ExternalIdPAuthenticationToken;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;

public class ExternalIdPAuthenticationProvider implements AuthenticationProvider {

	private final IdmAuthenticationProvider idmAuthenticationProvider;
	private final AuthenticationProvider authenticationProvider;
	/**
	 * Name under which the IdP is known to the login service; it is passed to postAuthenticate and
	 * set on the resulting token.
	 */
	private final String externalIdpName;
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public ExternalIdPAuthenticationProvider(IdmAuthenticationProvider idmAuthenticationProvider, final AuthenticationProvider authenticationProvider, String externalIdpName) {
		this.idmAuthenticationProvider = Preconditions.checkNotNull(idmAuthenticationProvider);
		this.authenticationProvider = Preconditions.checkNotNull(authenticationProvider);
		this.externalIdpName = Preconditions.checkNotNull(externalIdpName);
	}

	@Override
	public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
		Authentication auth = authentication;
		try {
			// Only an LDAP delegate receives the lower-cased copy; any other delegate gets the
			// original authentication unchanged.
			if (authenticationProvider instanceof LdapAuthenticationProvider) {
				// username of an authentication with ldap is always interpreted case insensitive
				// and stored in authentication as lower case
				// we need to ensure that the username is stored as lower case.
				auth = authenticationWithLowerCaseUsername(authentication);
			}
			final Authentication user = this.authenticationProvider.authenticate(auth);
			// only user from provider idp are "eligible" for mapping
			final Set<String> roles = SpringSecurityAuthenticationProcessor.extractRoles(user.getAuthorities());

			final ImmutableMap<ProfileProperty, Object> idpUserProfile = SpringSecurityAuthenticationProcessor.extractProfile(user);

			// extract locale from the authentication auth that is the primary authentication object
			final Locale userLocale = SpringSecurityAuthenticationProcessor.extractLocale(auth.getDetails());

			// When the login service returns no login data, postAuthenticate yields an empty list,
			// so the token is still issued but with no authorities.
			final Set<GrantedAuthority> mappedAuthorities = new HashSet<>(this.idmAuthenticationProvider.postAuthenticate(this.externalIdpName,
					user.getName(),
					userLocale,
					roles,
					idpUserProfile));

			return new ExternalIdPAuthenticationToken(
					user.getPrincipal(), mappedAuthorities, this.externalIdpName);
		} catch (InternalAuthenticationServiceException e) {
			logger.warn("A system problem occurred with {} IDP during authentication process, you should either check idp status or disable it from configuration", this.externalIdpName, e);
			throw new AuthenticationException("System exception", e) {};
		}
	}

	@Override
	public boolean supports(final Class<?> authentication) {
		return this.authenticationProvider.supports(authentication);
	}

	/**
	 * Details are copied as well, so locale extraction on the copy still works; for example, a
	 * user who typed "JDoe" is sent to LDAP as "jdoe".
	 */
	private Authentication authenticationWithLowerCaseUsername(Authentication authentication) {
		final UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(authentication.getName()
				.toLowerCase(), authentication.getCredentials(), authentication.getAuthorities());
		usernamePasswordAuthenticationToken.setDetails(authentication.getDetails());
		return usernamePasswordAuthenticationToken;
	}

}
