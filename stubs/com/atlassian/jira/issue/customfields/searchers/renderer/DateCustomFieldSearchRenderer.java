// Stand-in for the Jira host: renders the search input of a date custom field; the host shows no issue navigator, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;

public class DateCustomFieldSearchRenderer extends CustomFieldRenderer {

    public DateCustomFieldSearchRenderer(boolean dateTime, CustomField field,
            SimpleFieldSearchConstants searchConstants, DateSearcherConfig dateSearcherConfig,
            VelocityRequestContextFactory velocityRequestContextFactory, ApplicationProperties applicationProperties,
            VelocityTemplatingEngine templatingEngine, CalendarLanguageUtil calendarLanguageUtil,
            FieldVisibilityManager fieldVisibilityManager) {
        super(field, fieldVisibilityManager);
    }
}
