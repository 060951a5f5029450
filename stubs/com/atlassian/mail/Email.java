// Stand-in for the Jira host: a mail message (addresses, subject, body, attachments). Only the members the plugin calls, and getters for the mail queue.
package com.atlassian.mail;

import javax.mail.Multipart;

public class Email {

    private final String to;
    private final String cc;
    private final String bcc;
    private String from;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private Multipart multipart;

    /** Addresses are comma-separated lists; any may be empty. */
    public Email(final String to, final String cc, final String bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public void setMultipart(final Multipart multipart) {
        this.multipart = multipart;
    }
}
