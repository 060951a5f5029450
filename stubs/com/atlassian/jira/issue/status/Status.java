// Stand-in for the Jira host: an issue status. Only the members the plugin calls.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {

    String getId();

    String getName();

    String getNameTranslation();

    String getDescTranslation();

    String getIconUrl();

    StatusCategory getStatusCategory();
}
