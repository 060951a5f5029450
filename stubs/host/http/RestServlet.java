// Stand-in for the Jira host: one <rest> module of the plugin, served by Jersey 1 with Jackson 1 (JAXB annotations honoured); resources are created by the host's container.
package host.http;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import host.Host;
import host.PluginDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code @Path} classes of the module's packages (and their sub-packages), each request's resource created with
 * {@link Host#create(Class)} (constructor injection). As in Atlassian REST, a resource needs a signed-in user unless
 * it is marked as anonymous-allowed (none of the plugin's is), so anonymous requests answer 401. No XSRF check here:
 * Atlassian REST only refuses form and plain-text bodies without a token header, and every resource of the plugin
 * consumes JSON only.
 */
final class RestServlet extends ServletContainer {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(RestServlet.class);

    private final transient Host host;
    private final transient Set<Class<?>> resources;

    RestServlet(final Host host, final PluginDescriptor.Rest rest) {
        this(host, resourceClasses(rest));
    }

    private RestServlet(final Host host, final Set<Class<?>> resources) {
        super(config(resources));
        this.host = host;
        this.resources = resources;
    }

    private static ResourceConfig config(final Set<Class<?>> resources) {
        final DefaultResourceConfig config = new DefaultResourceConfig(resources);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        return config;
    }

    @Override
    protected void initiate(final ResourceConfig config, final WebApplication application) {
        application.initiate(config, new ContainerFactory());
    }

    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        if (request.getRemoteUser() == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(
                    "{\"message\":\"Client must be authenticated to access this resource.\",\"status-code\":401}");
            return;
        }
        super.service(request, response);
    }

    /** Resource classes come from the host's container; everything else (the JSON provider) Jersey makes itself. */
    private final class ContainerFactory implements IoCComponentProviderFactory {
        @Override
        public IoCComponentProvider getComponentProvider(final Class<?> type) {
            return getComponentProvider(null, type);
        }

        @Override
        public IoCComponentProvider getComponentProvider(final ComponentContext context, final Class<?> type) {
            if (!resources.contains(type)) {
                return null;
            }
            return new IoCInstantiatedComponentProvider() {
                @Override
                public Object getInstance() {
                    return host.create(type);
                }

                @Override
                public Object getInjectableInstance(final Object instance) {
                    return instance;
                }
            };
        }
    }

    /** The classes annotated with {@code @Path} in the module's packages, from class directories and jars. */
    private static Set<Class<?>> resourceClasses(final PluginDescriptor.Rest rest) {
        // Classes are found through the host's own class loader and its file or jar URLs, not
        // through the plugin bundle as Atlassian REST does under OSGi, so any class of those
        // packages on this class path is taken in.
        final ClassLoader loader = RestServlet.class.getClassLoader();
        final Set<String> names = new LinkedHashSet<>();
        for (String pkg : rest.packages) {
            final String path = pkg.replace('.', '/');
            try {
                final Enumeration<URL> urls = loader.getResources(path);
                while (urls.hasMoreElements()) {
                    final URL url = urls.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        addClassFiles(new File(url.toURI()), pkg, names);
                    } else if ("jar".equals(url.getProtocol())) {
                        try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                                final String entry = e.nextElement().getName();
                                if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                                    names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot list package " + pkg + ": " + e.getMessage(), e);
            }
        }
        final Set<Class<?>> classes = new LinkedHashSet<>();
        for (String name : names) {
            try {
                final Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(Path.class)) {
                    classes.add(type);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.error("REST class {} is left out: {}", name, e.toString());
            }
        }
        LOG.info("REST module {}: {} resources", rest.key, classes.size());
        return classes;
    }

    private static void addClassFiles(final File dir, final String pkg, final Set<String> names) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addClassFiles(file, pkg + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
