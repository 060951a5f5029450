// Stand-in for the Jira host: base of Jira's webwork actions, on top of the served webwork 1.4 ActionSupport (command dispatch, errors, validation). Only the members the plugin calls that ActionSupport lacks.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {

    private static final long serialVersionUID = 1L;

    public JiraWebActionSupport() {
    }

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public HttpServletResponse getHttpResponse() {
        return ServletActionContext.getResponse();
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return getLoggedInUser();
    }

    public UserManager getUserManager() {
        return ComponentAccessor.getUserManager();
    }

    /** The command of this request ("Action!command.jspa"); "default" when none was given. */
    public String getCommandName() {
        return command == null || command.isEmpty() ? "default" : command;
    }

    /**
     * Redirects the response to the URL (a path starting with "/" is taken within the web application)
     * and returns the result that renders no view.
     */
    public String getRedirect(final String url) {
        final String target = url.startsWith("/") ? getHttpRequest().getContextPath() + url : url;
        try {
            getHttpResponse().sendRedirect(target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NONE;
    }

    public String getXsrfToken() {
        return ComponentAccessor.getComponentOfType(XsrfTokenGenerator.class).generateToken(getHttpRequest());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getErrors() {
        return super.getErrors();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<String> getErrorMessages() {
        return super.getErrorMessages();
    }
}
