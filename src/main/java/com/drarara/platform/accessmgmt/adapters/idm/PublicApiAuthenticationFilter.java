/*
 * Authenticates public API requests from one of three credential sources, checked in a fixed
 * order: an API-Key header, then a SetupToken header, then HTTP Basic credentials. The API key and
 * Basic paths go through the configured AuthenticationManager. The setup token is checked directly
 * by a new SetupTokenAuthenticationProvider. On success the result is stored in the security
 * context and the request continues down the filter chain, so the protected endpoint itself
 * answers.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Strings;
import com.drarara.platform.accessmgmt.setup.SetupTokenAuthenticationProvider;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class PublicApiAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private static final String API_KEY_HEADER = "API-Key";
    private static final String SETUP_TOKEN_HEADER = "SetupToken";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * The trailing space is part of the prefix, so "Basic" with no space does not match, and
     * substring(BASIC.length()) leaves only the Base64 payload.
     */
    private static final String BASIC = "Basic ";

    private final Logger log = LoggerFactory.getLogger(getClass());



    public PublicApiAuthenticationFilter(RequestMatcher requiresAuthenticationRequestMatcher) {
        super(requiresAuthenticationRequestMatcher);
    }

    /**
     * Order matters: a non-empty API-Key header wins even when a SetupToken or Authorization
     * header is also present.
     */
    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException, ServletException {
        String apiKeyHeader = request.getHeader(API_KEY_HEADER);
        if (!Strings.isNullOrEmpty(apiKeyHeader)) {
            // The client address and request URI travel inside the token, so the provider handling
            // ApiKeyAuthenticationToken can use them.
            return this.getAuthenticationManager().authenticate(new ApiKeyAuthenticationToken(apiKeyHeader,request.getRemoteAddr(),request.getRequestURI()));
        }
        String setupTokenHeader = request.getHeader(SETUP_TOKEN_HEADER);
        if (!Strings.isNullOrEmpty(setupTokenHeader)) {
            // This path skips the AuthenticationManager. The principal is null and the header
            // value is the credential.
            return new SetupTokenAuthenticationProvider()
                    .authenticate(new UsernamePasswordAuthenticationToken(null,setupTokenHeader));
        }
        // Empty defaults mean a missing, non-Basic or malformed Authorization header still
        // produces a token with empty credentials, which the manager then judges.
        String username = "";
        String password = "";

        String authorization = request.getHeader(AUTHORIZATION_HEADER);

        if (authorization != null && authorization.startsWith(BASIC)) {
            try {
                authorization = authorization.substring(BASIC.length());
                // The decoded bytes are read as ISO-8859-1.
                String usernameAndPassword = new String(Base64.getDecoder().decode(authorization), StandardCharsets.ISO_8859_1);
                // The split is on the first colon only. For example, "user:pa:ss" gives username
                // "user" and password "pa:ss".
                int colonIndex = usernameAndPassword.indexOf(':');
                if (colonIndex == -1) {
                    log.warn("Misencoded username and password in Basic Auth header, ':' expected");
                } else {
                    username = usernameAndPassword.substring(0, colonIndex);
                    password = usernameAndPassword.substring(colonIndex + 1);
                }
            } catch (IllegalArgumentException e) {
                log.warn("Unable to decode authorization header", e);
            }
        }
        UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(username, password);
        usernamePasswordAuthenticationToken.setDetails(authenticationDetailsSource.buildDetails(request));
        return this.getAuthenticationManager().authenticate(usernamePasswordAuthenticationToken);

    }



    /**
     * After storing the result and publishing the success event, the request continues down the
     * chain instead of going to a success handler, so the original API request is served.
     */
    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult) throws IOException, ServletException {
        SecurityContextHolder.getContext().setAuthentication(authResult);
        // Fire event
        if (this.eventPublisher != null) {
            eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(authResult, this.getClass()));
        }
        chain.doFilter(request, response);
    }
}
