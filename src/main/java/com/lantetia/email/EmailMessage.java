package com.lantetia.email;

import java.util.Set;

/**
 * One mail to be sent by MailSender. to, cc and bcc hold Jira user keys, not addresses; from is the
 * key of the sender, who is left out of the recipients. emailType picks the notification setting
 * that decides whether a recipient gets it: 1 feedback, 2 objectives, 3 review forms, 4 other,
 * 5 users; 0 (unset) sends to nobody.
 */
public class EmailMessage {

    private String from;
    private Set<String> to;
    private Set<String> cc;
    private Set<String> bcc;
    private String subject;
    private String body;
    private int emailType;
    /**
     * Set when the mail tells a user that the access was revoked, so that it reaches the user during
     * a limited rollout too.
     */
    private boolean upraiseAccessRevoked;

    public EmailMessage() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Set<String> getTo() {
        return to;
    }

    public void setTo(Set<String> to) {
        this.to = to;
    }

    public Set<String> getCc() {
        return cc;
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getEmailType() {
        return emailType;
    }

    public void setEmailType(int emailType) {
        this.emailType = emailType;
    }

    public boolean isUpraiseAccessRevoked() {
        return upraiseAccessRevoked;
    }

    public void setUpraiseAccessRevoked(boolean upraiseAccessRevoked) {
        this.upraiseAccessRevoked = upraiseAccessRevoked;
    }
}
