package com.lantetia.upraise.jira.customfields.searchers.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;

import java.util.List;

/**
 * Clause validator for the numeric attributes of the objective attribute field (id, cycle id, progress):
 * the operator must be an equality or relational one and every value must be a number.
 */
public class NumberCustomFieldValidator implements ClauseValidator {
    private final SupportedOperatorsValidator supportedOperatorsValidator =
            new SupportedOperatorsValidator(OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY);
    private final JqlOperandResolver jqlOperandResolver;
    private final I18nHelper i18nHelper;

    /**
     * @param jqlOperandResolver resolves the clause's operand to its values
     * @param indexValueConverter not needed here: the values are checked as numbers directly
     * @param i18nHelper texts of the error messages
     */
    public NumberCustomFieldValidator(final JqlOperandResolver jqlOperandResolver, final NumberIndexValueConverter indexValueConverter, final I18nHelper i18nHelper) {
        this.jqlOperandResolver = jqlOperandResolver;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSet messageSet = supportedOperatorsValidator.validate(searcher, terminalClause);
        if (!messageSet.hasAnyMessages()) {
            return validateValues(searcher, terminalClause);
        }
        return messageSet;
    }

    private MessageSet validateValues(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSetImpl messages = new MessageSetImpl();
        final List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
        if (literals != null) {
            for (QueryLiteral literal : literals) {
                // EMPTY needs no number; any other value must be one
                if (!literal.isEmpty() && !isNumber(literal)) {
                    if (jqlOperandResolver.isFunctionOperand(literal.getSourceOperand())) {
                        messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.invalid.number.value.function",
                                literal.getSourceOperand().getName(), terminalClause.getName()));
                    } else {
                        messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.invalid.number.value",
                                terminalClause.getName(), literal.asString()));
                    }
                }
            }
        }
        return messages;
    }

    private boolean isNumber(final QueryLiteral literal) {
        if (literal.getLongValue() != null) {
            return true;
        }
        try {
            Double.parseDouble(literal.getStringValue().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
