// Stand-in for the Jira host: the template renderer, Velocity 1.7 over the classpath; also stands for Jira's Velocity engine components, which the plugin only passes on.
package host;

import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a template named by its classpath path ("/templates/upraise/x.vm" or "templates/upraise/x.vm") with the
 * caller's context, UTF-8. Velocity's own warnings and errors go to slf4j.
 */
public final class HostTemplateRenderer implements TemplateRenderer, VelocityTemplatingEngine,
        VelocityRequestContextFactory {

    private final VelocityEngine engine = new VelocityEngine();

    public HostTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
        engine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("class.resource.loader.cache", "true");
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        // An empty macro library means no global macro file is loaded, so templates get only the
        // macros they define themselves; Velocity 1.7 by default looks for VM_global_library.vm.
        engine.setProperty(RuntimeConstants.VM_LIBRARY, "");
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM, new Slf4jLogChute());
        try {
            engine.init();
        } catch (Exception e) {
            throw new IllegalStateException("Velocity does not start: " + e.getMessage(), e);
        }
    }

    @Override
    public void render(final String templateName, final Map<String, Object> context, final Writer writer)
            throws RenderingException, IOException {
        final String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        final Template template;
        try {
            template = engine.getTemplate(name, "UTF-8");
        } catch (Exception e) {
            throw new RenderingException("Template " + templateName + " cannot be loaded: " + e.getMessage(), e);
        }
        try {
            template.merge(new VelocityContext(context == null ? new HashMap<>() : new HashMap<>(context)), writer);
        } catch (RuntimeException e) {
            throw new RenderingException("Template " + templateName + " fails: " + e.getMessage(), e);
        }
        writer.flush();
    }

    /** Velocity's log, forwarded to slf4j (warnings and errors; the rest at debug). */
    private static final class Slf4jLogChute implements LogChute {
        private static final Logger VELOCITY = LoggerFactory.getLogger("org.apache.velocity");

        @Override
        public void init(final RuntimeServices services) {
        }

        @Override
        public void log(final int level, final String message) {
            log(level, message, null);
        }

        @Override
        public void log(final int level, final String message, final Throwable t) {
            if (level >= ERROR_ID) {
                VELOCITY.error(message, t);
            } else if (level == WARN_ID) {
                VELOCITY.warn(message, t);
            } else {
                VELOCITY.debug(message, t);
            }
        }

        @Override
        public boolean isLevelEnabled(final int level) {
            return level >= WARN_ID || VELOCITY.isDebugEnabled();
        }
    }
}
