/*
 * Supplies OSGi prototype-scoped servlet filters. Each time a bundle requests the service,
 * getService builds a fresh BlueprintDelegatingFilterProxy and hands it the one BlueprintContainer
 * given at construction. Every consumer therefore gets its own filter instance, but all of them
 * share that container.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

import jakarta.servlet.Filter;

import org.osgi.framework.Bundle;
import org.osgi.framework.PrototypeServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provides a new {@link BlueprintDelegatingFilterProxy} to each requesting bundle as a prototype
 * service.<p>
 * Each created filter is given access to the
 * {@link BlueprintContainer}.
 *
 */
public class SpringSecurityOsgiServiceFactory implements PrototypeServiceFactory<Filter> {
	
	private final BlueprintContainer container;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	public SpringSecurityOsgiServiceFactory(BlueprintContainer container) {
		this.container = container;
	}

	@Override
	public Filter getService(Bundle bundle, ServiceRegistration<Filter> registration) {
		if(logger.isDebugEnabled()) {
			logger.debug("Bundle {} requires an instance of Spring Security Filter", bundle.getSymbolicName());
		}
		
		BlueprintDelegatingFilterProxy filter = new BlueprintDelegatingFilterProxy();
		filter.setBlueprintContainer(container);
		return filter;
	}

	/**
	 * Nothing is released or reset here, so a returned filter keeps its container reference until
	 * it is garbage collected.
	 */
	@Override
	public void ungetService(Bundle bundle, ServiceRegistration<Filter> registration, Filter service) {
		
	}

}
