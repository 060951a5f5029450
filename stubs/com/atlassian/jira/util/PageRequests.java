// Stand-in for the Jira host: makes page requests. Only the members the plugin calls.
package com.atlassian.jira.util;

public final class PageRequests {

    private PageRequests() {
    }

    public static PageRequest request(final long start, final int limit) {
        if (start < 0 || limit < 0) {
            throw new IllegalArgumentException("start and limit must not be negative");
        }
        return new PageRequest() {
            @Override
            public long getStart() {
                return start;
            }

            @Override
            public int getLimit() {
                return limit;
            }
        };
    }
}
