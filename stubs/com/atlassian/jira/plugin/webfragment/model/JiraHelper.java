// Stand-in for the Jira host: the request and context (e.g. "issue") a web fragment is shown in. Only the members the plugin calls.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {

    private final HttpServletRequest request;
    private final Map<String, Object> contextParams;

    public JiraHelper(final HttpServletRequest request, final Map<String, Object> contextParams) {
        this.request = request;
        this.contextParams = contextParams == null
                ? Collections.<String, Object>emptyMap() : new HashMap<>(contextParams);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
