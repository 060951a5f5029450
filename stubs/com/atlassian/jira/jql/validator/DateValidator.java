// Stand-in for the Jira host: checks a date clause (date operators, values that read as a date or a period such as -2w 3d). Only the members the plugin calls.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;

import host.jira.HostCustomFieldPlumbing;

import java.util.List;

public class DateValidator implements ClauseValidator {

    private final JqlOperandResolver operandResolver;
    private final SupportedOperatorsValidator operatorsValidator =
            new SupportedOperatorsValidator(OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY);

    /**
     * The time zone manager is ignored in this stub, and dates are read through the host plumbing;
     * Jira's validator builds its date support from that manager.
     */
    public DateValidator(final JqlOperandResolver operandResolver, final TimeZoneManager timeZoneManager) {
        this.operandResolver = operandResolver;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSet messages = operatorsValidator.validate(searcher, terminalClause);
        if (messages.hasAnyErrors()) {
            return messages;
        }
        final MessageSetImpl result = new MessageSetImpl();
        final List<QueryLiteral> literals =
                operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
        if (literals != null) {
            for (QueryLiteral literal : literals) {
                if (literal.getStringValue() != null && !isDate(literal.getStringValue().trim())) {
                    result.addErrorMessage("Date value '" + literal.getStringValue() + "' for field '"
                            + terminalClause.getName() + "' is invalid.");
                }
            }
        }
        return result;
    }

    private static boolean isDate(final String value) {
        return HostCustomFieldPlumbing.readDate(value) != null;
    }
}
