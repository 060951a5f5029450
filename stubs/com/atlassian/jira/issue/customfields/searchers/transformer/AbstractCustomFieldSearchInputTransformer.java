// Stand-in for the Jira host: base class of the search input transformers of custom fields. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public abstract class AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {

    private final CustomField customField;

    /**
     * @param customField the field transformed
     */
    public AbstractCustomFieldSearchInputTransformer(CustomField customField, String urlParameterName,
            CustomFieldInputHelper customFieldInputHelper) {
        this.customField = customField;
    }

    protected CustomField getCustomField() {
        return customField;
    }

    /**
     * The JQL name a clause on the field is written with: the field's primary clause name.
     */
    protected String getClauseName(ApplicationUser searcher, ClauseNames clauseNames) {
        return clauseNames.getPrimaryName();
    }

    /** Checks the search input values entered for the field, adding an error for each bad one. */
    public abstract void validateParams(ApplicationUser searcher, SearchContext searchContext,
            FieldValuesHolder fieldValuesHolder, I18nHelper i18nHelper, ErrorCollection errors);
}
