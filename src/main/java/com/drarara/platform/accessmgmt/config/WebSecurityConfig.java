/*
 * Builds the Spring Security web configuration that authenticates and authorizes requests across
 * form login, API-key and public REST filters, OIDC, SAML 2.0 and Windows Negotiate. The
 * constructor wires one shared IdmAuthenticationProvider into the form, SAML and OIDC paths, so
 * login limits and role mapping apply the same way whichever path is used. setApplicationContext
 * must run before configure, because configure and its handler helpers look up the RequestCache
 * bean through the context. configure then registers the custom filters, the ordered authorization
 * rules and the login flows, and chooses error responses per request type: JSON 401 for APIs, a
 * JSON redirect body for JSON calls to the builder and admin pages, Negotiate for /waffle.
 */
package com.drarara.platform.accessmgmt.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.mdm.platform.roles.PlatformPriv;
import com.drarara.platform.accessmgmt.adapters.idm.ApiKeyAuthenticationProvider;
import com.drarara.platform.accessmgmt.adapters.idm.AuthenticationLimitException;
import com.drarara.platform.accessmgmt.adapters.idm.IdPTestAuthenticationFailureHandler;
import com.drarara.platform.accessmgmt.adapters.idm.IdPTestManagementFilter;
import com.drarara.platform.accessmgmt.adapters.idm.IdPTestMessages;
import com.drarara.platform.accessmgmt.adapters.idm.IdmAuthenticationDetailSource;
import com.drarara.platform.accessmgmt.adapters.idm.IdmAuthenticationProvider;
import com.drarara.platform.accessmgmt.adapters.idm.IdmAuthenticationSuccessHandler;
import com.drarara.platform.accessmgmt.adapters.idm.IdmFormBasedAuthenticationSuccessHandler;
import com.drarara.platform.accessmgmt.adapters.idm.IdmFormBasedProviderManager;
import com.drarara.platform.accessmgmt.adapters.idm.IdmLogoutSuccessHandler;
import com.drarara.platform.accessmgmt.adapters.idm.IdmSaml2AuthenticationTokenConverter;
import com.drarara.platform.accessmgmt.adapters.idm.IdmSamlProviderManager;
import com.drarara.platform.accessmgmt.adapters.idm.IdpTestAuthenticationSuccessHandler;
import com.drarara.platform.accessmgmt.adapters.idm.LoginLimitService;
import com.drarara.platform.accessmgmt.adapters.idm.OidcClientRegistrationRepository;
import com.drarara.platform.accessmgmt.adapters.idm.PublicApiAuthenticationFilter;
import com.drarara.platform.accessmgmt.adapters.idm.SamlRegistrationRepository;
import com.drarara.platform.accessmgmt.adapters.idm.SecretManagementHelper;
import com.drarara.platform.accessmgmt.adapters.spring.DefaultOAuth2UserService;
import com.drarara.platform.accessmgmt.adapters.spring.OsgiHttpContextSynchronizer;
import com.drarara.platform.accessmgmt.legacy.LegacyUserAuthContextIntegrationFilter;
import com.drarara.platform.idm.service.apikey.ApiKeySignInService;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData;
import com.drarara.platform.infra.DrararaProduct;
import com.drarara.platform.infra.config.SystemProps;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.saml2.core.OpenSamlInitializationService;
import org.springframework.security.saml2.provider.service.web.DefaultRelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.expression.WebExpressionAuthorizationManager;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.AuthenticationEntryPointFailureHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.context.request.async.WebAsyncManagerIntegrationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.filter.OncePerRequestFilter;

import waffle.spring.NegotiateSecurityFilter;
import waffle.windows.auth.IWindowsAuthProvider;

/**
 * The class is not annotated as a component; callers build it with its collaborators, inject the
 * context, then call configure once per HttpSecurity.
 */
@SuppressWarnings({"null", "nullness"})
public class WebSecurityConfig {
    private static final Logger logger = LoggerFactory.getLogger(WebSecurityConfig.class);
    // Public so other login components can redirect to the same failure query. The error_type
    // value is what separates it from LOGIN_LIMIT_PATH.
    public static final String LOGIN_FAILURE_PATH = "/login.do?error=true&error_type=FAILURE";
    public static final String LOGIN_LIMIT_PATH = "/login.do?error=true&error_type=LIMIT";
    private static final String LOGIN_PATH = "/login.do";
    // AND and OR are padded with spaces so joined fragments form valid SpEL, e.g. "hasRole('A')
    // and hasAuthority('PRIV_B')".
    private static final String AND = " and ";
    private static final String OR = " or ";

    // One instance is shared by the form manager, the SAML manager, the OIDC user service and the
    // IdP test handlers.
    private final IdmAuthenticationProvider idmAuthenticationProvider;
    // Returned by authenticationManager() and given to both API authentication filters, so they
    // share its providers and message source.
    private final IdmFormBasedProviderManager authenticationManager;
    private final IdentityManagementQueryService identityManagementQueryService;
    private final OidcClientRegistrationRepository oidcClientRegistrationRepository;
    private final SamlRegistrationRepository samlRegistrationRepository;
    private final IdmLogoutSuccessHandler idmLogoutSuccessHandler;
    private final AuthenticationEntryPoint waffleAuthenticationEntryPoint;
    private final NegotiateSecurityFilter waffleSecurityFilter;
    private final Filter samlMetadataFilter;
    // A single IdmAuthenticationDetailSource is reused by form login, OIDC, SAML, the SAML token
    // converter and both API filters.
    private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;
    private final OsgiHttpContextSynchronizer httpSynchronizer;
    // Not final: it is set after construction by the autowired setter, and stays null until then.
    private ApplicationContext context;

    public WebSecurityConfig(
            final IdentityManagementQueryService identityManagementQueryService,
            final SecretManagementHelper secretManagementService,
            final UserLoginApplicationService idmUserLoginApplicationService,
            final ApiKeySignInService idmApiKeyService,
            final IWindowsAuthProvider windowsAuthProvider,
            final AuthenticationEntryPoint waffleAuthenticationEntryPoint,
            final NegotiateSecurityFilter waffleSecurityFilter,
            final SamlRegistrationRepository samlRegistrationRepository,
            final Saml2MetadataFilter samlMetadataFilter,
            final OsgiHttpContextSynchronizer synchronizer,
            final LoginLimitService loginLimitService) {
        // Only the injected collaborators that are stored as they are get null checks. Services
        // passed straight to new components are not checked here.
        this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
        this.idmAuthenticationProvider = new IdmAuthenticationProvider(idmUserLoginApplicationService, loginLimitService);
        this.oidcClientRegistrationRepository = new OidcClientRegistrationRepository(identityManagementQueryService, secretManagementService);
        this.samlRegistrationRepository = Preconditions.checkNotNull(samlRegistrationRepository);
        this.idmLogoutSuccessHandler = new IdmLogoutSuccessHandler(oidcClientRegistrationRepository);
        // The form manager gets the password provider first and the API-key provider second, plus
        // the query and secret services and the Windows provider.
        this.authenticationManager = new IdmFormBasedProviderManager(
                idmAuthenticationProvider,
                new ApiKeyAuthenticationProvider(idmApiKeyService),
                this.identityManagementQueryService,
                secretManagementService,
                windowsAuthProvider);
        this.waffleAuthenticationEntryPoint = Preconditions.checkNotNull(waffleAuthenticationEntryPoint);
        this.waffleSecurityFilter = Preconditions.checkNotNull(waffleSecurityFilter);
        this.samlMetadataFilter = Preconditions.checkNotNull(samlMetadataFilter);
        this.authenticationDetailsSource = new IdmAuthenticationDetailSource();
        this.httpSynchronizer = Preconditions.checkNotNull(synchronizer);
        // OpenSAML must be initialized before any SAML registration, converter or metadata filter
        // is used. Spring's initializer runs the setup only once per JVM, so calling it for every
        // config instance is harmless.
        OpenSamlInitializationService.initialize();

    }

    // Returns the same instance on every call, unlike getSamlAuthenticationManager, which builds a
    // new manager each time.
    public AuthenticationManager authenticationManager() {

        return authenticationManager;
    }

    // Example: hasRole("X") yields "hasRole('X')". Spring then checks for the authority ROLE_X,
    // matching the ROLE_ prefix set for the servlet API below.
    private String hasRole(final String role) {
        return "hasRole('" + role +"')";
    }

    // Example: hasPriv("DASHBOARD_DESIGN") yields "hasAuthority('PRIV_DASHBOARD_DESIGN')", an
    // exact authority name with no role prefix added.
    private String hasPriv(final String priv) {
        return "hasAuthority('PRIV_" + priv +"')";
    }

    // Builds a path-only matcher that ignores the HTTP method. PathPattern syntax applies: "*"
    // stays within one segment and "**" spans the rest of the path.
    private PathPatternRequestMatcher matcher(final String path) {
        return PathPatternRequestMatcher.withDefaults().matcher(path);
    }

    @Autowired
    public void setApplicationContext(final ApplicationContext context) {
        this.context = context;
        // The ApplicationContext acts as the MessageSource, so the form manager's error messages
        // resolve from the application's message bundles.
        this.authenticationManager.setMessageSource(context);
    }

    protected final ApplicationContext getApplicationContext() {
        return context;
    }

    // Requires setApplicationContext to have run first; otherwise getApplicationContext() returns
    // null and the RequestCache lookup fails.
    public void configure(final HttpSecurity http) throws Exception {
        // use the security context repository provided by the http context synchronizer
        http.setSharedObject(SecurityContextRepository.class, httpSynchronizer.getSecurityContextRepository(http));

        // The same RequestCache bean is also fetched by the success handlers, so the request saved
        // before a login is the one they restore after it.
        final RequestCache requestCache = getApplicationContext().getBean(RequestCache.class);

        http
                // disable headers
                .headers(AbstractHttpConfigurer::disable)
                // configure session request cache
                .requestCache(cacheConfigurer -> cacheConfigurer.requestCache(requestCache))
                .cors(new CorsConfig())
                // TODO: re-enable the CSRF protection for all pages
                .csrf(csrfConfigurer -> {
                            // Boolean.getBoolean reads a JVM system property and is true only for
                            // the text "true" in any case. An unset property keeps CSRF on.
                            if (Boolean.getBoolean("com.drarara.xdm.disabledCsrfValidation"))
                                csrfConfigurer.disable();
                            else
                                csrfConfigurer

                                        .ignoringRequestMatchers(
                                                matcher("/app-builder"),
                                                matcher("/admin-*"),
                                                matcher("/api/rest/**"),
                                                matcher("/api/internal-datahub-manager/**")
                                        )
                                        .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                                        .csrfTokenRequestHandler(CsrfTokenRequestHandlerProvider.newCsrfTokenRequestHandler());

                        }
                )
                .servletApi(servletApiConfigurer ->{
                    // When the property is not "true", isUserInRole("X") on the wrapped request
                    // checks the authority ROLE_X.
                    if(Boolean.getBoolean("com.drarara.xdm.disableContainerIntegration")) {
                        servletApiConfigurer.disable();
                    } else {
                        servletApiConfigurer.rolePrefix("ROLE_");
                    }
                })

                // never create an http session
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.NEVER))
                .addFilterBefore(getIdPTestManagementFilter(), UsernamePasswordAuthenticationFilter.class)
                //public rest api returns an HTTP 401 response for invalid credentials
                .addFilterBefore(getInternalAndPublicApiAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class)
                .addFilterAfter(new CsrfCookieFilter(), BasicAuthenticationFilter.class);

        // The property value is lower-cased first, so "TRUE" and "True" both select the applying
        // filter. Only "passthrough" installs no filter, leaving forwarded headers untouched for
        // later code.
        final Optional<ForwardedHeaderFilter> forwardedHeaderFilterOptional =
                switch (SystemProps.getValueLowerCase(SystemProps.Prop.ALLOW_X_FORWARDED_HEADERS)) {
                    // Applies X-Forwarded-* values to the request's scheme, host, port and prefix,
                    // then hides the original headers.
                    case "true" -> Optional.of(new ForwardedHeaderFilter()) ;
                    case "passthrough" -> Optional.empty();
                    case "false" -> {
                        final var forwardedHeaderFilter = new ForwardedHeaderFilter();
                        // In remove-only mode the filter strips forwarded headers without applying
                        // them, so the request keeps the connection's own host and scheme.
                        forwardedHeaderFilter.setRemoveOnly(true);
                        yield  Optional.of(forwardedHeaderFilter);
                    }
                    default -> {
                        // Any unrecognized value behaves exactly like "false": headers are
                        // stripped, not applied.
                        logger.warn("Warning ALLOW_X_FORWARDED_HEADERS not recognized switching to default behavior 'false'");
                        final var forwardedHeaderFilter = new ForwardedHeaderFilter();
                        forwardedHeaderFilter.setRemoveOnly(true);
                        yield  Optional.of(forwardedHeaderFilter);
                    }
                };
        // Placed before WebAsyncManagerIntegrationFilter so every later filter, including
        // redirects to the login page, sees the adjusted or stripped request.
        forwardedHeaderFilterOptional.ifPresent(
                filter -> http.addFilterBefore(filter, WebAsyncManagerIntegrationFilter.class));

        // This filter chain is ordered: the first matching rule wins. Public pages and the probes
        // come first, and anyRequest acts as the fallback for everything left.
        http
                .addFilterBefore(
                        getPublicApiAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class)
                .addFilterAt(waffleSecurityFilter, BasicAuthenticationFilter.class)
                // --------------------------- AUTHORIZE --------------------------- //
                .authorizeHttpRequests(
                        authorize -> authorize
                                .requestMatchers(
                                        matcher("/login*"),
                                        matcher("/logout.do"),
                                        matcher("/img/**"),
                                        matcher("/login/**"),
                                        matcher("/saml2/service-provider-metadata/**"),
                                        matcher("/api/rest/probes/**")).permitAll()
                                .requestMatchers(matcher("/waffle")).authenticated()
                                .requestMatchers(
                                        matcher("/api/internal-dashboard/builder/**"),
                                        matcher("/dashboard-builder/**"))
                                .access(new WebExpressionAuthorizationManager(
                                                hasRole("drararaConnect")
                                                        + AND
                                                        + "("
                                                        + hasPriv(PlatformPriv.DASHBOARD_MANAGEMENT.name())
                                                        + OR
                                                        + hasPriv(PlatformPriv.DASHBOARD_DESIGN.name())
                                                        + ")"
                                        )
                                )

                                .requestMatchers(matcher("/api/internal-discovery/**"), matcher("/discovery/**"))
                                .access(new WebExpressionAuthorizationManager(
                                                hasRole("drararaConnect")
                                                        + AND
                                                        + hasPriv(PlatformPriv.DISCOVERY_MANAGEMENT.name())
                                        )
                                )

                                .requestMatchers(
                                        RegexRequestMatcher.regexMatcher( "^$"),
                                        RegexRequestMatcher.regexMatcher( "/welcome"),
                                        RegexRequestMatcher.regexMatcher( "/frontend-shared-utilities/.*"),
                                        RegexRequestMatcher.regexMatcher( "/license-resources/eula.html"),
                                        RegexRequestMatcher.regexMatcher( "/imageLibs/mdi/.*"),
                                        RegexRequestMatcher.regexMatcher( "/api/rest/api-docs.*"),
                                        RegexRequestMatcher.regexMatcher( "/api/rest/admin/repository"),
                                        RegexRequestMatcher.regexMatcher( "/api/rest/admin/repository/upgrade")
                                )
                                .access(
                                        new WebExpressionAuthorizationManager(
                                                hasRole("drararaConnect")
                                                        + OR
                                                        + hasRole("drararaSetup")
                                        )
                                )

                                .requestMatchers(
                                        RegexRequestMatcher.regexMatcher( "/setup"),
                                        RegexRequestMatcher.regexMatcher( "/api/internal-setup/.*"),
                                        RegexRequestMatcher.regexMatcher( "/frontend-setup/.*")
                                )
                                .access(
                                        new WebExpressionAuthorizationManager(
                                                hasRole("drararaSetup")
                                                        + OR
                                                        + hasRole("drararaAdmin")
                                        )
                                )
                                .requestMatchers(
                                        RegexRequestMatcher.regexMatcher( "\\A/.*servicehandler=org.eclipse.rap.ui.view.log.downloadLogFile.*\\Z")
                                )
                                .access(
                                        new WebExpressionAuthorizationManager(
                                                hasRole("drararaConnect")
                                                        + AND
                                                        + hasPriv(PlatformPriv.PLATFORM_ADMIN.name())
                                        )
                                )
                                .anyRequest().access(
                                        new WebExpressionAuthorizationManager(
                                                hasRole("drararaConnect")
                                                        + OR
                                                        + hasRole("drararaSetup")
                                        )
                                )

                )

                // --------------------------- FORMS --------------------------- //

                .formLogin(login -> {
                    // Credentials posted to /login go through the form manager. A GET to /login.do
                    // shows the page, and unauthenticated browser requests are sent there.
                    login
                            .authenticationDetailsSource(authenticationDetailsSource)
                            .loginPage(LOGIN_PATH)
                            .loginProcessingUrl("/login")
                            .successHandler(idmFormSuccessHandler())
                            .failureHandler((request, response, exception) -> {
                                // A fresh redirect handler is built per failure. Example: a
                                // login-limit exception goes to "...error_type=LIMIT"; a wrong
                                // password goes to "...error_type=FAILURE".
                                if (exception instanceof AuthenticationLimitException) {
                                    new SimpleUrlAuthenticationFailureHandler(LOGIN_LIMIT_PATH)
                                            .onAuthenticationFailure(request, response, exception);
                                } else {
                                    new SimpleUrlAuthenticationFailureHandler(LOGIN_FAILURE_PATH)
                                            .onAuthenticationFailure(request, response, exception);
                                }
                            });
                })

                // --------------------------- OIDC --------------------------- //
                .oauth2Login(
                        (oauth2) -> {
                            // Clients are looked up by registration id in the OIDC repository.
                            // Success and failure go through the IdP test handlers, which share
                            // the main provider.
                            oauth2.authenticationDetailsSource(authenticationDetailsSource)
                                    .clientRegistrationRepository(oidcClientRegistrationRepository)
                                    .loginPage(LOGIN_PATH)
                                    .userInfoEndpoint(endpoint -> endpoint.oidcUserService(oidcUserService()))
                                    .successHandler(idpTestSuccessHandler())
                                    .failureHandler(idpTestFailureHandler());
                        }
                )

                // --------------------------- SAML2.0 --------------------------- //
                .saml2Login(
                        saml2 ->
                        {
                            // Uses a dedicated SAML manager rather than the form manager. Failures
                            // redirect to the same FAILURE query as form login, so there is no
                            // separate limit page on this path.
                            saml2
                                    .authenticationDetailsSource(authenticationDetailsSource)
                                    .authenticationConverter(getAuthenticationConverter())
                                    .relyingPartyRegistrationRepository(samlRegistrationRepository)
                                    .loginPage(LOGIN_PATH)
                                    .authenticationManager(getSamlAuthenticationManager())
                                    .successHandler(idmSuccessHandler())
                                    .failureUrl(LOGIN_FAILURE_PATH);
                        }
                )
                .addFilterBefore(getSamlMetadataFilter(), Saml2WebSsoAuthenticationFilter.class)

                // --------------------------- LOGOUT --------------------------- //
                .logout(logout -> logout
                        .logoutRequestMatcher(matcher("/logout"))
                        .logoutSuccessHandler(idmLogoutSuccessHandler)
                )

                // --------------------------- NTLM --------------------------- //
                .exceptionHandling(e -> {
                    // Entry points are tried in the order added; a request matching none falls
                    // back to the form login page. Example: /api/rest/x gets a JSON 401,
                    // /api/rest/api-ui/x is excluded and redirects to login.
                    e.defaultAuthenticationEntryPointFor(
                                    getRestUnauthorizedAuthenticationEntryPoint(),
                                    new OrRequestMatcher(
                                            new AndRequestMatcher(
                                                    matcher("/api/**"),
                                                    // not for /api/rest/api-ui
                                                    new NegatedRequestMatcher(
                                                            matcher("/api/rest/api-ui/**")
                                                    )
                                            ),
                                            matcher("/imageLibs/**")
                                    )
                            )
                            .defaultAuthenticationEntryPointFor(
                                    waffleAuthenticationEntryPoint,
                                    matcher("/waffle")
                            )
                            .defaultAuthenticationEntryPointFor(
                                    getRapUnauthorizedAuthenticationEntryPoint(),
                                    new AndRequestMatcher(
                                            new OrRequestMatcher(
                                                    matcher("/app-builder"),
                                                    matcher("/admin-*")
                                            ),
                                            getRapRequestMatcher()
                                    )
                            );

                })
                .addFilterAfter(new LegacyUserAuthContextIntegrationFilter(), AuthorizationFilter.class);

    }

    // Each helper builds a new handler but fetches the same RequestCache bean from the context.
    private AuthenticationSuccessHandler idmFormSuccessHandler() {
        return new IdmFormBasedAuthenticationSuccessHandler(
                getApplicationContext().getBean(RequestCache.class));
    }

    private AuthenticationSuccessHandler idmSuccessHandler() {
        return new IdmAuthenticationSuccessHandler(
                getApplicationContext().getBean(RequestCache.class));
    }

    // Shares the main provider so OIDC failures can be handled with its state.
    private AuthenticationFailureHandler idpTestFailureHandler() {
        return new IdPTestAuthenticationFailureHandler(idmAuthenticationProvider);
    }

    private AuthenticationSuccessHandler idpTestSuccessHandler() {
        return new IdpTestAuthenticationSuccessHandler(
                idmAuthenticationProvider,
                getApplicationContext().getBean(RequestCache.class));
    }

    private Filter getSamlMetadataFilter() {
        return samlMetadataFilter;
    }

    // Negotiates on the request's Content-Type, not Accept. Example: "application/json;
    // charset=UTF-8" parses as compatible with application/json, so it matches.
    private RequestMatcher getRapRequestMatcher() {
        final MediaTypeRequestMatcher m = new MediaTypeRequestMatcher(r -> {
            final String[] headerValueArray = r.getHeaderValues("Content-Type");
            if (headerValueArray == null) {
                return ContentNegotiationStrategy.MEDIA_TYPE_ALL_LIST;
            }
            final List<String> headerValues = Arrays.asList(headerValueArray);
            try {
                final List<MediaType> mediaTypes = MediaType.parseMediaTypes(headerValues);
                return !CollectionUtils.isEmpty(mediaTypes) ?
                        mediaTypes : ContentNegotiationStrategy.MEDIA_TYPE_ALL_LIST;
            } catch (final InvalidMediaTypeException ex) {
                // Spring's MediaTypeRequestMatcher catches this exception and treats the request
                // as not matching, so a malformed header falls through to other entry points.
                throw new HttpMediaTypeNotAcceptableException(
                        "Could not parse 'Content-Type' header " + headerValues + ": " + ex.getMessage());
            }
        }, MediaType.APPLICATION_JSON);
        m.setIgnoredMediaTypes(Collections.singleton(MediaType.ALL));
        return m;

    }

    // Covers only the API docs and the internal datahub manager. Those paths get a JSON 401 on bad
    // credentials and never create a session.
    private Filter getInternalAndPublicApiAuthenticationFilter() {
        final PublicApiAuthenticationFilter filter =
                new PublicApiAuthenticationFilter(
                        new OrRequestMatcher(
                                matcher("/api/rest/api-docs/**"),
                                matcher("/api/internal-datahub-manager/**")
                        )
                ) {
                    // Skips the filter when an earlier step already authenticated the request, so
                    // valid credentials are not checked twice.
                    @Override
                    protected boolean requiresAuthentication(
                            @Nonnull final HttpServletRequest request,
                            @Nonnull final HttpServletResponse response) {
                        // The context is read twice; both reads are on the same thread within one
                        // request.
                        if(SecurityContextHolder.getContext().getAuthentication() != null
                                && SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
                            return false;
                        }

                        return super.requiresAuthentication(request, response);
                    }
                };
        filter.setAuthenticationDetailsSource(authenticationDetailsSource);
        // Uses the shared form manager, so API keys and passwords are checked by the same
        // providers as form login.
        filter.setAuthenticationManager(authenticationManager());
        // Matches the NEVER session policy: a successful API login is not stored in a new session.
        filter.setAllowSessionCreation(false);
        filter.setAuthenticationFailureHandler(
                new AuthenticationEntryPointFailureHandler(getRestUnauthorizedAuthenticationEntryPoint()));
        // Called by hand because these filters are built with new here, not created by the
        // container, so their property checks run before first use.
        filter.afterPropertiesSet();
        return filter;
    }

    // Matches every /api/rest path except probes, the API UI and the API docs. Example:
    // /api/rest/items is filtered, /api/rest/probes/live is not. The docs are handled by the
    // filter above.
    private Filter getPublicApiAuthenticationFilter() {
        final PublicApiAuthenticationFilter filter =
                new PublicApiAuthenticationFilter(
                        new AndRequestMatcher(
                                matcher("/api/rest/**"),
                                new NegatedRequestMatcher(
                                        new OrRequestMatcher(
                                                matcher("/api/rest/probes/**"),
                                                matcher("/api/rest/api-ui/**"),
                                                matcher("/api/rest/api-docs/**")
                                        )
                                )
                        )
                );
        filter.setAuthenticationDetailsSource(authenticationDetailsSource);
        filter.setAuthenticationManager(authenticationManager());
        filter.setAllowSessionCreation(false);
        filter.setAuthenticationFailureHandler(
                new AuthenticationEntryPointFailureHandler(getRestUnauthorizedAuthenticationEntryPoint()));
        filter.afterPropertiesSet();
        return filter;
    }

    // The filter is built and initialized here and returned untouched; it is added ahead of
    // username/password handling.
    private Filter getIdPTestManagementFilter() throws ServletException {
        final IdPTestManagementFilter filter =
                new IdPTestManagementFilter();
        filter.afterPropertiesSet();
        return filter;
    }

    private AuthenticationConverter getAuthenticationConverter() {
        // Resolves the relying-party registration for each incoming SAML response from the same
        // repository that saml2Login uses.
        final RelyingPartyRegistrationResolver defaultRelyingPartyRegistrationResolver = new DefaultRelyingPartyRegistrationResolver(samlRegistrationRepository);
        // Wraps Spring's converter so the created token also carries the shared authentication
        // details.
        return new IdmSaml2AuthenticationTokenConverter(
                new Saml2AuthenticationTokenConverter(defaultRelyingPartyRegistrationResolver),
                authenticationDetailsSource
        );
    }

    // The exception message is placed straight into the body. Example: "Bad credentials" becomes
    // {"message": "Bad credentials"} with status 401.
    private AuthenticationEntryPoint getRestUnauthorizedAuthenticationEntryPoint() {
        return (request, response, authException) -> {
            response.setContentType("application/json");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.getWriter().print("{\"message\": \"" + authException.getMessage() + "\"}");
        };
    }

    // Sends status 200 with a body whose head.redirect points at logout. Example: context path
    // "/app" gives "/app/logout.do". The client follows the body, not an HTTP redirect.
    private AuthenticationEntryPoint getRapUnauthorizedAuthenticationEntryPoint() {
        return (request, response, authException) -> {
            response.setStatus(HttpStatus.OK.value());
            final String referer = request.getContextPath() + "/logout.do";
            response.getWriter().print("{ \"head\": { \"redirect\": \"" + referer + "\" }, \"operations\": [] }");
        };
    }

    // A new manager is built on each call, with its messages resolved through the application
    // context as in setApplicationContext.
    private AuthenticationManager getSamlAuthenticationManager() {
        final IdmSamlProviderManager manager = new IdmSamlProviderManager(this.identityManagementQueryService, this.idmAuthenticationProvider);
        manager.setMessageSource(getApplicationContext());
        return manager;
    }

    // The in-memory manager starts empty, so any lookup through it finds no user.
    public UserDetailsService userDetailsService() {
        return new InMemoryUserDetailsManager();
    }

    // Returns the project's own DefaultOAuth2UserService from the adapters package, not Spring's
    // class of the same simple name.
    private OAuth2UserService<OAuth2UserRequest, OAuth2User> oauth2UserService() {
        return new DefaultOAuth2UserService();
    }

    // Wraps Spring's OidcUserService: the delegate validates the ID token and loads user info,
    // then authorities come from the shared provider rather than the token's scopes.
    private OAuth2UserService<OidcUserRequest, OidcUser> oidcUserService() {
        final OidcUserService delegate = new OidcUserService();
        delegate.setOauth2UserService(oauth2UserService());

        return (userRequest) -> {
            try {
                final OidcUser oidcUser = delegate.loadUser(userRequest);
                logger.debug("ID Token (JWT) received for {}", oidcUser.getName());

                // The registration id doubles as the IdP name key into the settings map. The value
                // is cast, so it must be an OIDC settings entry.
                final String registrationId = userRequest.getClientRegistration().getRegistrationId();
                final OidcIdPSettingsData settings = (OidcIdPSettingsData) identityManagementQueryService
                        .authenticationConfigData()
                        .idPSettingsByIdPName()
                        .get(registrationId);

                // dmInPlatform() selects which support class reads roles and the profile from the
                // OIDC user.
                final OidcUserSupport support = DrararaProduct.dmInPlatform()
                        ? new PlatformIAMOidcUserSupport(settings)
                        : new IdmOidcUserSupport(settings)
                        ;

                // postAuthenticate receives the IdP name, user name, server default locale,
                // extracted roles and an immutable copy of the profile. Its result is copied into
                // a new set for the returned user.
                final Set<GrantedAuthority> mappedAuthorities = new HashSet<>(
                        idmAuthenticationProvider.postAuthenticate(
                                registrationId,
                                oidcUser.getName(),
                                Locale.getDefault(),
                                support.getRoles(oidcUser),
                                ImmutableMap.copyOf(support.getUserProfile(oidcUser))));

                // settings.userNameClaim() chooses which claim DefaultOidcUser reports as its
                // name.
                return new DefaultOidcUser(
                        mappedAuthorities,
                        oidcUser.getIdToken(),
                        oidcUser.getUserInfo(),
                        settings.userNameClaim());
            } catch (final OAuth2AuthenticationException oe) {
                // OAuth2 errors pass through unchanged so their error codes reach the failure
                // handler.
                throw oe;
            } catch (final Exception e) {
                // Any other failure, such as a settings entry that is missing or not an OIDC
                // entry, is wrapped with the ID token's claims appended, so the failure page can
                // show what the IdP sent.
                throw new InternalAuthenticationServiceException(
                        e.getMessage()
                                +
                                "\n"
                                +
                                IdPTestMessages.oidcIdTokenAttributes(userRequest.getIdToken().getClaims()),
                        e);
            }
        };
    }

    /**
     * Csrf cookie filter for SPA.
     */
    final private static class CsrfCookieFilter extends OncePerRequestFilter {

        /**
         * Runs once per request after BasicAuthenticationFilter, so the CSRF filter has already
         * stored the deferred token under the CsrfToken class name.
         */
        @Override
        protected void doFilterInternal(
                final HttpServletRequest request,
                @Nonnull final HttpServletResponse response,
                @Nonnull final FilterChain filterChain
        )
                throws ServletException,
                IOException {

            final CsrfToken csrfToken = (CsrfToken) request.getAttribute(CsrfToken.class.getName());

            // The attribute is null when CSRF is turned off by the system property, and then
            // nothing is loaded.
            if (csrfToken != null) {
                csrfToken.getToken();
                // Render the token value to a cookie by causing the deferred token to be loaded
            }

            // Always continues the chain, whether or not a token was present.
            filterChain.doFilter(request, response);

        }
    }
}
