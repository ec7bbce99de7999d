/*
 * Copies the Spring Security authentication of the current thread into the legacy
 * SecurityContextHolder for one pass through the filter chain, then clears it. doFilter converts
 * the Spring context with toXdmSecurityContext, which wraps the UserAuth built by userAuth in a
 * new SecurityContextImpl. An anonymous Spring user becomes a null UserAuth. Roles come only from
 * authorities carrying the "ROLE_" prefix.
 */
package com.drarara.platform.accessmgmt.legacy;

import com.google.common.collect.ImmutableSet;
import com.drarara.commons.util.collections.GuavaCollectors;
import com.drarara.mdm.infra.security.SecurityContext;
import com.drarara.mdm.infra.security.SecurityContextImpl;
import com.drarara.mdm.infra.security.UserAuth;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Populate legacy {@link com.drarara.mdm.infra.security.SecurityContextHolder} from the Spring security context
 */
public class LegacyUserAuthContextIntegrationFilter implements Filter {

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // nothing to do
  }

  @Override
  public void destroy() {
    // nothing to do
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    // The legacy context is set before the chain runs so that every downstream filter and servlet
    // on this thread sees the same user as Spring Security.
    com.drarara.mdm.infra.security.SecurityContextHolder
        .setContext(toXdmSecurityContext(SecurityContextHolder.getContext()));

    try {
      chain.doFilter(request, response);

    } finally {
      // Clearing in finally, even when the chain throws, stops a pooled request thread from
      // carrying this user's auth into the next request.
      com.drarara.mdm.infra.security.SecurityContextHolder.clearContext();
    }
  }

  private SecurityContext toXdmSecurityContext(
      org.springframework.security.core.context.SecurityContext context) {
    SecurityContext xdmctx = new SecurityContextImpl();
    xdmctx.setUserAuth(userAuth(context.getAuthentication()));
    return xdmctx;
  }

  @Nullable
  private UserAuth userAuth(Authentication springAuthentication) {
    // An anonymous token counts as no user, so the legacy context holds a null UserAuth rather
    // than the anonymous principal.
    if (springAuthentication instanceof AnonymousAuthenticationToken) {
      return null;
    }
    String userName = springAuthentication.getName();
    // Authorities without the prefix are dropped and the rest lose it, e.g. "ROLE_ADMIN" becomes
    // "ADMIN" and "SCOPE_read" is ignored; duplicates collapse in the set.
    ImmutableSet<String> userRoles = springAuthentication.getAuthorities().stream()
        .filter(auth -> auth.getAuthority().startsWith("ROLE_"))
        .map(auth -> auth.getAuthority()
            .substring("ROLE_".length()))
        .collect(GuavaCollectors.toImmutableSet());
    return UserAuth.create(userName, userRoles);
  }

}
