/*
 * Registers Spring's DelegatingFilterProxy as an OSGi HTTP whiteboard filter named
 * springSecurityFilterChain for all paths and all whiteboard contexts. Declarative Services first
 * injects the Blueprint container. When the filter initialises, it takes the Spring
 * ApplicationContext from that container and publishes it as a web application context in the
 * servlet context. The inherited initialisation then finds its delegate bean there.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.lang.annotation.Annotation;
import java.util.Objects;
import java.util.Set;

import org.osgi.service.blueprint.container.BlueprintContainer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * This class is a specialisation of {@link DelegatingFilterProxy} for use in an OSGI environment.
 */
@Component(scope = ServiceScope.PROTOTYPE,
           service = Filter.class,
           property = {"osgi.http.whiteboard.filter.name=springSecurityFilterChain", "osgi.http.whiteboard.filter.pattern=/*",
               "osgi.http.whiteboard.context.select=(osgi.http.whiteboard.context.name=*)", "service.ranking:Integer=10000"})
public class BlueprintDelegatingFilterProxy
    extends DelegatingFilterProxy {

  // A dot followed by the ApplicationContext class name. The same string serves as the Blueprint
  // component id and as the servlet-context attribute name.
  public static final String SPRING_APPLICATION_CONTEXT_ID = '.' + ApplicationContext.class.getName();

  private BlueprintContainer container;

  // Mandatory, so the component is activated only once the Blueprint container of the bundle with
  // that symbolic name is available.
  @Reference(cardinality = ReferenceCardinality.MANDATORY,
             target = "(osgi.blueprint.container.symbolicname=com.drarara.platform.accessmgmt)")
  public void setBlueprintContainer(BlueprintContainer container) {
    this.container = container;
  }

  // Every failure, including a component that is not an ApplicationContext, is rethrown as
  // IllegalStateException, so filter init stops with a clear cause.
  private static ApplicationContext lookupContext(BlueprintContainer container) {
    try {
      return (ApplicationContext) container.getComponentInstance(SPRING_APPLICATION_CONTEXT_ID);
    } catch (final Exception e) {
      throw new IllegalStateException("Unable to lookup registered beans. Application may not be fully started", e);
    }
  }

  @Override
  protected void initFilterBean()
      throws ServletException {
    final var context = lookupContext(container);
    // Makes the superclass look up its web application context under this attribute name instead
    // of the default root-context attribute.
    setContextAttribute(SPRING_APPLICATION_CONTEXT_ID);
    final var servletContext = Objects.requireNonNull(getFilterConfig(), "null filter config").getServletContext();
    // The attribute must be set before super.initFilterBean runs, because that call resolves the
    // delegate through it.
    servletContext.setAttribute(SPRING_APPLICATION_CONTEXT_ID, new WebApplicationContextAdapter(context) {

      @Nonnull
      public <A extends Annotation> Set<A> findAllAnnotationsOnBean(@Nonnull String beanName,
          @Nonnull Class<A> annotationType,
          boolean allowFactoryBeanInit)
          throws NoSuchBeanDefinitionException {
        // No annotations are reported for any bean
        return Set.of();
      }

      @Nullable
      @Override
      public ServletContext getServletContext() {
        // Reads the servlet context from the filter config on each call rather than keeping a
        // copy.
        return Objects.requireNonNull(BlueprintDelegatingFilterProxy.this.getFilterConfig(), "null filter config").getServletContext();
      }
    });
    // Runs only after the context attribute is in place; calling it earlier would leave the proxy
    // without its delegate context.
    super.initFilterBean();
  }
}
