// Stand-in for the Jira host: a template could not be rendered. Only what the plugin's calls need.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RenderingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
