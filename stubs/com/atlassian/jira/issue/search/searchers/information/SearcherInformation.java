// Stand-in for the Jira host: identity of an issue searcher for fields of type T and the indexers that fill the index it searches. Only the members the plugin and the host call.
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {

    String getId();

    /** The indexers that put the field's values into each issue's index document. */
    List<? extends AbstractCustomFieldIndexer> getRelatedIndexers();
}
