/*
 * Lets code that needs a WebApplicationContext work with a plain ApplicationContext. Each method
 * forwards to the wrapped context and returns its result unchanged, exceptions included. Only
 * getServletContext checks the wrapped type first. The wrapper holds no state of its own besides
 * that context.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.web.context.WebApplicationContext;

/**
 * A {@link WebApplicationContext} over an {@link ApplicationContext}: every call is handed to the
 * given context. A context that is not a web one has no servlet context.
 */
public class WebApplicationContextAdapter implements WebApplicationContext {

    /**
     * Not checked for null; a null context makes every forwarded call throw NullPointerException.
     */
    private final ApplicationContext context;

    public WebApplicationContextAdapter(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public boolean containsBeanDefinition(String arg0) {
        // Bean definitions are checked in the wrapped context only. containsBean below also sees
        // parent contexts and singletons registered without a definition.
        return context.containsBeanDefinition(arg0);
    }

    @Override
    public boolean containsBean(String arg0) {
        return context.containsBean(arg0);
    }

    @Override
    public boolean containsLocalBean(String arg0) {
        // Ignores parent contexts, unlike containsBean.
        return context.containsLocalBean(arg0);
    }

    @Override
    public <A extends Annotation> Set<A> findAllAnnotationsOnBean(String arg0, Class<A> arg1, boolean arg2) throws NoSuchBeanDefinitionException {
        // The boolean is allowFactoryBeanInit. False avoids creating a factory bean just to read
        // its annotations.
        return context.findAllAnnotationsOnBean(arg0, arg1, arg2);
    }

    @Override
    public <A extends Annotation> A findAnnotationOnBean(String arg0, Class<A> arg1, boolean arg2) throws NoSuchBeanDefinitionException {
        return context.findAnnotationOnBean(arg0, arg1, arg2);
    }

    @Override
    public <A extends Annotation> A findAnnotationOnBean(String arg0, Class<A> arg1) throws NoSuchBeanDefinitionException {
        return context.findAnnotationOnBean(arg0, arg1);
    }

    @Override
    public String[] getAliases(String arg0) {
        return context.getAliases(arg0);
    }

    @Override
    public String getApplicationName() {
        return context.getApplicationName();
    }

    @Override
    public AutowireCapableBeanFactory getAutowireCapableBeanFactory() throws IllegalStateException {
        // Throws IllegalStateException when the wrapped context cannot provide one.
        return context.getAutowireCapableBeanFactory();
    }

    @Override
    public int getBeanDefinitionCount() {
        return context.getBeanDefinitionCount();
    }

    @Override
    public String[] getBeanDefinitionNames() {
        return context.getBeanDefinitionNames();
    }

    @Override
    public String[] getBeanNamesForAnnotation(Class<? extends Annotation> arg0) {
        return context.getBeanNamesForAnnotation(arg0);
    }

    @Override
    public String[] getBeanNamesForType(Class<?> arg0, boolean arg1, boolean arg2) {
        // The flags are includeNonSingletons and allowEagerInit. False for the second avoids
        // initializing factory beans just to learn their types.
        return context.getBeanNamesForType(arg0, arg1, arg2);
    }

    @Override
    public String[] getBeanNamesForType(Class<?> arg0) {
        return context.getBeanNamesForType(arg0);
    }

    @Override
    public String[] getBeanNamesForType(ResolvableType arg0, boolean arg1, boolean arg2) {
        return context.getBeanNamesForType(arg0, arg1, arg2);
    }

    @Override
    public String[] getBeanNamesForType(ResolvableType arg0) {
        return context.getBeanNamesForType(arg0);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(Class<T> arg0, boolean arg1) {
        // The boolean is allowEagerInit, as above.
        return context.getBeanProvider(arg0, arg1);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(Class<T> arg0) {
        return context.getBeanProvider(arg0);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(ResolvableType arg0, boolean arg1) {
        return context.getBeanProvider(arg0, arg1);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(ResolvableType arg0) {
        return context.getBeanProvider(arg0);
    }

    @Override
    public <T> T getBean(Class<T> arg0, Object... arg1) throws BeansException {
        // The varargs are explicit constructor or factory-method arguments, meant for beans
        // created on each request, such as prototypes.
        return context.getBean(arg0, arg1);
    }

    @Override
    public <T> T getBean(Class<T> arg0) throws BeansException {
        return context.getBean(arg0);
    }

    @Override
    public Object getBean(String arg0, Object... arg1) throws BeansException {
        return context.getBean(arg0, arg1);
    }

    @Override
    public <T> T getBean(String arg0, Class<T> arg1) throws BeansException {
        return context.getBean(arg0, arg1);
    }

    @Override
    public Object getBean(String arg0) throws BeansException {
        return context.getBean(arg0);
    }

    @Override
    public <T> Map<String, T> getBeansOfType(Class<T> arg0, boolean arg1, boolean arg2) throws BeansException {
        // Unlike getBean, these return an empty map when nothing matches.
        return context.getBeansOfType(arg0, arg1, arg2);
    }

    @Override
    public <T> Map<String, T> getBeansOfType(Class<T> arg0) throws BeansException {
        return context.getBeansOfType(arg0);
    }

    @Override
    public Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> arg0) throws BeansException {
        return context.getBeansWithAnnotation(arg0);
    }

    @Override
    public ClassLoader getClassLoader() {
        return context.getClassLoader();
    }

    @Override
    public String getDisplayName() {
        return context.getDisplayName();
    }

    @Override
    public Environment getEnvironment() {
        return context.getEnvironment();
    }

    @Override
    public String getId() {
        return context.getId();
    }

    @Override
    public String getMessage(String arg0, Object[] arg1, String arg2, Locale arg3) {
        // The only message lookup that returns the given default instead of throwing
        // NoSuchMessageException.
        return context.getMessage(arg0, arg1, arg2, arg3);
    }

    @Override
    public String getMessage(String arg0, Object[] arg1, Locale arg2) throws NoSuchMessageException {
        return context.getMessage(arg0, arg1, arg2);
    }

    @Override
    public String getMessage(MessageSourceResolvable arg0, Locale arg1) throws NoSuchMessageException {
        return context.getMessage(arg0, arg1);
    }

    @Override
    public BeanFactory getParentBeanFactory() {
        // Returns the wrapped context's parent factory as is, not wrapped in an adapter.
        return context.getParentBeanFactory();
    }

    @Override
    public ApplicationContext getParent() {
        // The parent is handed back unwrapped, so code walking up the hierarchy sees plain
        // ApplicationContext instances.
        return context.getParent();
    }

    @Override
    public Resource getResource(String arg0) {
        return context.getResource(arg0);
    }

    @Override
    public Resource[] getResources(String arg0) throws IOException {
        // Location patterns with wildcards are resolved by the wrapped context.
        return context.getResources(arg0);
    }

    @Override
    public ServletContext getServletContext() {
        // Null when the wrapped context is not a web context.
        return context instanceof WebApplicationContext web ? web.getServletContext() : null;
    }

    @Override
    public long getStartupDate() {
        return context.getStartupDate();
    }

    @Override
    public Class<?> getType(String arg0, boolean arg1) throws NoSuchBeanDefinitionException {
        // The boolean is allowFactoryBeanInit; the one-argument form below leaves that choice to
        // the wrapped context.
        return context.getType(arg0, arg1);
    }

    @Override
    public Class<?> getType(String arg0) throws NoSuchBeanDefinitionException {
        return context.getType(arg0);
    }

    @Override
    public boolean isPrototype(String arg0) throws NoSuchBeanDefinitionException {
        return context.isPrototype(arg0);
    }

    @Override
    public boolean isSingleton(String arg0) throws NoSuchBeanDefinitionException {
        return context.isSingleton(arg0);
    }

    @Override
    public boolean isTypeMatch(String arg0, Class<?> arg1) throws NoSuchBeanDefinitionException {
        return context.isTypeMatch(arg0, arg1);
    }

    @Override
    public boolean isTypeMatch(String arg0, ResolvableType arg1) throws NoSuchBeanDefinitionException {
        return context.isTypeMatch(arg0, arg1);
    }

    @Override
    public void publishEvent(Object arg0) {
        // The event is published by the wrapped context, so that context's listeners receive it;
        // the wrapper registers none of its own.
        context.publishEvent(arg0);
    }
}
