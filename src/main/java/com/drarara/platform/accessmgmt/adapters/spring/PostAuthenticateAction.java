/*
 * After login, stores the authenticated user name as attribute userName on the container session
 * that sits beneath an Eclipse RAP HTTP session adaptor. It acts only when the request already has
 * a session of that adaptor class and the disabling system property is not true.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

import com.drarara.commons.util.invocation.InvocationUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;

public class PostAuthenticateAction {

  /**
   * Read once when the class loads. Setting the system property
   * com.drarara.xdm.disableContainerIntegration to true turns this action off.
   */
  private static final boolean EXECUTE = !Boolean.getBoolean("com.drarara.xdm.disableContainerIntegration");

  public void postAuthenticate(HttpServletRequest request, Authentication authentication) {
    if (EXECUTE) {
      final HttpSession session = request.getSession(false);
      // The class is matched by exact name, so subclasses and other session wrappers are skipped,
      // and no session is created.
      if ((session != null) && ("org.eclipse.rap.http.servlet.internal.servlet.HttpSessionAdaptor".equals(session.getClass().getName()))) {
        // The wrapped container session is read reflectively from the adaptor's session property.
        final HttpSession innerSession = (HttpSession) InvocationUtils.getSimpleProperty(session, "session");
        innerSession.setAttribute("userName", authentication.getName());
      }
    }
  }
}
