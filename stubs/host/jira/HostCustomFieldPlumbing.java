// Stand-in for the Jira host: the custom-field and search components the plugin only passes on, the number converter, the JQL date reader and the issue indexer (over the host's issue index). Only the members the plugin and the host call.
package host.jira;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.lucenelegacy.NumericUtils;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostCustomFieldPlumbing implements ManagedConfigurationItemService, CustomFieldValuePersister,
        GenericConfigManager, FieldVisibilityManager, CustomFieldInputHelper, JqlDateSupport, JqlLocalDateSupport,
        CalendarLanguageUtil, DateTimeFormatterFactory, DoubleConverter, IssueIndexingService {

    /** A period from now, e.g. -2w 3d: weeks, days, hours and minutes. */
    private static final Pattern PERIOD = Pattern.compile("([+-]?)\\s*((\\d+\\s*[wdhm]\\s*)+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PERIOD_PART = Pattern.compile("(\\d+)\\s*([wdhm])", Pattern.CASE_INSENSITIVE);

    private final HostIssueIndex index;

    HostCustomFieldPlumbing(HostIssueIndex index) {
        this.index = index;
    }

    /**
     * Sixteen hex digits that sort as the numbers do (the prefix coding of the index); null for null.
     */
    @Override
    public String getStringForLucene(Double value) {
        return value == null ? null : NumericUtils.doubleToPrefixCoded(value);
    }

    @Override
    public Date convertToDate(String value) {
        return readDate(value);
    }

    /**
     * The date of a JQL date value: yyyy-MM-dd or yyyy/MM/dd, with HH:mm or without (the start of the day), in the
     * host's time zone, or a period from now such as -2w 3d; null if the value is none of these.
     */
    public static Date readDate(String value) {
        final String text = value == null ? "" : value.trim();
        final Matcher period = PERIOD.matcher(text);
        if (period.matches()) {
            long minutes = 0;
            final Matcher part = PERIOD_PART.matcher(period.group(2));
            while (part.find()) {
                minutes += Long.parseLong(part.group(1)) * minutesOf(Character.toLowerCase(part.group(2).charAt(0)));
            }
            return new Date(System.currentTimeMillis() + ("-".equals(period.group(1)) ? -minutes : minutes) * 60000L);
        }
        final String dashed = text.replace('/', '-');
        try {
            return Date.from(LocalDateTime.parse(dashed, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    .atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            // a date without a time, or no date
        }
        try {
            return Date.from(LocalDate.parse(dashed).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static long minutesOf(char unit) {
        return unit == 'w' ? 7 * 24 * 60 : unit == 'd' ? 24 * 60 : unit == 'h' ? 60 : 1;
    }

    /** Indexes the issues again, as they are stored now, in the host's issue index. */
    @Override
    public long reIndexIssueObjects(Collection<? extends Issue> issues) throws IndexException {
        final long start = System.currentTimeMillis();
        try {
            index.reindex(issues);
        } catch (IOException e) {
            throw new IndexException(e);
        }
        return System.currentTimeMillis() - start;
    }
}
