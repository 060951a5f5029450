// Stand-in for the Jira host: query factory matching a custom field's indexed value; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.IndexValueConverter;

public class ActualValueCustomFieldClauseQueryFactory implements ClauseQueryFactory {

    public ActualValueCustomFieldClauseQueryFactory(final String documentConstant, final JqlOperandResolver operandResolver,
            final IndexValueConverter indexValueConverter, final boolean supportsRelational) {
    }
}
