/*
 * Chooses where the browser goes after logout. For an OIDC login it looks up the identity
 * provider's settings by the client registration id. When a logout URL is configured there, it
 * hands off to Spring's client-initiated OIDC logout handler, and every other case redirects to
 * the local default URL.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class IdmLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {
	private static final String DEFAULT_LOGOUT_URL = "/logout.do";
	
	private final OidcClientRegistrationRepository clientRegistrationRepository;
	
	public IdmLogoutSuccessHandler(final OidcClientRegistrationRepository clientRegistrationRepository) {
		Preconditions.checkNotNull(clientRegistrationRepository);
		// This target is used by every fallback path through super.onLogoutSuccess.
		setDefaultTargetUrl(DEFAULT_LOGOUT_URL);
		this.clientRegistrationRepository = clientRegistrationRepository;
		
	}

	@Override
	public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
		
		if ( authentication instanceof OAuth2AuthenticationToken && authentication.getPrincipal() instanceof OidcUser) {
			final String registrationId = ((OAuth2AuthenticationToken) authentication).getAuthorizedClientRegistrationId();
			// Built per request because its targets differ per registration; passing the
			// repository here requires it to be a ClientRegistrationRepository.
			final OidcClientInitiatedLogoutSuccessHandler handler = new OidcClientInitiatedLogoutSuccessHandler(this.clientRegistrationRepository);
			
			final OidcIdPSettingsData oidcIdPSettings = clientRegistrationRepository.findOidcIdPSettings(registrationId);
			// A null or empty logout URL means the provider has no logout step configured, so the
			// local default applies.
			if ( Strings.isNullOrEmpty(oidcIdPSettings.logoutUrl()) ) {
				super.onLogoutSuccess(request, response, authentication);
			} else {
				// The post-logout redirect is set only when configured; otherwise the library
				// handler keeps its own default.
				if ( ! Strings.isNullOrEmpty(oidcIdPSettings.postLogoutRedirectUrl())) handler.setPostLogoutRedirectUri(oidcIdPSettings.postLogoutRedirectUrl());
				// The configured logout URL becomes the handler's fallback target, used when it
				// cannot build an end-session URL from the provider metadata.
				handler.setDefaultTargetUrl(oidcIdPSettings.logoutUrl());
				handler.onLogoutSuccess(request, response, authentication);
			}
	    } else {
	    	super.onLogoutSuccess(request, response, authentication);
	    }
	}

}
