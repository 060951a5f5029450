// Stand-in for the Jira host: a link from one issue to another. Only the members the plugin calls.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public interface IssueLink {

    Issue getSourceObject();

    Issue getDestinationObject();

    IssueLinkType getIssueLinkType();
}
