// Stand-in for the Jira host: a searcher that makes a custom field searchable. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;

/**
 * {@link #init(CustomField)} is called once for the field before the searcher's parts are asked for.
 */
public interface CustomFieldSearcher {

    void init(CustomField field);

    SearcherInformation<CustomField> getSearchInformation();

    SearchInputTransformer getSearchInputTransformer();

    SearchRenderer getSearchRenderer();

    CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();

    /** How the field's values sort, or null when they are not sortable. */
    LuceneFieldSorter getSorter(CustomField customField);
}
