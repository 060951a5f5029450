// Stand-in for the Jira host: query factory matching a custom field's indexed value. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.IndexValueConverter;

public class ActualValueCustomFieldClauseQueryFactory implements ClauseQueryFactory {

    private final String documentConstant;
    private final JqlOperandResolver operandResolver;
    private final IndexValueConverter indexValueConverter;
    private final boolean supportsRelational;

    public ActualValueCustomFieldClauseQueryFactory(final String documentConstant, final JqlOperandResolver operandResolver,
            final IndexValueConverter indexValueConverter, final boolean supportsRelational) {
        this.documentConstant = documentConstant;
        this.operandResolver = operandResolver;
        this.indexValueConverter = indexValueConverter;
        this.supportsRelational = supportsRelational;
    }
}
