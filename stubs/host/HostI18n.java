// Stand-in for the Jira host: translated texts (SAL's I18nResolver and Jira's I18nHelper); a key with no text comes back as the key with its arguments.
package host;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Texts come from the i18n bundles the plugin ships (the descriptor's {@code <resource type="i18n" location="x.y">},
 * read from x/y.properties), formatted with MessageFormat. Where no bundle has the key, the result is the key, followed
 * by its arguments in brackets when it has any: {@code upraise.some.key [a, b]}.
 */
public final class HostI18n implements I18nResolver, I18nHelper {

    private final Properties texts = new Properties();

    /** No bundle: every key comes back as itself. */
    public HostI18n() {
        this(java.util.Collections.<String>emptyList());
    }

    /** @param bundleLocations bundle locations as the descriptor gives them, e.g. "upraise" or "i18n.upraise" */
    public HostI18n(final List<String> bundleLocations) {
        for (String location : bundleLocations) {
            final String path = "/" + location.replace('.', '/') + ".properties";
            try (InputStream in = HostI18n.class.getResourceAsStream(path)) {
                if (in != null) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
    }

    @Override
    public String getText(final String key) {
        return text(key, new Object[0]);
    }

    @Override
    public String getText(final String key, final Serializable... arguments) {
        return text(key, arguments);
    }

    @Override
    public String getText(final String key, final Object... parameters) {
        return text(key, parameters);
    }

    private String text(final String key, final Object[] arguments) {
        final Object[] args = arguments == null ? new Object[0] : arguments;
        final String text = key == null ? null : texts.getProperty(key);
        if (text == null) {
            return args.length == 0 ? key : key + " " + Arrays.toString(args);
        }
        return args.length == 0 ? text : new MessageFormat(text).format(args);
    }
}
