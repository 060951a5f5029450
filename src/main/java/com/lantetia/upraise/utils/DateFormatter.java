/*
 * Static helpers turn dates into display strings and parse strings back into dates. Display
 * methods take a Date, Calendar or Timestamp, return an empty string for null, and feed epoch
 * milliseconds into one of two private printers. format renders in the logged-in user's JIRA zone,
 * found by getTimeZone, while formatWithoutTz leaves the zone to Joda's default. The formatDate,
 * formatDateTime, formatDay and formatTime families read their Joda pattern from JIRA application
 * properties on every call. The relative helpers take PrettyTime output and rewrite some phrases
 * with I18n text.
 */
package com.lantetia.upraise.utils;

import com.lantetia.upraise.services.StaticAccessor;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.ocpsoft.pretty.time.PrettyTime;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatter
{
    /**
     * Zone ID that getTimeZone returns when neither a user nor a default TimeZoneInfo is
     * available.
     */
    public static final String	DEFAULT_TIME_ZONE	= "UTC";

    public static final String DEFAULT_COMPLETE_DATE_FORMAT = "dd/MMM/yyyy";
    public static final String COMPLETE_DATE_FORMAT = "dd/MMM/yy h:mm a";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Default pattern for the one-argument parse.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String LF_DATE_TIME_FORMAT = "yyyy-MM-dd h:mm a";
    public static final String DATE_FORMAT_MONTH_YEAR = "MMM-yyyy";

    public static final String READABLE_DATE_FORMAT = "d MMM yyyy";
    public static final String EXCEL_DATE_FORMAT = "dd/MMM/yyyy";

    /**
     * Asks the time-zone service for the logged-in user's zone, then for the default zone, then
     * falls back to UTC. If anything in that chain throws, the catch retries only the user lookup
     * with whatever user was fetched, which is still null when getLoggedInUser itself threw; an
     * exception inside the catch reaches the caller.
     */
    public static String getTimeZone()
    {
        String tz = DEFAULT_TIME_ZONE;

        ApplicationUser user = null;
        try
        {
            user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
            TimeZoneInfo tzInfo = StaticAccessor.getTzService().getUserTimeZoneInfo(jiraContext);
            if (tzInfo == null)
            {
                tzInfo = StaticAccessor.getTzService().getDefaultTimeZoneInfo(jiraContext);
            }

            tz = (tzInfo != null) ? tzInfo.getTimeZoneId() : DEFAULT_TIME_ZONE;
        }
        catch (Throwable t)
        {
            TimeZoneInfo tzInfo = StaticAccessor.getTzService().getUserTimeZoneInfo(new JiraServiceContextImpl(user));
            tz = (tzInfo != null) ? tzInfo.getTimeZoneId() : DEFAULT_TIME_ZONE;
        }
        return tz;
    }

    /**
     * Each overload reduces its input to epoch milliseconds and formats it in the user's zone;
     * null input gives an empty string, so callers never receive null.
     */
    public static String format(java.sql.Timestamp date, String format)
    {
        if (date == null)
        {
            return "";
        }

        return format(date.getTime(),format);
    }

    public static String format(java.util.Calendar date, String format)
    {
        if (date == null)
        {
            return "";
        }

        return format(date.getTimeInMillis(),format);
    }

    public static String format(java.util.Date date, String format)
    {
        if (date == null)
        {
            return "";
        }

        return format(date.getTime(),format);
    }

    /**
     * Like the format overloads, except the printed fields come from Joda's default zone, not the
     * user's JIRA zone.
     */
    public static String formatWithoutTz(java.sql.Timestamp date, String format)
    {
        if (date == null)
        {
            return "";
        }

        return formatWithoutTz(date.getTime(),format);
    }

    public static String formatWithoutTz(java.util.Calendar date, String format)
    {
        if (date == null)
        {
            return "";
        }

        return formatWithoutTz(date.getTimeInMillis(),format);
    }

    public static String formatWithoutTz(java.util.Date date, String format)
    {
        if (date == null)
        {
            return "";
        }

        return formatWithoutTz(date.getTime(),format);
    }

    /**
     * The JIRA day-month-year pattern is read on each call; if it is null, the private format uses
     * DEFAULT_COMPLETE_DATE_FORMAT.
     */
    public static String formatDate(java.util.Date date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);

        return format(date.getTime(),format);
    }

    public static String formatDate(java.util.Calendar date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);
        return format(date.getTimeInMillis(),format);
    }

    public static String formatDate(java.sql.Timestamp date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);
        return format(date.getTime(),format);
    }

    /**
     * Uses the JIRA complete date-time pattern, printed in the user's zone.
     */
    public static String formatDateTime(java.util.Date date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE);

        return format(date.getTime(),format);
    }

    public static String formatDateTime(java.util.Calendar date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE);
        return format(date.getTimeInMillis(),format);
    }

    public static String formatDateTime(java.sql.Timestamp date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE);
        return format(date.getTime(),format);
    }

    /**
     * Uses the JIRA day pattern property in the same way.
     */
    public static String formatDay(java.util.Date date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DAY);

        return format(date.getTime(),format);
    }

    public static String formatDay(java.util.Calendar date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DAY);
        return format(date.getTimeInMillis(),format);
    }

    public static String formatDay(java.sql.Timestamp date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DAY);
        return format(date.getTime(),format);
    }

    public static String formatTime(java.util.Date date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_TIME);

        return format(date.getTime(),format);
    }

    public static String formatTime(java.util.Calendar date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_TIME);
        return format(date.getTimeInMillis(),format);
    }

    public static String formatTime(java.sql.Timestamp date)
    {
        if (date == null)
        {
            return "";
        }

        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_TIME);
        return format(date.getTime(),format);
    }

    /**
     * Builds a Joda formatter per call and binds it to the user's zone and the US locale, so month
     * and AM/PM text print in English. Example: 0 ms with the default pattern in zone UTC prints
     * 01/Jan/1970.
     */
    private static String format(long time, String format)
    {
        if (null == format)
        {
            format = DEFAULT_COMPLETE_DATE_FORMAT;
        }

        // getTimeZone runs on every call; DateTimeZone.forID throws IllegalArgumentException for
        // an ID it does not know.
        DateTimeZone userTz = DateTimeZone.forID(getTimeZone());
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
        DateTimeFormatter tzformatter = formatter.withZone(userTz).withLocale(Locale.US);
        return tzformatter.print(time);
    }

    /**
     * Same as format, except no zone is set, so Joda prints in its default zone.
     */
    private static String formatWithoutTz(long time, String format)
    {
        if (null == format)
        {
            format = DEFAULT_COMPLETE_DATE_FORMAT;
        }

        DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
        DateTimeFormatter tzformatter = formatter.withLocale(Locale.US);
        return tzformatter.print(time);
    }

    public static Date parse(String dateStr)
    {
        return parse(dateStr,DATE_FORMAT);
    }

    /**
     * Parses in the JVM default time zone.
     */
    public static Date parse(String dateStr, String pattern) {
        return parse(dateStr, pattern, TimeZone.getDefault());
    }
    
    /**
     * Returns null for null, empty or whitespace-only input; otherwise it trims the text and
     * parses it with Joda, which throws IllegalArgumentException if the text does not fully match.
     * Example: a yyyy-MM-dd string gives midnight of that day in tz.
     */
    public static Date parse(String dateStr, String pattern, TimeZone tz)
    {
        if (StringUtils.isBlank(dateStr))
        {
            return null;
        }

        DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(Locale.US).withZone(DateTimeZone.forTimeZone(tz));
        DateTime date = formatter.parseDateTime(dateStr.trim());
        return date != null ? date.toDate() : null;

    }

/**
 * diff is now minus the date in milliseconds: positive for past dates, negative for future ones.
 * PrettyTime then formats the instant now minus diff, which is the date itself.
 */
public static String getRelativeFormattedDate(java.util.Date date)
    {

        if (date == null)
        {
            return "";
        }

        PrettyTime p = new PrettyTime();
            Calendar cal = Calendar.getInstance();
            Calendar calCurrent  = Calendar.getInstance();
            cal.setTime(date);
            Date dt = new java.util.Date(); // Current Date
            java.sql.Timestamp timestamp = new java.sql.Timestamp(dt.getTime());
            calCurrent.setTime(timestamp);

        long diff = calCurrent.getTimeInMillis() - cal.getTimeInMillis();
 				String returnString = p.format(new Date(System.currentTimeMillis()-diff));
        I18nResolver i18n = StaticAccessor.getI18n();
					// The sub-minute phrase becomes the localized just-now text and is then
					// narrowed to whole minutes: a diff of 150000 ms gives 2 and "2 minutes ago",
					// while under 60000 ms keeps the just-now text. The minute strings are English
					// literals, not I18n keys.
					if (returnString.equals("moments ago")){
							returnString = i18n.getText("upraise.date.formatter.just.now.text");
							int minutesDiff = (int) (diff / (60 * 1000));

							if(minutesDiff==1)
							returnString = Integer.toString(minutesDiff) + " minute ago";
								if(minutesDiff>1){
                                        returnString = Integer.toString(minutesDiff) + " minutes ago";
							}
					}

					// The exact one-day and seven-day PrettyTime phrases become localized
					// yesterday and one-week-ago text.
					if (returnString.equals("1 day ago")){
							returnString = i18n.getText("upraise.date.formatter.yesterday.text");
					}

					if (returnString.equals("7 days ago")){
							returnString = i18n.getText("upraise.date.formatter.1.week.ago.text");
					}

                                        // 7 * 24 * 3600 * 1000 is 604800000 and fits in an int.
                                        // Anything more than a week old replaces the phrase built
                                        // so far with formatDate's absolute date in the user's
                                        // zone.
                                        if (diff > ( 7 * 24 * 3600 * 1000))
                                        {
                                            returnString = formatDate(cal);
                                        }

					// From Now logic
					if (returnString.endsWith("from now")){

							// "3 days from now" becomes "In 3 days"; the new text is then checked
							// against "In 1 day" and "In 7 days" for localized wording.
							String returnStringNew =returnString.substring(0, returnString.indexOf("from now")).trim();
							returnString = "In "+ returnStringNew;

						if (returnString.equals("In 1 day")){
								returnString = i18n.getText("upraise.date.formatter.tomorrow.text");
						}

						if (returnString.equals("In 7 days")){
								returnString = i18n.getText("upraise.date.formatter.in.1.week.text");
						}

                                                // Dates more than a week ahead (diff below
                                                // -604800000) fall back to the absolute date. The
                                                // check comes last, so it overrides the localized
                                                // week text.
                                                if (diff < (-7 * 24 * 3600 * 1000))
                                                {
                                                        returnString = formatDate(cal);
                                                }
					}

			return returnString;
    }

    /**
     * Uses the same just-now and minute handling as getRelativeFormattedDate, but has no day, week
     * or from-now rewrites and no absolute-date fallback, so distant dates keep PrettyTime's
     * wording.
     */
    public static String getPrettyTimeFormattedDate(java.util.Date date)
    {

        if (date == null)
        {
            return "";
        }

        PrettyTime p = new PrettyTime();
            Calendar cal = Calendar.getInstance();
            Calendar calCurrent  = Calendar.getInstance();
            cal.setTime(date);
            Date dt = new java.util.Date(); // Current Date
            java.sql.Timestamp timestamp = new java.sql.Timestamp(dt.getTime());
            calCurrent.setTime(timestamp);

        long diff = calCurrent.getTimeInMillis() - cal.getTimeInMillis();
 				String returnString = p.format(new Date(System.currentTimeMillis()-diff));
					if (returnString.equals("moments ago")){
                        // The resolver is fetched only when the just-now branch needs it.
                        I18nResolver i18n = StaticAccessor.getI18n();
							returnString = i18n.getText("upraise.date.formatter.just.now.text");
							int minutesDiff = (int) (diff / (60 * 1000));

							if(minutesDiff==1)
							returnString = Integer.toString(minutesDiff) + " minute ago";
								if(minutesDiff>1){
									returnString = Integer.toString(minutesDiff) + " minutes ago";
							}
					}

			return returnString;
    }
}
