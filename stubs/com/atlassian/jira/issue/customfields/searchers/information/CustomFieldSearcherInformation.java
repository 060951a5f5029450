// Stand-in for the Jira host: identity of a custom field searcher and its indexers (the host does not keep the name key). Only the members the plugin and the host call.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {

    private final String id;
    private final List<? extends AbstractCustomFieldIndexer> indexers;

    /**
     * @param id the searcher's id (the custom field's id)
     */
    public CustomFieldSearcherInformation(String id, String nameKey,
            List<? extends AbstractCustomFieldIndexer> indexers, AtomicReference<CustomField> fieldReference) {
        this.id = id;
        this.indexers = indexers;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<? extends AbstractCustomFieldIndexer> getRelatedIndexers() {
        return indexers;
    }
}
