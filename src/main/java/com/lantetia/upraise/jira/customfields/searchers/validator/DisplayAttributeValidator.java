/*
 * Validates a JQL clause against a set of display options in two stages. The operator must first
 * be among the equality operators that include EMPTY. Only when that check adds no messages are
 * the clause's values resolved, and each non-empty literal is looked up by its string value in the
 * Options. Each unmatched literal adds an error that names the function it came from or the
 * literal itself.
 */
package com.lantetia.upraise.jira.customfields.searchers.validator;

import com.lantetia.upraise.jira.customfields.config.Options;
import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.ArrayList;
import java.util.List;

public class DisplayAttributeValidator<T> implements ClauseValidator {
    /**
     * Built once, while the validator is constructed, through the package-visible factory method
     * further down.
     */
    private final SupportedOperatorsValidator supportedOperatorsValidator = getSupportedOperatorsValidator();
    private final JqlOperandResolver jqlOperandResolver;
    private final I18nHelper i18nHelper;
    private final Options<T> options;

    public DisplayAttributeValidator(final JqlOperandResolver jqlOperandResolver, final I18nHelper i18nHelper, final Options<T> options) {
        this.jqlOperandResolver = jqlOperandResolver;
        this.i18nHelper = i18nHelper;
        this.options = options;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        // Operator errors are returned on their own, and the values are not resolved in that case.
        final MessageSet messageSet = supportedOperatorsValidator.validate(searcher, terminalClause);
        if (!messageSet.hasAnyMessages()) {
            return validateValues(searcher, terminalClause);
        }
        return messageSet;
    }

    private MessageSet validateValues(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSetImpl messages = new MessageSetImpl();
        final Operand operand = terminalClause.getOperand();
        final List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, operand, terminalClause);
        // A null or empty literal list yields an empty message set, so the clause passes.
        if (literals != null && !literals.isEmpty()) {
            for (QueryLiteral literal : literals) {
                // Empty literals, which come from EMPTY, are skipped because the operator check
                // already accepted them.
                if (!literal.isEmpty()) {
                    final List<StringOption<T>> options = getOptionsFromLiteral(searcher, literal);
                    if (options.isEmpty()) {
                        // No option matches this literal; report it against the function or the value
                        if (jqlOperandResolver.isFunctionOperand(literal.getSourceOperand())) {
                            messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.select.option.does.not.exist.function",
                                    literal.getSourceOperand().getName(), terminalClause.getName()));
                        } else {
                            messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.select.option.does.not.exist",
                                    literal.asString(), terminalClause.getName()));
                        }
                    }
                }
            }
            return messages;
        } else {
            return messages;
        }
    }

    SupportedOperatorsValidator getSupportedOperatorsValidator() {
        return new SupportedOperatorsValidator(OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY);
    }

    /**
     * Returns zero or one option. Only the string value is looked up, so a literal holding just a
     * number, such as 123, finds nothing and is reported as not existing.
     */
    private List<StringOption<T>> getOptionsFromLiteral(final ApplicationUser searcher, final QueryLiteral literal) {
        List<StringOption<T>> validOptions = new ArrayList<StringOption<T>>();
        StringOption<T> opt;
        if (literal.getStringValue() != null) {
            // A null result is treated as no match for this exact string.
            opt = options.get(literal.getStringValue());
            if (opt != null) {
                validOptions.add(opt);
            }
        }
        return validOptions;
    }
}
