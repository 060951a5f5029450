// Stand-in for the Jira host: the order part of a search query; the plugin only passes it on. Only the members the plugin calls.
package com.atlassian.query.order;

public interface OrderBy {
}
