/*
 * Converts between the search form's values for an objective-attribute custom field and a JQL
 * clause, in both directions. getClauseFromParams builds the clause from the submitted values, and
 * the choice depends on the attribute configured for the field in SettingsService.
 * getParamsFromSearchRequest goes the other way and returns null unless the query holds exactly
 * one clause for this field with a supported operator and at least one usable value.
 * doRelevantClausesFitFilterForm relies on that null to decide whether the simple search form can
 * show the query. Parameters are never validated.
 */
package com.lantetia.upraise.jira.customfields.searchers.transformer;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.issue.customfields.searchers.transformer.AbstractCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.search.searchers.transformer.SimpleNavigatorCollectorVisitor;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Clause transformer used to move between object param object and clause.
 */
public class ObjectiveAttributeSearchInputTransformer extends AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {
    /**
     * Read in getClauseFromParams under the key "OBJ_ATTR_CONFIG_" plus the field id, to pick how
     * values become a clause.
     */
    private final SettingsService settingsService;
    private final CustomField field;
    private final ClauseNames clauseNames;
    private final JqlOperandResolver jqlOperandResolver;

    public ObjectiveAttributeSearchInputTransformer(final SettingsService settingsService, final CustomField field, final ClauseNames clauseNames, final String urlParameterName, final CustomFieldInputHelper customFieldInputHelper, final JqlOperandResolver jqlOperandResolver) {
        super(field, urlParameterName, customFieldInputHelper);
        this.settingsService = settingsService;
        this.field = field;
        this.clauseNames = clauseNames;
        this.jqlOperandResolver = jqlOperandResolver;
    }

    /**
     * True only when the query can be turned back into form parameters; any case where
     * getParamsFromSearchRequest returns null makes the query unfit for the form.
     */
    public boolean doRelevantClausesFitFilterForm(final ApplicationUser searcher, final Query query, final SearchContext searchContext) {
        return getParamsFromSearchRequest(searcher, query, searchContext) != null;
    }

    /**
     * Operators accepted when reading a query back into the form; a clause with any other
     * operator, such as NOT_IN or IS, yields null params.
     */
    private boolean checkOperand(Operator operator) {
        return operator == Operator.EQUALS || operator == Operator.NOT_EQUALS ||
                operator == Operator.NOT_LIKE || operator == Operator.LIKE ||
                operator == Operator.IN;
    }

    protected Clause getClauseFromParams(final ApplicationUser searcher, final CustomFieldParams params) {
        // Only values stored under the null key are used; with none, the method returns null and
        // no clause is added.
        Collection<String> searchValues = params.getValuesForNullKey();
        if (!searchValues.isEmpty()) {
            // For a field with id customfield_10010 the key is
            // "OBJ_ATTR_CONFIG_customfield_10010"; a missing or blank setting falls back to
            // "name".
            String attributeName = settingsService.get("OBJ_ATTR_CONFIG_" + field.getId());
            attributeName = StringUtils.isNotBlank(attributeName) ? attributeName : "name";
            if ("name".equals(attributeName) || "cycleName".equals(attributeName)) {
                // With values "Q1" and "Q2" this builds (field ~ "Q1" OR field ~ "Q2"); a single
                // value gives one LIKE clause.
                if (searchValues.size() > 1) {
                    final List<Clause> likeClauses = new ArrayList<Clause>();
                    for (String v : searchValues) {
                        likeClauses.add(new TerminalClauseImpl(getClauseName(searcher, clauseNames), Operator.LIKE, v));
                    }
                    return new OrClause(likeClauses);
                }
                return new TerminalClauseImpl(getClauseName(searcher, clauseNames), Operator.LIKE, searchValues.iterator().next());
            } else {
                if (searchValues.size() > 1) {
                    // Several values go into one clause through the string-array constructor, with
                    // no comma splitting.
                    return new TerminalClauseImpl(getClauseName(searcher, clauseNames), searchValues.toArray(new String[searchValues.size()]));
                } else {
                    final String firstValue = searchValues.iterator().next();
                    // A single value containing commas is treated as a list, so "a, b,c" becomes a
                    // clause over "a", "b" and "c".
                    if (firstValue.indexOf(",") != -1) {
                        // The regex removes only the spaces after each comma; trim below removes
                        // those before it, so "a ,b" gives "a" and "b".
                        String[] csv = firstValue.split(",[ ]*");
                        List<String> csVals = new ArrayList<String>();
                        if (csv != null && csv.length > 0) {
                            for (String v: csv) {
                                csVals.add(v.trim());
                            }
                        }
                        return new TerminalClauseImpl(getClauseName(searcher, clauseNames), csVals.toArray(new String [csVals.size()]));
                    } else {
                        return new TerminalClauseImpl(getClauseName(searcher, clauseNames), searchValues.toArray(new String [searchValues.size()]));
                    }
                }
            }
        } else {
            return null;
        }
    }

    protected CustomFieldParams getParamsFromSearchRequest(final ApplicationUser searcher, final Query query, final SearchContext searchContext) {
        if (query != null && query.getWhereClause() != null) {
            // The visitor gathers terminal clauses named by any of this field's JQL names; isValid
            // reports whether the tree is one the simple navigator can represent.
            final SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(clauseNames.getJqlFieldNames());
            query.getWhereClause().accept(visitor);
            // Zero matching clauses, or more than one, makes the query unfit for the form.
            if (visitor.isValid() && visitor.getClauses().size() == 1) {
                final TerminalClause clause = visitor.getClauses().get(0);
                if (checkOperand(clause.getOperator())) {
                    final List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, clause.getOperand(), clause);
                    // An empty literal, as produced by EMPTY, rejects the whole clause, so "field
                    // is EMPTY" is never shown in the form.
                    if (literals != null && !literals.contains(new QueryLiteral())) {
                        // A set drops repeats, so field in (a, a) yields one value.
                        final Set<String> valuesAsStrings = new HashSet<String>();
                        for (final QueryLiteral literal : literals) {
                            // A numeric literal 42 becomes "42"; a literal with neither a long nor
                            // a string value is skipped.
                            if (literal.getLongValue() != null) {
                                valuesAsStrings.add(literal.getLongValue().toString());
                            } else if (literal.getStringValue() != null) {
                                valuesAsStrings.add(literal.getStringValue());
                            }
                        }
                        // If every literal was skipped, null is returned rather than empty params.
                        if (!valuesAsStrings.isEmpty()) {
                            return new CustomFieldParamsImpl(getCustomField(), valuesAsStrings);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void validateParams(final ApplicationUser searcher, final SearchContext searchContext, final FieldValuesHolder fieldValuesHolder, final I18nHelper i18n, final ErrorCollection errorCollection) {
        // No validation required
    }
}
