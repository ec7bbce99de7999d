// Stand-in for the OSGi host that loads the bundle: does what OSGi, Blueprint and the HTTP
// whiteboard do for it, and no more. It reads the settings file, creates the stand-in platform
// services and sign-in services, puts them in stand-in Blueprint containers under the ids the
// bundle looks up, creates the bundle's Spring context, and serves it with embedded Tomcat on
// 127.0.0.1: the filter of SpringSecurityOsgiServiceFactory as springSecurityFilterChain on /*,
// OsgiHttpContextSynchronizer as listener, the bundle's JSP views, and for every other path a
// servlet that answers with the signed-in user and its legacy roles (the platform's pages).
package standin.host;

import com.drarara.mdm.infra.security.SecurityContextHolder;
import com.drarara.mdm.infra.security.UserAuth;
import com.drarara.mdm.platform.images.ImageRepository;
import com.drarara.platform.accessmgmt.adapters.spring.BlueprintDelegatingFilterProxy;
import com.drarara.platform.accessmgmt.adapters.spring.OsgiHttpContextSynchronizer;
import com.drarara.platform.accessmgmt.adapters.spring.SpringSecurityOsgiServiceFactory;
import com.drarara.platform.accessmgmt.config.AccessMgmtSecurityConfiguration;
import com.drarara.platform.config.ConfigurationSource;
import com.drarara.platform.idm.service.apikey.ApiKeySignInService;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.management.config.ConfigurationHelper;
import com.drarara.platform.secrets.SecretsManagementService;
import com.drarara.platform.setup.IPlatformManager;
import com.drarara.platform.setup.PlatformManagerSetupInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.osgi.framework.Bundle;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.osgi.service.blueprint.container.NoSuchComponentException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.ldap.DirectoryStandIn;
import standin.oidc.OidcProviderStandIn;
import standin.saml.SamlIdpStandIn;

public final class Launcher implements AutoCloseable {
    public static final String ACCESSMGMT_BUNDLE = "com.drarara.platform.accessmgmt";
    public static final String PRODUCT_BUNDLE = "com.drarara.platform.product";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");

    private final List<AutoCloseable> started = new ArrayList<>();
    private final Map<String, Object> components = new LinkedHashMap<>();
    private Tomcat tomcat;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        final Launcher launcher = start(readSettings(Path.of(args.length > 0 ? args[0] : "stubs/settings.json")));
        System.out.println("Started on http://127.0.0.1:" + launcher.port() + "/login.do");
        launcher.tomcat.getServer().await();
    }

    /**
     * The settings file, with each ${name:default} replaced by the system property name, or the
     * default when the property is not set.
     */
    public static JsonNode readSettings(Path file) throws IOException {
        final Matcher matcher = PLACEHOLDER.matcher(Files.readString(file));
        final StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            final String value = System.getProperty(matcher.group(1), matcher.group(2));
            if (value == null) {
                throw new IllegalArgumentException("No value for " + matcher.group(1));
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        return new ObjectMapper().readTree(matcher.appendTail(text).toString());
    }

    public static Launcher start(JsonNode settings) throws Exception {
        final Launcher launcher = new Launcher();
        try {
            launcher.run(settings);
        } catch (Exception e) {
            launcher.close();
            throw e;
        }
        return launcher;
    }

    private void run(JsonNode settings) throws Exception {
        settings.path("systemProperties").properties().forEach(e -> System.setProperty(e.getKey(), e.getValue().asText()));
        if (settings.has("directory")) {
            started.add(DirectoryStandIn.start(settings.get("directory")));
        }
        if (settings.has("oidcProvider")) {
            started.add(OidcProviderStandIn.start(settings.get("oidcProvider")));
        }
        if (settings.has("samlIdp")) {
            started.add(SamlIdpStandIn.start(settings.get("samlIdp")));
        }

        final Map<String, String> config = new LinkedHashMap<>();
        settings.path("config").properties().forEach(e -> config.put(e.getKey(), e.getValue().asText()));
        components.put("idmIdentityManagementQueryService", new IdentityManagementQueryService(settings));
        components.put("idmUserLoginApplicationService", new UserLoginApplicationService(settings));
        components.put("idmApiKeyService", new ApiKeySignInService(settings));
        components.put("secretsManagementService", new SecretsManagementService(settings));
        components.put("configSource", new ConfigurationSource(config));
        components.put("imageRepository", new ImageRepository());
        final JsonNode platform = settings.path("platform");
        final IPlatformManager platformManager = () -> new PlatformManagerSetupInfo(
                platform.path("idmSetupRequired").asBoolean(), platform.path("upgradeRequired").asBoolean());
        final ConfigurationHelper.OsgiManager osgi = ConfigurationHelper.instance().getOsgiManager();
        final BlueprintContainer container = new MapBlueprintContainer(components);
        osgi.register(ACCESSMGMT_BUNDLE, container);
        osgi.register(PRODUCT_BUNDLE, new MapBlueprintContainer(Map.of("platformManager", platformManager)));
        started.add(() -> {
            osgi.unregister(ACCESSMGMT_BUNDLE);
            osgi.unregister(PRODUCT_BUNDLE);
        });

        final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(AccessMgmtSecurityConfiguration.class);
        started.add(spring);
        components.put(BlueprintDelegatingFilterProxy.SPRING_APPLICATION_CONTEXT_ID, spring);
        // The bundle is a proxy: getSymbolicName gives "standin.host" and every other method
        // answers null. So a Bundle method that returns a primitive, such as getBundleId or
        // getState, throws NullPointerException here, unlike a bundle of an OSGi framework.
        final Bundle bundle = (Bundle) Proxy.newProxyInstance(Launcher.class.getClassLoader(), new Class<?>[]{Bundle.class},
                (proxy, method, methodArgs) -> method.getName().equals("getSymbolicName") ? "standin.host" : null);
        final Filter filter = new SpringSecurityOsgiServiceFactory(container).getService(bundle, null);

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("standin-tomcat").toString());
        tomcat.setPort(settings.path("port").asInt());
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        final Path views = Path.of(Launcher.class.getClassLoader().getResource("views/login.jsp").toURI()).getParent();
        final Context context = tomcat.addContext("", views.toString());
        context.setDisplayName(ACCESSMGMT_BUNDLE);
        context.setParentClassLoader(Launcher.class.getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        for (int status : new int[]{401, 403, 404, 500}) {
            final ErrorPage page = new ErrorPage();
            page.setErrorCode(status);
            page.setLocation("/error.jsp");
            context.addErrorPage(page);
        }
        context.addServletContainerInitializer(new JasperInitializer(), null);
        context.addServletContainerInitializer((classes, servletContext) -> {
            servletContext.addListener(spring.getBean(OsgiHttpContextSynchronizer.class));
            servletContext.addFilter("springSecurityFilterChain", filter).addMappingForUrlPatterns(null, false, "/*");
            servletContext.addServlet("jsp", JspServlet.class).addMapping("*.jsp");
            servletContext.addServlet("views", new ViewServlet()).addMapping("/login.do", "/logout.do");
            servletContext.addServlet("pages", new PageServlet((ImageRepository) components.get("imageRepository"))).addMapping("/");
        }, null);
        tomcat.start();
        started.add(() -> {
            tomcat.stop();
            tomcat.destroy();
        });
    }

    public int port() {
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * A component of the bundle's Blueprint container, such as the stand-in services.
     */
    public Object component(String id) {
        return components.get(id);
    }

    @Override
    public void close() throws Exception {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).close();
        }
        started.clear();
    }

    /**
     * Serves /login.do and /logout.do with their JSP views.
     */
    private static final class ViewServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws jakarta.servlet.ServletException, IOException {
            final String view = request.getServletPath().replace(".do", ".jsp");
            request.getRequestDispatcher(view).forward(request, response);
        }
    }

    /**
     * The platform's pages: the signed-in user and the roles of the legacy security context, and
     * the images of the repository under /img/.
     */
    private static final class PageServlet extends HttpServlet {
        private final ImageRepository images;

        private PageServlet(ImageRepository images) {
            this.images = images;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            final String path = request.getServletPath();
            if (path.startsWith("/img/")) {
                final String[] parts = path.substring(5).split("/", 2);
                response.setContentType("image/png");
                response.getOutputStream().write(images.selectImageContent(parts[0], parts[1]));
                return;
            }
            final UserAuth user = SecurityContextHolder.getContext().getUserAuth();
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().println("Page: " + path);
            response.getWriter().println("User: " + (user == null ? null : user.getUserName()));
            response.getWriter().println("Roles: " + (user == null ? Set.of() : new TreeSet<>(user.getRoles())));
        }
    }

    /**
     * A Blueprint container holding components by id.
     */
    private record MapBlueprintContainer(Map<String, Object> components) implements BlueprintContainer {
        @Override
        public Set<String> getComponentIds() {
            return components.keySet();
        }

        @Override
        public Object getComponentInstance(String id) {
            final Object component = components.get(id);
            if (component == null) {
                throw new NoSuchComponentException(id);
            }
            return component;
        }

        /**
         * This stub always throws NoSuchComponentException, even for an id that components holds,
         * unlike Blueprint, which gives the metadata of any component the container has.
         */
        @Override
        public org.osgi.service.blueprint.reflect.ComponentMetadata getComponentMetadata(String id) {
            throw new NoSuchComponentException(id);
        }

        /**
         * This stub always gives an empty list, unlike Blueprint, which gives the metadata of
         * every component of the given type.
         */
        @Override
        public <T extends org.osgi.service.blueprint.reflect.ComponentMetadata> java.util.Collection<T> getMetadata(Class<T> type) {
            return List.of();
        }
    }
}
