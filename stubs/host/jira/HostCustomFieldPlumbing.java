// Stand-in for the Jira host: the custom-field and search components the plugin only passes on, the number converter and the (no-op) issue indexer. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;

public class HostCustomFieldPlumbing implements ManagedConfigurationItemService, CustomFieldValuePersister,
        GenericConfigManager, FieldVisibilityManager, CustomFieldInputHelper, JqlDateSupport, JqlLocalDateSupport,
        CalendarLanguageUtil, DateTimeFormatterFactory, DoubleConverter, IssueIndexingService {

    private static final Logger log = LoggerFactory.getLogger(HostCustomFieldPlumbing.class);

    HostCustomFieldPlumbing() {
    }

    /**
     * Sixteen hex digits that sort as the numbers do; null for null.
     */
    @Override
    public String getStringForLucene(Double value) {
        if (value == null) {
            return null;
        }
        long bits = Double.doubleToLongBits(value);
        // negative numbers: invert all bits; positive ones: set the sign bit, so the unsigned order is the numeric one
        bits = bits < 0 ? ~bits : bits | Long.MIN_VALUE;
        return String.format("%016x", bits);
    }

    /** The host keeps no search index, so there is nothing to do. */
    @Override
    public long reIndexIssueObjects(Collection<? extends Issue> issues) {
        log.debug("Re-index of {} issues asked for; the host keeps no index", issues.size());
        return 0L;
    }
}
