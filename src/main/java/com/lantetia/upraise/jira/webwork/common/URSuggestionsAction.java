/*
 * Handles a suggestion form. doShowForm just returns the "formview" view. doSubmitForm reads
 * summary, description, name and email from the request parameters and renders a subject template
 * with an empty context and a body template with those four values. It mails both to the address
 * given by an i18n key and then prints a JSON success message.
 */
package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.email.MailSender;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class URSuggestionsAction extends JiraWebActionSupport {
    private static final long serialVersionUID = 1L;
    public static final String VIEW = "formview";
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18n;

    /**
     * Bound through the setters and read through the getters; doSubmitForm ignores them and reads
     * the request parameters into locals instead.
     */
    private String summary;
    private String description;
    private String email;
    private String name;



    public URSuggestionsAction(final TemplateRenderer templateRenderer, final I18nResolver i18n) {
        this.templateRenderer = templateRenderer;
        this.i18n = i18n;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String doShowForm() {
        return VIEW;
    }
    /**
     * Rendering or mail failures propagate as the declared exceptions, and the JSON reply is
     * written only after sendEmail returns. Returning null means no view is chosen.
     */
    public String doSubmitForm() throws IOException, RenderingException, JSONException {
    	
    	final String summary = getHttpRequest().getParameter("summary");
    	final String description = getHttpRequest().getParameter("description");
    	final String name = getHttpRequest().getParameter("name");
    	final String email = getHttpRequest().getParameter("email");
    	
    	final StringWriter subWriter = new StringWriter();
        final Map<String, Object> subContext = new HashMap<String, Object>();
        // The subject template gets an empty context, so the subject cannot vary with the form
        // input.
        templateRenderer.render("/templates/upraise/mail/suggestion_recieved_subject.vm", subContext, subWriter);
        
        final StringWriter bodyWriter = new StringWriter();
        final Map<String, Object> bodyContext = new HashMap<String, Object>();
        bodyContext.put("summary", summary);
        bodyContext.put("description", description);
        bodyContext.put("name", name);
        bodyContext.put("email", email);
        templateRenderer.render("/templates/upraise/mail/suggestion_recieved_body.vm", bodyContext, bodyWriter);
        
    	// The recipient is the localized text of the support-mail key, not a value from the form.
    	MailSender.sendEmail(i18n.getText("upraise.upraise.support.mail"), subWriter.toString(), bodyWriter.toString());
    	getHttpResponse().setContentType("application/json");
        final JSONObject result = new JSONObject();
        // A JSONException here is swallowed, and the reply is then an empty JSON object.
        try {
        	result.put("successMessage", i18n.getText("upraise.suggestion.submit.success.msg"));
        } catch (JSONException e) {
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

}
