// Stand-in for the Jira host: the host program that loads the plugin as Jira would (database, ActiveObjects, components, events, scheduler, HTTP, the HRMS's SFTP server).
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import host.jira.HostCustomField;
import host.jira.HostIssueIndex;
import host.jira.JiraHost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.annotation.QualifierAnnotationAutowireCandidateResolver;

/**
 * Boots the plugin: reads /atlassian-plugin.xml from the classpath, connects to PostgreSQL, migrates the descriptor's
 * ActiveObjects entities, registers the host's services and the Jira-side services as beans, creates every
 * {@code <component>} with constructor injection (a component whose class is missing or whose creation fails is logged
 * and left out), calls {@link LifecycleAware#onStart()}, publishes {@link PluginEnabledEvent} for the plugin,
 * starts HTTP when host.http.HttpHost is present and starts the HRMS's SFTP server ({@link HostSftpServer}).
 * {@link #main} runs until the JVM is stopped (Ctrl-C / SIGTERM).
 */
public final class Host {

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);
    private static final String HTTP_HOST_CLASS = "host.http.HttpHost";

    private static Host running;

    private final PluginDescriptor descriptor;
    private final HostDataSource dataSource;
    private final HostActiveObjects activeObjects;
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final HostSchedulerService scheduler = new HostSchedulerService();
    private final HostMailQueue mailQueue;
    private final HostSftpServer sftpServer = new HostSftpServer();
    /**
     * All components live in this one Spring container and their classes are loaded from the
     * host's own class path, unlike Jira, where a plugin runs as its own OSGi bundle with its own
     * class loader and Spring context.
     */
    private final DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
    private final List<String> componentKeys = new ArrayList<>();
    private Object http;

    private Host() {
        descriptor = PluginDescriptor.load();
        LOG.info("Plugin {} ({}) version {}: {} components, {} entities", descriptor.getKey(), descriptor.getName(),
                descriptor.getVersion(), descriptor.getComponents().size(), descriptor.getEntities().size());
        dataSource = new HostDataSource(HostSettings.jdbcUrl(), HostSettings.get("db.user", "upraise"),
                HostSettings.get("db.password", "upraise"));
        activeObjects = new HostActiveObjects(dataSource, descriptor.getKey());
        mailQueue = new HostMailQueue(new File(HostSettings.get("mail.dir", "target/mail")).getAbsoluteFile(),
                HostSettings.get("mail.from", "jira@127.0.0.1"));
    }

    /** Starts the host once (PostgreSQL must be running); later calls return the running host. */
    public static synchronized Host start() {
        if (running == null) {
            final Host host = new Host();
            try {
                host.boot();
            } catch (RuntimeException | Error e) {
                LOG.error("Host start failed", e);
                host.stop();
                throw e;
            }
            running = host;
        }
        return running;
    }

    /** The running host, started first when it is not running (for tests). */
    public static Host get() {
        return start();
    }

    public static void main(final String[] args) throws InterruptedException {
        final Host host = start();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.stop();
            stopped.countDown();
        }, "host-shutdown"));
        LOG.info("Host running; stop with Ctrl-C or SIGTERM");
        stopped.await();
    }

    private void boot() {
        final long start = System.currentTimeMillis();
        LOG.info("Database {} as {}", HostSettings.jdbcUrl(), HostSettings.get("db.user", "upraise"));
        migrate();

        final String baseUrl = HostSettings.baseUrl();
        beanFactory.setAutowireCandidateResolver(new QualifierAnnotationAutowireCandidateResolver());
        final Map<String, Object> services = new LinkedHashMap<>();
        services.put("host.activeObjects", activeObjects);
        services.put("host.transactionalExecutorFactory", new HostTransactionalExecutorFactory(dataSource));
        services.put("host.eventPublisher", eventPublisher);
        services.put("host.schedulerService", scheduler);
        services.put("host.cacheManager", new HostCacheManager());
        services.put("host.pluginSettingsFactory", new HostPluginSettingsFactory());
        services.put("host.templateRenderer", new HostTemplateRenderer());
        services.put("host.i18n", new HostI18n());
        services.put("host.applicationProperties", new HostApplicationProperties(baseUrl));
        services.put("host.mailQueue", mailQueue);
        services.put("host.licenseManager", new HostLicenseManager(descriptor.getKey()));
        final HostPluginAccessor pluginAccessor = new HostPluginAccessor(descriptor);
        services.put("host.pluginAccessor", pluginAccessor);
        services.put("host.loginUriProvider", new HostLoginUriProvider(baseUrl));
        services.put("host.webResourceManager", new HostWebResourceManager());
        services.put("host.xsrfTokenGenerator", new HostXsrfTokenGenerator());
        services.put("host.jiraHome", new HostJiraHome(new File(HostSettings.get("home", "target/jira-home"))));
        services.put("host.buildUtilsInfo", new HostBuildUtilsInfo());
        // Every host service is registered as a singleton that any component can be injected with,
        // whereas in Jira a plugin receives only the host services it imports (through
        // component-import or the equivalent annotations).
        for (Map.Entry<String, Object> service : services.entrySet()) {
            beanFactory.registerSingleton(service.getKey(), service.getValue());
        }
        final List<Object> jiraServices = JiraHost.createServices(eventPublisher);
        for (Object service : jiraServices) {
            beanFactory.registerSingleton("jira." + service.getClass().getSimpleName(), service);
        }
        LOG.info("Host services registered: {} of the host, {} Jira-side", services.size(), jiraServices.size());

        ComponentAccessor.setRegistry(type -> beanFactory.getBeanProvider(type).getIfAvailable());
        MailFactory.setServerManager(mailQueue);

        createComponents();
        bindCustomFieldTypes();
        bindCustomFieldSearchers();

        for (String key : componentKeys) {
            final Object component = beanFactory.getBean(key);
            if (component instanceof LifecycleAware) {
                try {
                    ((LifecycleAware) component).onStart();
                } catch (RuntimeException | LinkageError e) {
                    LOG.error("onStart of component " + key + " failed", e);
                }
            }
        }

        final Plugin plugin = pluginAccessor.getPlugin(descriptor.getKey());
        LOG.info("Publishing PluginEnabledEvent for {}", plugin.getKey());
        eventPublisher.publish(new PluginEnabledEvent(plugin));

        startHttp();
        try {
            sftpServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException("SFTP does not start", e);
        }
        LOG.info("SFTP served at 127.0.0.1:{} from {}", sftpServer.getPort(), sftpServer.getFolder());
        LOG.info("Host started in {} ms", System.currentTimeMillis() - start);
    }

    private void migrate() {
        final List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String name : descriptor.getEntities()) {
            try {
                @SuppressWarnings("unchecked")
                final Class<? extends RawEntity<?>> entity =
                        (Class<? extends RawEntity<?>>) Class.forName(name).asSubclass(RawEntity.class);
                entities.add(entity);
            } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
                LOG.error("Entity {} is left out: {}", name, e.toString());
            }
        }
        final long start = System.currentTimeMillis();
        final List<Class<? extends RawEntity<?>>> failed = activeObjects.migrate(entities);
        LOG.info("ActiveObjects: {} of {} entities migrated in {} ms{}", entities.size() - failed.size(),
                descriptor.getEntities().size(), System.currentTimeMillis() - start,
                failed.isEmpty() ? "" : "; failed: " + failed);
    }

    private void createComponents() {
        for (PluginDescriptor.Component component : descriptor.getComponents()) {
            final Class<?> type;
            try {
                type = Class.forName(component.className);
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.error("Component {} is left out: class {} is missing ({})", component.key, component.className,
                        e.toString());
                continue;
            }
            final RootBeanDefinition definition = new RootBeanDefinition(type);
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            if (beanFactory.containsBeanDefinition(component.key)) {
                LOG.warn("Component key {} is declared twice; the later one ({}) wins", component.key,
                        component.className);
            } else {
                componentKeys.add(component.key);
            }
            beanFactory.registerBeanDefinition(component.key, definition);
        }
        final List<String> failed = new ArrayList<>();
        for (String key : componentKeys) {
            try {
                beanFactory.getBean(key);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Component {} is left out: {}", key, rootMessage(e));
                LOG.debug("Component " + key + " failed", e);
                failed.add(key);
            }
        }
        // A component that cannot be created is dropped and the others still start, whereas in
        // Jira a bean that fails in the plugin's Spring context keeps the whole plugin from being
        // enabled.
        for (String key : failed) {
            beanFactory.removeBeanDefinition(key);
        }
        componentKeys.removeAll(failed);
        LOG.info("Components created: {} of {} declared{}", componentKeys.size(), descriptor.getComponents().size(),
                failed.isEmpty() ? "" : "; failed: " + failed);
    }

    /** The beans on the way to the innermost failure, then its message, e.g. "a -> b: No qualifying bean ...". */
    private static String rootMessage(final Throwable e) {
        final StringBuilder path = new StringBuilder();
        Throwable cause = e;
        while (true) {
            if (cause instanceof BeanCreationException && ((BeanCreationException) cause).getBeanName() != null) {
                final String bean = ((BeanCreationException) cause).getBeanName();
                if (path.length() == 0 || !path.toString().endsWith(bean)) {
                    path.append(path.length() == 0 ? "" : " -> ").append(bean);
                }
            }
            if (cause.getCause() == null || cause.getCause() == cause) {
                break;
            }
            cause = cause.getCause();
        }
        final String message = cause instanceof BeanCreationException || cause instanceof NoSuchBeanDefinitionException
                ? cause.getMessage() : cause.toString();
        return path.length() == 0 ? message : path + ": " + message;
    }

    /**
     * Each custom field of the Jira data whose type is one of the plugin's customfield-type modules takes its values
     * from one instance of that type (created from the container), as Jira's fields do.
     */
    private void bindCustomFieldTypes() {
        for (PluginDescriptor.Module module : descriptor.getModules("customfield-type")) {
            final String typeKey = descriptor.getKey() + ":" + module.key;
            final AbstractMultiCFType<?> type;
            try {
                type = (AbstractMultiCFType<?>) create(Class.forName(module.className));
            } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
                LOG.error("Custom field type " + typeKey + " cannot be created", e);
                continue;
            }
            for (CustomField field : getComponent(CustomFieldManager.class).getCustomFieldObjects()) {
                if (field instanceof HostCustomField && typeKey.equals(field.getCustomFieldType().getKey())) {
                    ((HostCustomField) field).setTypeValue(type::getValueFromIssue);
                    LOG.info("Custom field {} takes its values from type {}", field.getId(), typeKey);
                }
            }
        }
    }

    /**
     * Each custom field of the Jira data whose searcher (its searcherKey) is one of the plugin's customfield-searcher
     * modules is searched through an instance of that searcher (created from the container); then every issue is
     * indexed, as Jira's index holds every issue when a plugin starts.
     */
    private void bindCustomFieldSearchers() {
        for (PluginDescriptor.Module module : descriptor.getModules("customfield-searcher")) {
            final String searcherKey = descriptor.getKey() + ":" + module.key;
            for (CustomField field : getComponent(CustomFieldManager.class).getCustomFieldObjects()) {
                if (field instanceof HostCustomField && searcherKey.equals(((HostCustomField) field).getSearcherKey())) {
                    try {
                        ((HostCustomField) field).setSearcher((CustomFieldSearcher) create(Class.forName(module.className)));
                        LOG.info("Custom field {} is searched through searcher {}", field.getId(), searcherKey);
                    } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
                        LOG.error("Custom field searcher " + searcherKey + " cannot be created", e);
                    }
                }
            }
        }
        try {
            getComponent(HostIssueIndex.class).reindexAll();
        } catch (IOException e) {
            throw new UncheckedIOException("The issues cannot be indexed", e);
        }
    }

    /** The one place HTTP is started: host.http.HttpHost(Host).start(), when that class is present. */
    private void startHttp() {
        final Class<?> httpHost;
        try {
            httpHost = Class.forName(HTTP_HOST_CLASS);
        } catch (ClassNotFoundException e) {
            LOG.info("No {}: HTTP is not served", HTTP_HOST_CLASS);
            return;
        }
        try {
            http = httpHost.getConstructor(Host.class).newInstance(this);
            httpHost.getMethod("start").invoke(http);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("HTTP does not start: " + rootMessage(e), e);
        }
    }

    /** Stops HTTP, the scheduler and the components (onStop, destroy), then closes the database. */
    public synchronized void stop() {
        LOG.info("Host stopping");
        if (http != null) {
            try {
                http.getClass().getMethod("stop").invoke(http);
            } catch (ReflectiveOperationException e) {
                LOG.error("Stopping HTTP failed", e);
            }
            http = null;
        }
        try {
            sftpServer.stop();
        } catch (IOException e) {
            LOG.error("Stopping SFTP failed", e);
        }
        scheduler.stop();
        for (String key : componentKeys) {
            final Object component = beanFactory.getSingleton(key);
            if (component instanceof LifecycleAware) {
                try {
                    ((LifecycleAware) component).onStop();
                } catch (RuntimeException e) {
                    LOG.error("onStop of component " + key + " failed", e);
                }
            }
        }
        beanFactory.destroySingletons();
        ComponentAccessor.setRegistry(null);
        MailFactory.setServerManager(null);
        activeObjects.dispose();
        synchronized (Host.class) {
            if (running == this) {
                running = null;
            }
        }
        LOG.info("Host stopped");
    }

    /** The one bean of the type: a component, a host service or a Jira-side service. */
    public <T> T getComponent(final Class<T> type) {
        return beanFactory.getBean(type);
    }

    /**
     * A new instance of a module class (action, REST resource, servlet, condition ...) with its constructor's
     * parameters taken from the container.
     */
    public <T> T create(final Class<T> type) {
        return type.cast(beanFactory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public HostActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public HostMailQueue getMailQueue() {
        return mailQueue;
    }

    public HostSftpServer getSftpServer() {
        return sftpServer;
    }
}
