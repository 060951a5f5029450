// Stand-in for the Jira host: which slice of search results to return (start index, at most max). Only the members the plugin calls.
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {

    private final int start;
    private final int max;

    public PagerFilter(final int start, final int max) {
        this.start = start;
        this.max = max;
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
