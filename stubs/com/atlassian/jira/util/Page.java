// Stand-in for the Jira host: one page of a paged result. Only the members the plugin calls.
package com.atlassian.jira.util;

import java.util.List;

public interface Page<T> {

    List<T> getValues();

    int getSize();

    boolean isLast();
}
