/*
 * Authenticates form and API-key logins by building a new Spring ProviderManager on every call.
 * API-key tokens go to the API-key provider alone; while IdM setup is required, only a setup-token
 * provider is used. Otherwise the code creates providers per IdP name, reading that IdP's
 * settings. INTERNAL reuses the shared IdM provider, and WAFFLE, LDAP and AD build fresh Spring
 * Security providers that a supplier wraps. Normal logins try the form-based IdPs in the
 * configured authentication order, filtered by the login page's available IdPs, while an IdP named
 * in IdmDetails is tested alone through a test wrapper. The MessageSource, if set, is pushed into
 * the AD and LDAP pieces and the manager.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.drarara.platform.accessmgmt.login.LoginPageConfigFactory;
import com.drarara.platform.accessmgmt.setup.SetupTokenAuthenticationProvider;
import com.drarara.platform.idm.core.config.idp.LdapPasswordHashType;
import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.data.AdIdPSettingsData;
import com.drarara.platform.idm.service.login.data.IdPSettingsData;
import com.drarara.platform.idm.service.login.data.IdPType;
import com.drarara.platform.idm.service.login.data.LdapBindAsUserAuthenticationData;
import com.drarara.platform.idm.service.login.data.LdapComparisonAuthenticationData;
import com.drarara.platform.idm.service.login.data.LdapIdPSettingsData;
import com.drarara.platform.idm.service.login.data.LdapRoleSearchData;
import com.drarara.platform.idm.service.login.data.LdapUserSearchData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.mapping.SimpleAuthorityMapper;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.LdapShaPasswordEncoder;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.crypto.scrypt.SCryptPasswordEncoder;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticator;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.PasswordComparisonAuthenticator;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.NestedLdapAuthoritiesPopulator;

import waffle.spring.WindowsAuthenticationProvider;
import waffle.windows.auth.IWindowsAuthProvider;

/**
 * Entry point of the form based authentication process.<br>
 * Properly create the corresponding {@link AuthenticationProvider} based on the
 * provided {@link Authentication} (handled already instances, otherwise based on the request
 * name) and delegate the actual authentication.
 * <p>
 * In addition also ensure the current launch flow (typically setup v.s. normal operations)
 */
public class IdmFormBasedProviderManager implements AuthenticationManager, MessageSourceAware {

    private final IdmAuthenticationProvider idmAuthenticationProvider;
    private final ApiKeyAuthenticationProvider apiKeyAuthenticationProvider;
    private final IdentityManagementQueryService identityManagementQueryService;
    private final SecretManagementHelper idmSecretManagementHelper;
    private final IWindowsAuthProvider windowsAuthProvider;
    /**
     * Stays null until setMessageSource is called; every null check below then leaves the
     * library's default messages in place.
     */
    private MessageSource messageSource = null;

    /**
     * Lets the same provider builders serve both normal login and IdP tests: authenticate passes a
     * lambda that wraps the built provider and IdP name in either
     * ExternalIdPAuthenticationProvider or ExternalIdPTestAuthenticationProvider.
     */
    private interface AuthenticationProviderSupplier {
        AuthenticationProvider createAuthenticationProvider(final AuthenticationProvider ap, final String name);
    }

    /**
     * An authentication provider that's always forbidding access since considering it's refused.
     */
    private static final AuthenticationProvider NO_FORM_PROVIDER = new AuthenticationProvider() {
        @Override
        public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
            // Since supports returns true for every token, ProviderManager always calls this; the
            // exception is recorded and the manager moves on to any later provider in the list.
            throw new BadCredentialsException("Unexpected failure, see logs for the real cause");
        }

        @Override
        public boolean supports(final Class<?> authentication) {
            return true;
        }
    };

    public IdmFormBasedProviderManager(
        final IdmAuthenticationProvider idmAuthenticationProvider,
        final ApiKeyAuthenticationProvider apiKeyAuthenticationProvider,
        final IdentityManagementQueryService identityManagementQueryService,
        final SecretManagementHelper idmSecretManagementHelper,
        final IWindowsAuthProvider windowsAuthProvider) {

        // All five collaborators are required; a null fails here with NullPointerException instead
        // of during a login.
        this.idmAuthenticationProvider = Preconditions.checkNotNull(idmAuthenticationProvider);
        this.apiKeyAuthenticationProvider = Preconditions.checkNotNull(apiKeyAuthenticationProvider);
        this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
        this.idmSecretManagementHelper = Preconditions.checkNotNull(idmSecretManagementHelper);
        this.windowsAuthProvider = Preconditions.checkNotNull(windowsAuthProvider);
    }

    @Override
    public void setMessageSource(final MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    private AuthenticationProvider createActiveDirectoryAuthenticationProvider(
        final AdIdPSettingsData adSettings, final String name, final AuthenticationProviderSupplier supplier) {

        final ActiveDirectoryLdapAuthenticationProvider ad;
        // With the override, the user search base becomes the provider's root DN; without it, the
        // library derives the root DN from the domain name, so example.com searches under
        // dc=example,dc=com.
        if (adSettings.overrideUserSearchBase()) {
            ad = new ActiveDirectoryLdapAuthenticationProvider(
                adSettings.domainName(),
                adSettings.serverUrl(),
                adSettings.userSearchBase());
        } else {
            ad = new ActiveDirectoryLdapAuthenticationProvider(adSettings.domainName(), adSettings.serverUrl());
        }
        // AD sub-error codes, such as an expired or locked account, become specific exceptions
        // instead of a generic bad-credentials failure.
        ad.setConvertSubErrorCodesToExceptions(true);
        // The directory bind uses the username and password from the login request itself.
        ad.setUseAuthenticationRequestCredentials(true);
        // An empty or null filter keeps the library's default user search filter.
        if (!Strings.isNullOrEmpty(adSettings.searchFilter())) {
            ad.setSearchFilter(adSettings.searchFilter());
        }

        // Force the ROLE_ prefix with the help of a mapper
        final SimpleAuthorityMapper mapper = new SimpleAuthorityMapper();
        mapper.setPrefix("ROLE_");
        // Validates the mapper before use; with the prefix set, a group Admins yields authority
        // ROLE_Admins.
        mapper.afterPropertiesSet();
        ad.setAuthoritiesMapper(mapper);

        if (messageSource != null) {
            ad.setMessageSource(messageSource);
        }

        ad.setUserDetailsContextMapper(new IdmLdapUserDetailsMapper(adSettings.userProfileProperties()));

        // The supplier decides the wrapper type; the raw AD provider is never returned directly.
        return supplier.createAuthenticationProvider(ad, name);
    }

    /**
     * Comparison data selects a PasswordComparisonAuthenticator that binds with the lookup account
     * and compares the stored password attribute. Otherwise a BindAuthenticator binds as the user,
     * and the optional bind data only supplies a lookup account to the context source. In both
     * branches the credentials are set before afterPropertiesSet finishes configuring the context
     * source.
     */
    private AbstractLdapAuthenticator createLdapAuthenticator(
        final LdapComparisonAuthenticationData comparisonData,
        final LdapBindAsUserAuthenticationData bindData,
        final DefaultSpringSecurityContextSource contextSource) {

        if (comparisonData == null) {
            if (bindData != null) {
                // Lookup values pass through the secret helper's resolve before use, so the
                // settings may hold references rather than raw credentials.
                contextSource.setUserDn(idmSecretManagementHelper.resolve(bindData.lookupUsername()));
                contextSource.setPassword(idmSecretManagementHelper.resolve(bindData.lookupPassword()));
            }
            contextSource.afterPropertiesSet();
            return new BindAuthenticator(contextSource);
        } else {
            contextSource.setUserDn(idmSecretManagementHelper.resolve(comparisonData.lookupUsername()));
            contextSource.setPassword(idmSecretManagementHelper.resolve(comparisonData.lookupPassword()));
            contextSource.afterPropertiesSet();

            final PasswordComparisonAuthenticator passwordAuthenticator = new PasswordComparisonAuthenticator(
                contextSource);
            // An empty attribute name keeps the authenticator's default password attribute.
            if (!Strings.isNullOrEmpty(comparisonData.passwordAttributeName())) {
                passwordAuthenticator.setPasswordAttributeName(comparisonData.passwordAttributeName());
            }
            if (comparisonData.passwordHashType() != null) {
                final LdapPasswordHashType.AdditionalHashType type = comparisonData.passwordHashType()
                                                                                   .toAdditionalHashType();
                // No predefined hash type, so the type name is used as a MessageDigest algorithm.
                // For a name SHA-256(Base64), lastIndexOf gives 7, the name becomes SHA-256 and
                // output is Base64. For SHA-256 the index is -1, so the hex output default stays.
                if (type == null) {
                    String hashName = comparisonData.passwordHashType().getName();
                    boolean encodeHashAsBase64 = false;
                    final int b64index = hashName.lastIndexOf("(Base64)");
                    if (b64index > -1) {
                        encodeHashAsBase64 = true;
                        hashName = hashName.substring(0, b64index);
                    }
                    final MessageDigestPasswordEncoder mdEncoder = new MessageDigestPasswordEncoder(hashName);
                    mdEncoder.setEncodeHashAsBase64(encodeHashAsBase64);
                    passwordAuthenticator.setPasswordEncoder(mdEncoder);
                } else {
                    switch (type) {
                        case SHA:
                        case SSHA:
                            // SHA and SSHA share LdapShaPasswordEncoder, which handles both the
                            // salted and unsalted forms by the prefix of the stored value.
                            passwordAuthenticator.setPasswordEncoder(new LdapShaPasswordEncoder());
                            break;
                        case BCRYPT:
                            passwordAuthenticator.setPasswordEncoder(new BCryptPasswordEncoder());
                            break;
                        case SCRYPT:
                            // SCRYPT and PBKDF2 use the library's v5_8 default parameters, so
                            // stored hashes must match those settings.
                            passwordAuthenticator.setPasswordEncoder(SCryptPasswordEncoder
                                .defaultsForSpringSecurity_v5_8());
                            break;
                        case PBKDF2:
                            passwordAuthenticator.setPasswordEncoder(Pbkdf2PasswordEncoder
                                .defaultsForSpringSecurity_v5_8());
                            break;
                        case PBKDF2_BASE64:
                            // Same PBKDF2 defaults as above, but the hash is read and written as
                            // Base64 instead of hex.
                            final Pbkdf2PasswordEncoder e = Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8();
                            e.setEncodeHashAsBase64(true);
                            passwordAuthenticator.setPasswordEncoder(e);
                            break;
                        default:
                            // Reached only for AdditionalHashType values that have no case above.
                            throw new IllegalStateException("unsupported: " + type);
                    }
                }
            }
            return passwordAuthenticator;
        }
    }

    private AuthenticationProvider createLdapAuthenticationProvider(
        final LdapIdPSettingsData ldapSettings, final String name, final AuthenticationProviderSupplier supplier) {

        final LdapComparisonAuthenticationData comparisonData = ldapSettings.comparisonAuthenticationData();
        final LdapBindAsUserAuthenticationData bindAsUserData = ldapSettings.bindAsUserAuthenticationData();

        // This one context source is shared by the authenticator, the user search and the
        // authorities populator. All of them therefore use the same server URL and lookup
        // credentials.
        final DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(ldapSettings.serverUrl());
        final AbstractLdapAuthenticator authenticator = this
            .createLdapAuthenticator(comparisonData, bindAsUserData, contextSource);

        // A DN pattern takes precedence over user search data. When neither is set, requireNonNull
        // throws NullPointerException.
        if (!Strings.isNullOrEmpty(ldapSettings.userDnPattern())) {
            authenticator.setUserDnPatterns(new String[] { ldapSettings.userDnPattern() });
        } else {
            // Fallback on user search data
            final LdapUserSearchData ldapUserSearchData = Objects.requireNonNull(ldapSettings.userSearchData());
            final FilterBasedLdapUserSearch search = new FilterBasedLdapUserSearch(
                ldapUserSearchData.base(), ldapUserSearchData.searchFilter(), contextSource);
            // False limits the search to one level below the base instead of the whole subtree.
            search.setSearchSubtree(ldapUserSearchData.searchSubtree());

            authenticator.setUserSearch(search);
        }
        if (messageSource != null) {
            authenticator.setMessageSource(messageSource);
        }
        // Must follow the pattern or search setup, because this check requires one of them to be
        // present.
        authenticator.afterPropertiesSet();

        // Add authorities by inspecting the group associated with the user
        final LdapRoleSearchData roleSearchData = ldapSettings.roleSearchData();

        final LdapAuthenticationProvider ldap;
        if (roleSearchData != null) {
            // NestedLdapAuthoritiesPopulator extends DefaultLdapAuthoritiesPopulator, so the settings
            // below apply to both; upper-casing is turned off so group Admins maps to ROLE_Admins,
            // not ROLE_ADMINS.
            DefaultLdapAuthoritiesPopulator authoritiesPopulator;
            // The nested populator also follows groups that are members of other groups. The plain
            // one only finds the user's direct groups.
            if (roleSearchData.searchNestedRoles()) {
                authoritiesPopulator = new NestedLdapAuthoritiesPopulator(contextSource, roleSearchData.base());
            } else {
                authoritiesPopulator = new DefaultLdapAuthoritiesPopulator(contextSource, roleSearchData.base());
            }

            authoritiesPopulator.setConvertToUpperCase(false);
            if (!Strings.isNullOrEmpty(roleSearchData.searchFilter())) {
                authoritiesPopulator.setGroupSearchFilter(roleSearchData
                    .searchFilter());
            }
            authoritiesPopulator.setSearchSubtree(roleSearchData.searchSubtree());
            if (!Strings.isNullOrEmpty(roleSearchData.roleNameAttribute())) {
                authoritiesPopulator.setGroupRoleAttribute(roleSearchData
                    .roleNameAttribute());
            }

            ldap = new LdapAuthenticationProvider(authenticator, authoritiesPopulator);
        } else {
            // Without role search data, the library's no-op populator is used, so LDAP groups add
            // no authorities.
            ldap = new LdapAuthenticationProvider(authenticator);
        }

        if (messageSource != null) {
            ldap.setMessageSource(messageSource);
        }

        // Profile properties from the settings drive how directory attributes become the user
        // details.
        ldap.setUserDetailsContextMapper(new IdmLdapUserDetailsMapper(ldapSettings.userProfileProperties()));

        return supplier.createAuthenticationProvider(ldap, name);
    }

    private AuthenticationProvider createWaffleAuthenticationProvider(final String name, final AuthenticationProviderSupplier supplier) throws WindowsRequiredException {
        // Off Windows this throws before any provider exists. In a normal login nothing catches
        // it, so the whole attempt ends before later IdPs are tried.
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new WindowsRequiredException();
        }

        final WindowsAuthenticationProvider waffleProvider = new WindowsAuthenticationProvider();
        // Every Waffle provider built here shares the one injected Windows auth provider.
        waffleProvider.setAuthProvider(windowsAuthProvider);
        return supplier.createAuthenticationProvider(waffleProvider, name);
    }

    private AuthenticationProvider createAuthenticationProvider(final String name, final AuthenticationProviderSupplier supplier)
        throws WindowsRequiredException {

        // Settings are looked up by name on each login, so configuration changes apply to the next
        // attempt; an unknown name throws IllegalStateException.
        final IdPSettingsData data = identityManagementQueryService.authenticationConfigData().idPSettingsByIdPName()
                                                             .get(name);
        if (data == null) {
            throw new IllegalStateException("No settings available for IdP " + name);
        }
        switch (data.idPType()) {

            case INTERNAL:
                // The internal provider is returned as is, and the supplier is not applied to it.
                return idmAuthenticationProvider;

            case WAFFLE:
                return createWaffleAuthenticationProvider(name, supplier);

            case LDAP:
                return createLdapAuthenticationProvider((LdapIdPSettingsData) data, name, supplier);

            case AD:
                return createActiveDirectoryAuthenticationProvider((AdIdPSettingsData) data, name, supplier);

            default:
                // Any other IdP type gets the always-failing provider instead of an exception, so
                // the other IdPs can still be tried.
                return NO_FORM_PROVIDER;
        }
    }

    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {

        // The provider list is rebuilt on every call; nothing is cached between logins.
        final List<AuthenticationProvider> providers = new ArrayList<>();
        // An API-key token is checked before setup mode, so API keys use their own provider even
        // while setup is required.
        if (authentication instanceof ApiKeyAuthenticationToken) {
            providers.add(this.apiKeyAuthenticationProvider);
        } else if (LoginPageConfigFactory.isIdmSetupRequired()) {
            providers.add(new SetupTokenAuthenticationProvider());
        } else {
            // Check whether a specific IdP test is requested
            String testedIdpName = null;
            // An IdP name carried in IdmDetails switches to test mode for that single IdP.
            if (authentication.getDetails() instanceof IdmDetails) {
                testedIdpName = ((IdmDetails)authentication.getDetails()).getIdPName();
            }

            if (testedIdpName == null) {
                // Order providers based on the authentication order configuration
                final List<String> availableIdPs = LoginPageConfigFactory.availableIdPs();
                // A null availableIdPs list means no filtering. The configured order is kept, so
                // sequence [a, b, c] filtered by [c, a] gives [a, c].
                final List<String> formBasedIdPNames = identityManagementQueryService
                    .authenticationConfigData()
                    .formBasedIdPNamesInOrderOfAuthnSequence()
                    .stream().filter(it -> availableIdPs == null || availableIdPs.contains(it))
                    .collect(Collectors.toList());
                // ProviderManager tries providers in list order, and the first successful one
                // decides the result.
                for (final String name : formBasedIdPNames) {
                    providers.add(createAuthenticationProvider(
                        name, (ap, n) -> new ExternalIdPAuthenticationProvider(this.idmAuthenticationProvider, ap, n)));
                }
            } else {
                // It doesn't involve the configured order, and it forces the proper type to help with
                // error management
                try {
                    providers.add(createAuthenticationProvider(
                        testedIdpName,
                        (ap, n) -> new ExternalIdPTestAuthenticationProvider(this.idmAuthenticationProvider, ap, n)));
                } catch (final WindowsRequiredException e) {
                    // Always have an audit trail of an issue regarding an IdP test
                    final LoginTestResult testResult = LoginTestResult.startResult();
                    this.idmAuthenticationProvider.logIdPTestResult(testedIdpName, testResult.failure(e.getMessage()));
                    throw e;
                }
            }
        }

        // An empty list, for example when the filter removes every IdP, makes ProviderManager
        // reject its configuration with IllegalArgumentException.
        final ProviderManager manager = new ProviderManager(providers);
        if (messageSource != null) {
            manager.setMessageSource(messageSource);
        }
        manager.afterPropertiesSet();

        // If no provider supports the token's class, the manager throws ProviderNotFoundException.
        // Otherwise, when all providers fail, it rethrows the last recorded authentication
        // exception.
        return manager.authenticate(authentication);
    }
}
