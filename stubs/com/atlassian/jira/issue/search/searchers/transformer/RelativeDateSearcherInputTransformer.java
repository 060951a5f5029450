// Stand-in for the Jira host: search input transformer of date fields (absolute and relative dates). Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;

public class RelativeDateSearcherInputTransformer implements SearchInputTransformer {

    private final DateSearcherConfig config;
    private final JqlOperandResolver operandResolver;
    private final JqlLocalDateSupport jqlLocalDateSupport;
    private final CustomFieldInputHelper customFieldInputHelper;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    public RelativeDateSearcherInputTransformer(DateSearcherConfig config, JqlOperandResolver operandResolver,
            JqlLocalDateSupport jqlLocalDateSupport, CustomFieldInputHelper customFieldInputHelper,
            DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.config = config;
        this.operandResolver = operandResolver;
        this.jqlLocalDateSupport = jqlLocalDateSupport;
        this.customFieldInputHelper = customFieldInputHelper;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    }
}
