// Stand-in for the Jira host: translated texts (SAL's I18nResolver and Jira's I18nHelper); a key with no text comes back as the key with its arguments.
package host;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The plugin ships no i18n bundle, so no key has a text: the result is the key, followed by its arguments in brackets
 * when it has any: {@code upraise.some.key [a, b]}.
 */
public final class HostI18n implements I18nResolver, I18nHelper {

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

    private static String text(final String key, final Object[] arguments) {
        return arguments == null || arguments.length == 0 ? key : key + " " + Arrays.toString(arguments);
    }
}
