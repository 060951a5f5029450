// Stand-in for the Jira host: keys of the host's application properties. Only the members the plugin calls.
package com.atlassian.jira.config.properties;

public interface APKeys {

    /** The host's base URL. */
    String JIRA_BASEURL = "jira.baseurl";

    /** Date-time pattern of a complete date with time. */
    String JIRA_LF_DATE_COMPLETE = "jira.lf.date.complete";

    /** Pattern of a day of the week with time. */
    String JIRA_LF_DATE_DAY = "jira.lf.date.day";

    /** Date pattern of a day, month and year. */
    String JIRA_LF_DATE_DMY = "jira.lf.date.dmy";

    /** Pattern of a time of day. */
    String JIRA_LF_DATE_TIME = "jira.lf.date.time";
}
