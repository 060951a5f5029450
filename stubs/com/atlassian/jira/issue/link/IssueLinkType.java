// Stand-in for the Jira host: a kind of issue link. Only the members the plugin calls.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {

    String getName();
}
