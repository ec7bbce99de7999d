/*
 * Resolves OIDC client registrations by IdP name. The settings are read from the identity
 * management configuration, and IdPs that are not OIDC are treated as absent. A registration is
 * assembled from the issuer's discovery document plus the configured client ID, the resolved
 * secret, the scopes and the user-name claim.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.data.IdPSettingsData;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;

/**
 * Builds OIDC client registrations on every lookup from the current identity management
 * configuration, the provider's endpoints coming from its issuer's discovery document. Nothing is
 * cached, so configuration changes show on the next call.
 */
public class OidcClientRegistrationRepository implements ClientRegistrationRepository {

	/**
	 * Spring expands the placeholders per request: {registrationId} becomes the IdP name, so each
	 * IdP gets its own callback path under the request's base URL.
	 */
	private static final String REDIRECT_URI = "{baseUrl}/login/oauth2/code/{registrationId}";

	private final IdentityManagementQueryService identityManagementQueryService;
	private final SecretManagementHelper secretManagementHelper;

	public OidcClientRegistrationRepository(IdentityManagementQueryService identityManagementQueryService, SecretManagementHelper secretManagementHelper) {
		this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
		this.secretManagementHelper = Preconditions.checkNotNull(secretManagementHelper);
	}

	/**
	 * Null when no OIDC IdP has this name.
	 */
	public OidcIdPSettingsData findOidcIdPSettings(String registrationId) {
		// Read fresh from the configuration service on each call.
		final IdPSettingsData settings = identityManagementQueryService.authenticationConfigData().idPSettingsByIdPName().get(registrationId);
		return settings instanceof OidcIdPSettingsData oidc ? oidc : null;
	}

	@Override
	public ClientRegistration findByRegistrationId(String registrationId) {
		final OidcIdPSettingsData settings = findOidcIdPSettings(registrationId);
		// Null tells Spring the registration is unknown.
		if (settings == null) {
			return null;
		}
		// The issuer's discovery document is fetched on every lookup; if it cannot be fetched, the
		// builder throws instead of returning null. The secret is resolved through the helper each
		// time, so a changed secret takes effect on the next lookup.
		return ClientRegistrations.fromIssuerLocation(settings.issuerUrl())
				.registrationId(registrationId)
				.clientId(settings.clientId())
				.clientSecret(secretManagementHelper.resolve(settings.clientSecret()))
				.scope(settings.scopes())
				.userNameAttributeName(settings.userNameClaim())
				.redirectUri(REDIRECT_URI)
				.build();
	}
}
