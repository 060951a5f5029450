// Stand-in for the Jira host: turns a JQL clause's operand into literal values (EMPTY, values, currentUser()). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostJqlOperandResolver implements JqlOperandResolver {

    /** The functions the host knows. */
    static final String CURRENT_USER = "currentUser";

    HostJqlOperandResolver() {
    }

    /**
     * The operand's values; currentUser() gives the searcher's key (nothing for no searcher); null for an operand the
     * host cannot resolve.
     */
    @Override
    public List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause) {
        if (operand instanceof EmptyOperand) {
            return Collections.singletonList(new QueryLiteral());
        }
        if (operand instanceof SingleValueOperand) {
            final SingleValueOperand single = (SingleValueOperand) operand;
            return Collections.singletonList(single.getLongValue() != null ? new QueryLiteral(operand, single.getLongValue())
                    : new QueryLiteral(operand, single.getStringValue()));
        }
        if (operand instanceof MultiValueOperand) {
            final List<QueryLiteral> literals = new ArrayList<>();
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                final List<QueryLiteral> resolved = getValues(searcher, value, terminalClause);
                if (resolved == null) {
                    return null;
                }
                literals.addAll(resolved);
            }
            return literals;
        }
        if (operand instanceof FunctionOperand && CURRENT_USER.equalsIgnoreCase(operand.getName())) {
            return searcher == null ? Collections.<QueryLiteral>emptyList()
                    : Collections.singletonList(new QueryLiteral(operand, searcher.getKey()));
        }
        return null;
    }

    @Override
    public boolean isFunctionOperand(Operand operand) {
        return operand instanceof FunctionOperand;
    }
}
