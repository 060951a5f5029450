// Stand-in for the Jira host: names the companion index field that supports phrase queries on a text field. Only the members the plugin calls.
package com.atlassian.jira.issue.index.indexers.phrase;

public final class PhraseQuerySupportField {

    private static final String SUFFIX = "_phrase";

    private PhraseQuerySupportField() {
    }

    /** The name of the phrase-query field that accompanies the given index field. */
    public static String forIndexField(String indexField) {
        return indexField + SUFFIX;
    }
}
