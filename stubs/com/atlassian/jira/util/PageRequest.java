// Stand-in for the Jira host: which page of a result is asked for. Only what the plugin's calls need.
package com.atlassian.jira.util;

public interface PageRequest {

    long getStart();

    int getLimit();
}
