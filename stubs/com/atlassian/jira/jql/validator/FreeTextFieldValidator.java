// Stand-in for the Jira host: checks a free-text clause (text operators only, a value to look for). Only the members the plugin calls.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.List;

public class FreeTextFieldValidator implements ClauseValidator {

    private final JqlOperandResolver operandResolver;
    private final SupportedOperatorsValidator operatorsValidator =
            new SupportedOperatorsValidator(OperatorClasses.TEXT_OPERATORS);

    /**
     * The index field is ignored in this stub, so the text is not parsed as a search query; Jira's
     * validator uses it to check the query's syntax.
     */
    public FreeTextFieldValidator(final String indexField, final JqlOperandResolver operandResolver) {
        this.operandResolver = operandResolver;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSet messages = operatorsValidator.validate(searcher, terminalClause);
        if (messages.hasAnyErrors()) {
            return messages;
        }
        final MessageSetImpl result = new MessageSetImpl();
        final Operator operator = terminalClause.getOperator();
        if (operator == Operator.LIKE || operator == Operator.NOT_LIKE) {
            final List<QueryLiteral> literals =
                    operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
            if (literals != null) {
                for (QueryLiteral literal : literals) {
                    if (!literal.isEmpty() && literal.asString().trim().isEmpty()) {
                        result.addErrorMessage("The field '" + terminalClause.getName()
                                + "' needs a text to search for.");
                    }
                }
            }
        }
        return result;
    }
}
