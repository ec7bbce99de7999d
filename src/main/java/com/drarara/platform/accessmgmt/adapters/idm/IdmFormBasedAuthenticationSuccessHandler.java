/*
 * Runs after a successful form login: the post-authentication action is applied first, then the
 * code picks one of two paths. If the principal is an
 * IdmAuthenticationProvider.InternalIdPLoginPrincipal whose isShouldChangePassword is true, the
 * user is redirected to /change-password. Otherwise the request goes to Spring's
 * saved-request-aware handler, which sends the user back to the page they first asked for. The
 * request cache given to the constructor serves both paths: it backs the default handler and
 * supplies the saved URL for the change-password redirect.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.drarara.platform.accessmgmt.adapters.spring.PostAuthenticateAction;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

public class IdmFormBasedAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    /**
     * When no cache is given, this handler keeps Spring's own default request cache, but the
     * change-password path then never adds an lp parameter.
     */
    private SavedRequestAwareAuthenticationSuccessHandler defaultSuccessHandler = new SavedRequestAwareAuthenticationSuccessHandler();

    private final RequestCache requestCache;
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
    private final PostAuthenticateAction postAuthenticateAction = new PostAuthenticateAction();

    public IdmFormBasedAuthenticationSuccessHandler(final RequestCache requestCache) {
        this.requestCache = requestCache;
        // A null cache is allowed; skipping the setter avoids overwriting the default handler's
        // cache with null.
        if (requestCache != null) {
            defaultSuccessHandler.setRequestCache(requestCache);
        }
    }

    @Override
    public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response,
                                        final Authentication authentication) throws IOException, ServletException {

        // Runs before the branch, so it applies both to users who must change their password and
        // to normal logins.
        postAuthenticateAction.postAuthenticate(request, authentication);

        // The instanceof test also guards the cast on the next line, so principals from other IdPs
        // always take the default path.
        if (authentication.getPrincipal() instanceof IdmAuthenticationProvider.InternalIdPLoginPrincipal &&
            ((IdmAuthenticationProvider.InternalIdPLoginPrincipal) authentication.getPrincipal()).isShouldChangePassword()) {

            String redirectToChangePassword = "/change-password";
            if (requestCache != null) {
                final SavedRequest savedRequest = requestCache.getRequest(request, response);
                if (savedRequest != null) {
                    // lp carries the saved request's full redirect URL, encoded so that its own query
                    // stays in lp, so the password change step has the original target; with no
                    // saved request the redirect is plain /change-password.
                    redirectToChangePassword += "?lp=" + URLEncoder.encode(savedRequest.getRedirectUrl(), StandardCharsets.UTF_8);
                }
            }

            // The default handler is not called on this path, so the saved request is not used to
            // redirect here; it only travels inside lp.
            redirectStrategy.sendRedirect(request, response, redirectToChangePassword);

        } else {
            defaultSuccessHandler.onAuthenticationSuccess(request, response, authentication);
        }

    }
}
