/*
 * Keeps session attributes in step across the OSGi HTTP contexts that share one container session
 * id. Session events record each context's HttpSession under the container id. Attribute events
 * copy a change made in one context to the other contexts' sessions and record it in
 * sessionAttributes. An id change points the new id at the same maps and records the old id in
 * sessionIdMapping. sessionCreated must run for an id before attribute-added or attribute-replaced
 * events arrive for it. The class also supplies a security-context repository that takes the
 * Spring Security context from these shared attributes when the current session lacks it.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.drarara.commons.web.configuration.ContainerSessionListenerManager;

import jakarta.annotation.Nonnull;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionIdListener;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.context.DeferredSecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;

public class OsgiHttpContextSynchronizer implements HttpSessionAttributeListener, HttpSessionListener, HttpSessionIdListener, ServletContextListener {

  /**
   * Per container session id, the shared attribute names with the context prefix stripped, mapped
   * to their values.
   */
  private final Map<String, Map<String, Object>> sessionAttributes = new ConcurrentHashMap<>();

  /**
   * Per container session id, each context name mapped to that context's HttpSession.
   */
  private final Map<String, Map<String, HttpSession>> containerToWhiteboardSession = new ConcurrentHashMap<>();

  /**
   * After an id change, maps the new id to the previous one so destruction can clean up both.
   */
  private final Map<String, String> sessionIdMapping = new ConcurrentHashMap<>();

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Names of servlet contexts currently initialised, kept by the two context listener methods.
   */
  private final Set<String> allContexts = ConcurrentHashMap.newKeySet();

  public OsgiHttpContextSynchronizer() {
    // Registers with the container-level listener manager so that sessionIdChanged is delivered.
    ContainerSessionListenerManager.addHttpSessionIdListener(this);
  }

  /**
   * Attributes whose names start with org.eclipse are never shared across contexts.
   */
  private boolean manageAttribute(String name) {
    return !name.startsWith("org.eclipse");
  }

  @Override
  public void attributeAdded(HttpSessionBindingEvent event) {
    var id = event.getSession().getId();
    final var context = event.getSession().getServletContext().getServletContextName();
    // A context's attribute appears on the container session as equinox.http plus the context name
    // plus the attribute name. For example, context app storing user shows up as
    // equinox.http.appuser and is shared as user.
    final var prefix = attributePrefix(event.getSession());
    if (event.getName().startsWith(prefix)) {
      final String name = event.getName().substring(prefix.length());
      if (manageAttribute(name)) {
        Map<String, Object> attributes = sessionAttributes.get(id);
        // A name already in the shared map is not forwarded again. A mirrored write that comes
        // back as another added event therefore stops here instead of looping.
        if (attributes.put(name, event.getValue()) == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Attribute {} added in Http Session {} by Http Context {}", name, id, context);
          }
          // Every context's session except the one that raised the event receives the value.
          for (final HttpSession session : Maps.filterKeys(containerToWhiteboardSession.get(id), c -> c != null && !c.equals(context)).values()) {
            session.setAttribute(name, event.getValue());
          }
        }
      }
    }
  }

  private String attributePrefix(HttpSession session) {
    return "equinox.http." + session.getServletContext().getServletContextName();
  }

  @Override
  public void attributeRemoved(HttpSessionBindingEvent event) {
    String id = event.getSession().getId();
    final var context = event.getSession().getServletContext().getServletContextName();
    final var prefix = attributePrefix(event.getSession());
    if (event.getName().startsWith(prefix)) {
      final String name = event.getName().substring(prefix.length());
      if (manageAttribute(name)) {
        final var attributes = sessionAttributes.get(id);
        if (attributes != null) {
          final var oldValue = attributes.remove(name);
          // Removal is forwarded only if the shared map still held the name, so repeated removals
          // from the mirrored sessions end here.
          if (oldValue != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("Attribute {} removed from Http Session {} by Http Context {}", name, event.getSession().getId(),
                  event.getSession().getServletContext().getServletContextName());
            }
            for (final HttpSession session : Maps.filterKeys(containerToWhiteboardSession.get(id), c -> c != null && !c.equals(context)).values()) {
              session.removeAttribute(name);
            }
          }
        } else {
          logger.warn("Session id {} is not known it may be because the attribute removed event is processed after the session destroyed event ", id);
        }
      }
    }
  }

  @Override
  public void attributeReplaced(HttpSessionBindingEvent event) {
    String id = event.getSession().getId();
    final var context = event.getSession().getServletContext().getServletContextName();
    final var prefix = attributePrefix(event.getSession());
    if (event.getName().startsWith(prefix)) {
      final String name = event.getName().substring(prefix.length());
      if (manageAttribute(name)) {
        var attributes = sessionAttributes.get(id);
        Object oldValue = attributes.put(name, event.getValue());
        // Forwarded only when the value differs from the stored one, compared null-safely, so an
        // echoed replace with the same value goes no further.
        if (!Objects.equal(oldValue, event.getValue())) {
          if (logger.isDebugEnabled()) {
            logger.debug("Attribute {} replaced in Http Session {} by Http Context {}", name, id, context);
          }
          for (final HttpSession session : Maps.filterKeys(containerToWhiteboardSession.get(id), c -> c != null && !c.equals(context)).values()) {
            session.setAttribute(name, event.getValue());
          }
        }
      }
    }
  }

  @Override
  public void sessionCreated(HttpSessionEvent se) {
    final var id = se.getSession().getId();
    final var context = se.getSession().getServletContext().getServletContextName();
    if (logger.isDebugEnabled()) {
      logger.debug("Http Session {} created in Http Context {}", id, context);
    }
    // The first context to report this id creates both maps; later contexts join the same maps.
    Map<String, Object> attributes = sessionAttributes.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
    Map<String, HttpSession> sessions = containerToWhiteboardSession.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
    final HttpSession previousSession = sessions.put(context, se.getSession());
    // Compared by identity: the same session object reported again is not refilled, while a new
    // session for this context receives every shared attribute.
    if (previousSession != se.getSession()) {
      // copy the shared attributes into the newly tracked session
      for (final var entry : attributes.entrySet()) {
        se.getSession().setAttribute(entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent se) {
    var id = se.getSession().getId();
    final var context = se.getSession().getServletContext().getServletContextName();
    if (logger.isDebugEnabled()) {
      logger.debug("Http Session {} destroyed in Http Context {}", id, context);
    }
    // Cleans the current id, then each earlier id through sessionIdMapping. Attributes are cleared
    // even while other contexts still hold sessions, and the maps and the id mapping are dropped
    // once no context remains.
    while (id != null) {
      Map<String, HttpSession> sessions = containerToWhiteboardSession.get(id);
      sessions.remove(context);
      sessionAttributes.get(id).clear();
      if (sessions.isEmpty()) {
        sessionAttributes.remove(id);
        containerToWhiteboardSession.remove(id);
      }
      // The mapping stays while a context still holds the session, so its destruction walks the
      // earlier ids too; the walk ends once the oldest id is reached.
      id = sessions.isEmpty() ? sessionIdMapping.remove(id) : sessionIdMapping.get(id);
    }
  }

  @Override
  public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
    final var newSessionId = event.getSession().getId();

    if (logger.isDebugEnabled()) {
      logger.debug("Http Session id changed from {} to {}", oldSessionId, newSessionId);
    }
    // If the new id is already tracked, the event is ignored and no alias is made.
    if (sessionAttributes.containsKey(newSessionId)) {
      logger.warn("Invalid change event, session id {} already exists ", newSessionId);
    } else {
      // Both ids now point to the same map instances. For example, if A changes to B, the last
      // destruction under B empties the shared sessions map and removes B. Removing B's mapping
      // returns A, whose entries are then dropped too, and the walk ends because A has no mapping.
      sessionIdMapping.put(newSessionId, oldSessionId);

      sessionAttributes.put(newSessionId, sessionAttributes.get(oldSessionId));
      containerToWhiteboardSession.put(newSessionId, containerToWhiteboardSession.get(oldSessionId));
    }
  }

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    final var contextName = sce.getServletContext().getServletContextName();
    if (logger.isDebugEnabled()) {
      logger.debug("Http Context {} tracked)", contextName);
    }
    // Records the context name when the context starts; contextDestroyed removes it again.
    allContexts.add(contextName);
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    final String contextName = sce.getServletContext().getServletContextName();
    if (logger.isDebugEnabled()) {
      logger.debug("Http context {} destroyed)", contextName);
    }
    allContexts.remove(contextName);
  }

  /**
   * Builds a session-based repository for the given HttpSecurity that can reuse a security context
   * stored by another context.
   */
  public SecurityContextRepository getSecurityContextRepository(HttpSecurity http) {
    // we override the loadDeferredContext to check if in another OSGI webapp, the session has a SecurityContext attribute (and reuse it if needed)
    final var repo = new HttpSessionSecurityContextRepository() {
      @Override
      @Nonnull
      public DeferredSecurityContext loadDeferredContext(HttpServletRequest request) {
        // We check if the session has a SecurityContext. If not, we check in other contexts. If it exists in another contexts then we use the container attribute
        final HttpSession httpSession = request.getSession(false);
        // Uses only an existing session and never creates one. The shared copy is consulted only
        // when this context's session has no context of its own.
        if ((httpSession != null) && (httpSession.getAttribute(SPRING_SECURITY_CONTEXT_KEY) == null)) {
          if (sessionAttributes.containsKey(httpSession.getId())) {
            final Object context = sessionAttributes.get(httpSession.getId()).get(SPRING_SECURITY_CONTEXT_KEY);
            if (context != null) {
              httpSession.setAttribute(SPRING_SECURITY_CONTEXT_KEY, context);
            }
          }
        }
        // The standard load then reads whatever is now in this session, including a context copied
        // in just above.
        return super.loadDeferredContext(request);
      }
    };
    // The session id is never encoded into URLs.
    repo.setDisableUrlRewriting(true);

    // The repository will not create a session just to store the security context.
    repo.setAllowSessionCreation(false);
    final AuthenticationTrustResolver trustResolver = http.getSharedObject(AuthenticationTrustResolver.class);
    // The trust resolver configured on HttpSecurity is used when one is registered; otherwise the
    // repository keeps its default.
    if (trustResolver != null) {
      repo.setTrustResolver(trustResolver);
    }

    return repo;
  }
}
