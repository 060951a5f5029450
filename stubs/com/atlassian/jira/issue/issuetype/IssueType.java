// Stand-in for the Jira host: an issue type. Only the members the plugin calls.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.avatar.Avatar;

public interface IssueType {

    String getId();

    String getName();

    String getNameTranslation();

    String getDescTranslation();

    String getIconUrl();

    /** The type's avatar, or null. */
    Avatar getAvatar();

    boolean isSubTask();
}
