// Stand-in for the Jira host: reports a clause whose operator is not in the supported set. Only the members the plugin calls.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class SupportedOperatorsValidator implements ClauseValidator {

    private final Set<Operator> supportedOperators;

    public SupportedOperatorsValidator(final Collection<Operator> supportedOperators) {
        this.supportedOperators = supportedOperators.isEmpty()
                ? EnumSet.noneOf(Operator.class) : EnumSet.copyOf(supportedOperators);
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSetImpl messages = new MessageSetImpl();
        final Operator operator = terminalClause.getOperator();
        if (!supportedOperators.contains(operator)) {
            // The message is fixed English in this stub; Jira's validator takes it from the
            // searcher's translated texts.
            messages.addErrorMessage("The operator '" + (operator == null ? null : operator.getDisplayString())
                    + "' is not supported by the '" + terminalClause.getName() + "' field.");
        }
        return messages;
    }
}
