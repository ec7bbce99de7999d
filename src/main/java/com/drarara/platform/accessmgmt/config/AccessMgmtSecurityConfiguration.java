/*
 * Builds the bundle's Spring Security setup from services of its OSGi Blueprint container. A
 * single WebSecurityConfig receives the identity management services, the Windows, SAML and
 * metadata parts, and the shared login limiter. The security filter chain bean and the user
 * details service bean are both taken from that config.
 */
package com.drarara.platform.accessmgmt.config;

import com.drarara.platform.accessmgmt.adapters.idm.LoginLimitService;
import com.drarara.platform.accessmgmt.adapters.idm.SamlClientMetadataRegistrationRepository;
import com.drarara.platform.accessmgmt.adapters.idm.SamlRegistrationRepository;
import com.drarara.platform.accessmgmt.adapters.idm.SecretManagementHelper;
import com.drarara.platform.accessmgmt.adapters.spring.OsgiHttpContextSynchronizer;
import com.drarara.platform.accessmgmt.adapters.spring.XdmSessionRequestCache;
import com.drarara.platform.accessmgmt.adapters.waffle.WaffleSecurityFilter;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.management.config.ConfigurationHelper;

import org.osgi.service.blueprint.container.BlueprintContainer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.saml2.provider.service.metadata.OpenSaml4MetadataResolver;
import org.springframework.security.saml2.provider.service.web.DefaultRelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.savedrequest.RequestCache;

import waffle.spring.NegotiateSecurityFilterEntryPoint;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * The Spring configuration of the bundle: builds {@link WebSecurityConfig} and its parts from the
 * services of the bundle's Blueprint container, and the security filter chain it configures.
 */
@Configuration
@EnableWebSecurity
public class AccessMgmtSecurityConfiguration {

	/**
	 * The name under which this bundle's Blueprint container is looked up.
	 */
	private static final String BUNDLE = "com.drarara.platform.accessmgmt";

	/**
	 * Unchecked cast: a service of the wrong type fails with ClassCastException where the result
	 * is assigned, not here. Each call looks up the container anew.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T service(String id) {
		final BlueprintContainer container = ConfigurationHelper.instance().getOsgiManager().getBlueprintContainer(BUNDLE);
		return (T) container.getComponentInstance(id);
	}

	@Bean
	public RequestCache requestCache() {
		return new XdmSessionRequestCache();
	}

	@Bean
	public OsgiHttpContextSynchronizer osgiHttpContextSynchronizer() {
		return new OsgiHttpContextSynchronizer();
	}

	@Bean
	public WebSecurityConfig webSecurityConfig(OsgiHttpContextSynchronizer synchronizer) {
		final IdentityManagementQueryService identityManagementQueryService = service("idmIdentityManagementQueryService");
		final UserLoginApplicationService userLoginApplicationService = service("idmUserLoginApplicationService");
		// One helper is shared by both SAML repositories, so they resolve secrets the same way.
		final SecretManagementHelper secretManagementHelper = new SecretManagementHelper(service("secretsManagementService"));
		// The same limiter goes to the Windows filter and to WebSecurityConfig, so failures
		// counted by either one block logins in both.
		final LoginLimitService loginLimitService = new LoginLimitService(service("configSource"));
		// Login uses SamlRegistrationRepository, while the metadata filter resolves registrations
		// through SamlClientMetadataRegistrationRepository; both read the same identity management
		// service.
		return new WebSecurityConfig(
				identityManagementQueryService,
				secretManagementHelper,
				userLoginApplicationService,
				service("idmApiKeyService"),
				new WindowsAuthProviderImpl(),
				new NegotiateSecurityFilterEntryPoint(),
				new WaffleSecurityFilter(identityManagementQueryService, userLoginApplicationService, loginLimitService),
				new SamlRegistrationRepository(identityManagementQueryService, secretManagementHelper),
				new Saml2MetadataFilter(
						new DefaultRelyingPartyRegistrationResolver(
								new SamlClientMetadataRegistrationRepository(identityManagementQueryService, secretManagementHelper)),
						new OpenSaml4MetadataResolver()),
				synchronizer,
				loginLimitService);
	}

	@Bean
	public UserDetailsService userDetailsService(WebSecurityConfig webSecurityConfig) {
		// Exposed as a bean so other Spring components get the user details service held by the
		// config.
		return webSecurityConfig.userDetailsService();
	}

	/**
	 * The bundle's authentication manager is the parent of the one HttpSecurity builds, so that the
	 * OIDC login providers stay in the built manager.
	 */
	@Bean
	public SecurityFilterChain accessMgmtFilterChain(HttpSecurity http, WebSecurityConfig webSecurityConfig) throws Exception {
		// Must happen before build(), which creates the authentication manager with this parent.
		http.getSharedObject(AuthenticationManagerBuilder.class).parentAuthenticationManager(webSecurityConfig.authenticationManager());
		// The config shapes http first; build() comes last because an HttpSecurity can be built
		// only once.
		webSecurityConfig.configure(http);
		return http.build();
	}
}
