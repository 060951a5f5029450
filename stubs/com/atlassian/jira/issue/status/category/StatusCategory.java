// Stand-in for the Jira host: the category (to do, in progress, done) a status belongs to. Only the members the plugin calls.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {

    Long getId();

    String getKey();

    String getTranslatedName();

    /** The name of the category's colour. */
    String getColorName();
}
