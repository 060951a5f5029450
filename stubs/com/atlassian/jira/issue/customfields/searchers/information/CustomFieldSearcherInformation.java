// Stand-in for the Jira host: identity and indexers of a custom field searcher. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {

    private final String id;
    private final String nameKey;
    private final List<? extends AbstractCustomFieldIndexer> indexers;
    private final AtomicReference<CustomField> fieldReference;

    /**
     * @param id the searcher's id (the custom field's id)
     * @param nameKey the i18n key of the searcher's name
     * @param indexers the indexers that put the field into the search index
     * @param fieldReference the custom field searched
     */
    public CustomFieldSearcherInformation(String id, String nameKey,
            List<? extends AbstractCustomFieldIndexer> indexers, AtomicReference<CustomField> fieldReference) {
        this.id = id;
        this.nameKey = nameKey;
        this.indexers = indexers;
        this.fieldReference = fieldReference;
    }

    @Override
    public String getId() {
        return id;
    }
}
