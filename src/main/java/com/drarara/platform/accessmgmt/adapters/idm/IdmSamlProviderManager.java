/*
 * Authenticates a SAML response in two stages. First, a fresh OpenSAML provider checks the
 * response using the assertion validator defined below. Then the IdP's settings turn the
 * principal's attributes into roles and a profile, which IdmAuthenticationProvider maps to
 * platform authorities. The returned authentication carries the mapped authorities in place of the
 * provider's and keeps the incoming details. When the details name an IdP under test, a
 * LoginTestResult is built step by step and logged under that name, whether the login succeeds or
 * fails.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.data.BaseSamlIdPSettingsData;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

/**
 * Authenticates SAML responses: the response is validated by OpenSAML, then the IdP's roles (its
 * roles attribute) and profile (its profile properties) are mapped through
 * {@link IdmAuthenticationProvider#postAuthenticate}. When the details name the IdP under test,
 * each step is recorded in a {@link LoginTestResult}.
 */
public class IdmSamlProviderManager implements AuthenticationManager, MessageSourceAware {

	private final IdentityManagementQueryService identityManagementQueryService;
	private final IdmAuthenticationProvider idmAuthenticationProvider;
	/**
	 * Stays null until the container calls setMessageSource; once set, it localizes the messages
	 * of the ProviderManager built on each call.
	 */
	private MessageSource messageSource = null;

	public IdmSamlProviderManager(IdentityManagementQueryService identityManagementQueryService, IdmAuthenticationProvider idmAuthenticationProvider) {
		this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
		this.idmAuthenticationProvider = Preconditions.checkNotNull(idmAuthenticationProvider);
	}

	@Override
	public void setMessageSource(final MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	@Override
	public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
		// The provider and manager are rebuilt on every call, so a message source set after
		// construction is still applied. The custom validator replaces the provider's default
		// assertion check.
		final OpenSaml4AuthenticationProvider provider = new OpenSaml4AuthenticationProvider();
		provider.setAssertionValidator(IdmSamlProviderManager::validateAssertion);
		final ProviderManager manager = new ProviderManager(provider);
		if (messageSource != null) {
			manager.setMessageSource(messageSource);
		}

		// The IdP under test comes from the session through the details, not from the response.
		// Results below are therefore logged under this name even if the response came from
		// another IdP.
		final String testedIdp = authentication.getDetails() instanceof IdmDetails details ? details.getIdPName() : null;
		final Saml2Authentication saml;
		try {
			saml = (Saml2Authentication) manager.authenticate(authentication);
		} catch (final AuthenticationException e) {
			if (testedIdp != null) {
				// No principal exists yet, so the failure starts with an authenticating-user step
				// without a name, followed by the exception's messages.
				idmAuthenticationProvider.logIdPTestResult(testedIdp, LoginTestResult.startResult().failure(ArrayUtils.addAll(
						new String[]{IdPTestMessages.authenticatingUser(null)}, IdPTestMessages.exception(e))));
			}
			throw e;
		}

		final Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) saml.getPrincipal();
		final String idpName = principal.getRelyingPartyRegistrationId();
		// Reassigned after each step so the finally block logs how far the login got.
		// AuthenticationException is a RuntimeException, so a failure thrown by postAuthenticate
		// is also recorded by the catch below.
		LoginTestResult testResult = LoginTestResult.startResult();
		try {
			final BaseSamlIdPSettingsData settings = (BaseSamlIdPSettingsData) identityManagementQueryService
					.authenticationConfigData().idPSettingsByIdPName().get(idpName);
			final Set<String> roles = new HashSet<>();
			// Without a roles attribute name, no roles are read. Values become strings and repeats
			// collapse, so ["admin", "admin", 7] gives {"admin", "7"}.
			final List<Object> roleValues = settings.rolesAttributeName() == null ? null : principal.getAttribute(settings.rolesAttributeName());
			if (roleValues != null) {
				roleValues.forEach(r -> roles.add(String.valueOf(r)));
			}
			final ImmutableMap.Builder<ProfileProperty, Object> profileBuilder = ImmutableMap.builder();
			// Only the first value of each mapped attribute is kept, and absent attributes are
			// skipped. Two entries naming the same profile property make build() throw
			// IllegalArgumentException.
			settings.userProfileProperties().forEach(p -> {
				final Object value = principal.getFirstAttribute(p.idpPropertyName());
				if (value != null) {
					profileBuilder.put(p.profileProperty(), value);
				}
			});
			final ImmutableMap<ProfileProperty, Object> profile = profileBuilder.build();

			testResult = testResult.progress(
					IdPTestMessages.connectToIdP(true),
					IdPTestMessages.authenticatingUser(principal.getName()),
					IdPTestMessages.samlResponseAttributes(principal.getAttributes()),
					IdPTestMessages.rolesFromIdP(roles),
					IdPTestMessages.profile(profile));

			final Set<GrantedAuthority> mappedAuthorities = new HashSet<>(idmAuthenticationProvider.postAuthenticate(
					idpName,
					principal.getName(),
					SpringSecurityAuthenticationProcessor.extractLocale(authentication.getDetails()),
					roles,
					profile));

			testResult = testResult.success(
					IdPTestMessages.mappedRoles(SpringSecurityAuthenticationProcessor.extractRoles(mappedAuthorities)),
					IdPTestMessages.platformPrivileges(SpringSecurityAuthenticationProcessor.extractPrivs(mappedAuthorities)));

			// The mapped authorities replace those of the provider's result. The original details
			// are copied so later handlers still see the IdmDetails.
			final Saml2Authentication result = new Saml2Authentication(principal, saml.getSaml2Response(), mappedAuthorities);
			result.setDetails(authentication.getDetails());
			return result;
		} catch (final RuntimeException e) {
			testResult = testResult.failure(IdPTestMessages.unexpected(e));
			throw e;
		} finally {
			// Runs on success and on failure alike, logging whatever result the steps above last
			// set.
			if (testedIdp != null) {
				idmAuthenticationProvider.logIdPTestResult(testedIdp, testResult);
			}
		}
	}

	/**
	 * Validates the conditions and the bearer subject confirmation of an assertion whose signature
	 * the provider has already checked. Spring's default assertion validator needs a newer OpenSAML
	 * than the 4.0.1 the platform ships, so OpenSAML's own validator is set up here.
	 */
	private static Saml2ResponseValidatorResult validateAssertion(final OpenSaml4AuthenticationProvider.AssertionToken token) {
		// Each assertion is checked against this registration: the audience must be its entity ID
		// and the recipient its assertion consumer service location.
		final RelyingPartyRegistration registration = token.getToken().getRelyingPartyRegistration();
		final Map<String, Object> parameters = new HashMap<>();
		// Allows five minutes of tolerance on validity times, so an assertion expiring at 10:00
		// still passes at 10:04.
		parameters.put(SAML2AssertionValidationParameters.CLOCK_SKEW, Duration.ofMinutes(5));
		parameters.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, Set.of(registration.getEntityId()));
		parameters.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS, Set.of(registration.getAssertionConsumerServiceLocation()));
		// The InResponseTo check is configured only when a saved authentication request exists, as
		// there is no request ID to compare otherwise.
		if (token.getToken().getAuthenticationRequest() != null) {
			parameters.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO, token.getToken().getAuthenticationRequest().getId());
		}
		// The confirmation's address is not compared with the client's, and no signature is
		// demanded at this level.
		parameters.put(SAML2AssertionValidationParameters.SC_CHECK_ADDRESS, false);
		parameters.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, false);
		// Only the audience restriction condition and the bearer subject confirmation are
		// validated. No statement validators are given, and the two null arguments leave out
		// signature trust and prevalidation, which the override below answers with VALID.
		final SAML20AssertionValidator validator = new SAML20AssertionValidator(
				List.of(new AudienceRestrictionConditionValidator()),
				List.of(new BearerSubjectConfirmationValidator()), List.of(), null, null) {
			@Override
			protected ValidationResult validateSignature(final Assertion assertion, final ValidationContext context) {
				return ValidationResult.VALID;
			}
		};
		final ValidationContext context = new ValidationContext(parameters);
		try {
			// INVALID and INDETERMINATE both fall through to the failure at the end.
			if (validator.validate(token.getAssertion(), context) == ValidationResult.VALID) {
				return Saml2ResponseValidatorResult.success();
			}
		} catch (final Exception e) {
			// Exceptions from the validator become an invalid_assertion error instead of escaping
			// the provider.
			return Saml2ResponseValidatorResult.failure(new Saml2Error("invalid_assertion", e.getMessage()));
		}
		// String.valueOf turns a missing failure message into the text null.
		return Saml2ResponseValidatorResult.failure(new Saml2Error("invalid_assertion", String.valueOf(context.getValidationFailureMessage())));
	}
}
