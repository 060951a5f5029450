// Stand-in for the Jira host: looks issue links up. Only the members the plugin calls.
package com.atlassian.jira.issue.link;

import java.util.List;

public interface IssueLinkManager {

    /** The links whose source is the issue with this id. */
    List<IssueLink> getOutwardLinks(Long sourceIssueId);
}
