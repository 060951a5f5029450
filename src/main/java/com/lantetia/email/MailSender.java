/*
 * Builds HTML emails and queues them on Jira's mail queue, sent through the default SMTP server.
 * The static sendEmail queues a single address with no further checks. The instance sendEmail
 * turns sets of user keys into address lists. It first checks the license, then the recipient's
 * active status, the global and per-user subscription for the message's type, and the
 * limited-rollout access rule. The two mail builders render subject and body templates, fill an
 * EmailMessage and pass it to the instance sendEmail, so they go through the same filtering.
 */
package com.lantetia.email;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.EmailNotification;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailSender {

    private static final Logger log = LoggerFactory.getLogger(MailSender.class);

    /**
     * These services are fetched from StaticAccessor when an instance is created and shared by all
     * instance methods; the static sendEmail uses none of them.
     */
    UserService userService = StaticAccessor.getUserService();
    SettingsService settingsService = StaticAccessor.getSettingsService();
    EmailNotificationService notificationService = StaticAccessor.getNotificationService();
    LicenseChecker licenseChecker = StaticAccessor.getLicenseChecker();

    /**
     * Queues one message with no license, subscription or rollout checks. Nothing happens when no
     * default SMTP server is configured or inTO is null or empty. The body is sent as text/html
     * whatever its content.
     */
    public static void sendEmail(String inTO, String inSubject, String inTextBody){
        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (mailServer != null && inTO != null && !inTO.isEmpty()) {
            // The address goes in the third constructor slot, the slot the instance sendEmail
            // fills with BCC addresses, and the first two slots are empty strings.
            Email email = new com.atlassian.jira.mail.Email("", "", inTO);
            email.setFrom(mailServer.getDefaultFrom());
            email.setSubject(inSubject);
            email.setMimeType("text/html");
            email.setBody(inTextBody);
            SingleMailQueueItem item = new SingleMailQueueItem(email);
            ComponentAccessor.getMailQueue().addItem(item);
        }
    }

    /**
     * Recipients are user keys, not addresses. The From header is always the SMTP server's default
     * sender, and the message's from value is only used to drop that key from the recipient sets.
     */
    public void sendEmail(EmailMessage emailMessage){

        try{
            // Sending stops only when the license is an evaluation one and also not valid. If the
            // check throws, the error is logged and sending carries on as if the license were
            // fine.
            if(licenseChecker.isEvaluationLicence() && !licenseChecker.checkValidLicense()){
                return;
            }
        } catch (Exception ex){
            log.error("Error while checking evaluation license in MailSender.sendEmail", ex);
        }
        
        String from = emailMessage.getFrom();
        Set<String> to = emailMessage.getTo();
        Set<String> cc = emailMessage.getCc();
        Set<String> bcc = emailMessage.getBcc();
        String subject = emailMessage.getSubject();
        String body = emailMessage.getBody();

        List<String> userEmailsBcc = new ArrayList<>();
        List<String> userEmailsCc = new ArrayList<>();
        List<String> userEmailsTo = new ArrayList<>();
        // during a limited rollout only users with access are mailed, unless the mail is about revoking access
        Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
        // The BCC, CC and TO loops apply the same filter. Keys equal to from are skipped, so a
        // user never mails themselves. The Jira user must exist and be active, and the plugin's
        // User record found under the same key must exist. The subscription check must pass. If
        // the IS_LIMITED_ROLLOUT setting is missing or not "true", parseBoolean yields false and
        // the access rule is skipped.
        if(bcc != null && bcc.size() > 0){
            for(String key : bcc){
                if(!key.equals(from)){
                    ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(key);
                    // The user key is passed as the username here, so a recipient with no record
                    // under that value is silently dropped.
                    User user = userService.findByUsername(null, key);
                    if(appUser != null && appUser.isActive() && user != null) {
                        Boolean isSubscribed = getSubscribedForEmail(user, emailMessage);
                        if(isSubscribed){
                            if (isLimitedRollOut) {
                                // For example, with rollout on, a user whose canAccess is false is
                                // mailed only when the message is flagged as an access revocation.
                                if (user.isCanAccess() || emailMessage.isUpraiseAccessRevoked()) {
                                    // Addresses go into lists, not sets, so a user listed in both
                                    // cc and bcc receives the address in both headers.
                                    userEmailsBcc.add(appUser.getEmailAddress());
                                }
                            }else{
                                userEmailsBcc.add(appUser.getEmailAddress());
                            }
                        }
                    }
                }
            }
        }
        if(cc != null && cc.size() > 0){
            for(String key : cc){
                if(!key.equals(from)){
                    ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(key);
                    User user = userService.findByUsername(null, key);
                    if(appUser != null && appUser.isActive() && user != null) {
                        Boolean isSubscribed = getSubscribedForEmail(user, emailMessage);
                        if(isSubscribed){
                            if (isLimitedRollOut) {
                                if (user.isCanAccess() || emailMessage.isUpraiseAccessRevoked()) {
                                    userEmailsCc.add(appUser.getEmailAddress());
                                }
                            }else{
                                userEmailsCc.add(appUser.getEmailAddress());
                            }
                        }
                    }
                }
            }
        }
        if(to != null && to.size() > 0){
            for(String key : to){
                if(!key.equals(from)){
                    ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(key);
                    User user = userService.findByUsername(null, key);
                    if(appUser != null && appUser.isActive() && user != null) {
                        Boolean isSubscribed = getSubscribedForEmail(user, emailMessage);
                        if(isSubscribed){
                            if (isLimitedRollOut) {
                                if (user.isCanAccess() || emailMessage.isUpraiseAccessRevoked()) {
                                    userEmailsTo.add(appUser.getEmailAddress());
                                }
                            }else{
                                userEmailsTo.add(appUser.getEmailAddress());
                            }
                        }
                    }
                }
            }
        }

        // An empty list joins to an empty string, which the check below treats as no recipients
        // for that header.
        String toAddresses = String.join(",", userEmailsTo);
        String ccAddresses = String.join(",", userEmailsCc);
        String bccAddresses = String.join(",", userEmailsBcc);

        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        // Mail is queued only if at least one of the three joined lists is non-empty. For example,
        // if every TO key is inactive and CC and BCC are null, nothing is queued and no error is
        // raised.
        if (mailServer != null && ((toAddresses != null && !toAddresses.isEmpty()) || (ccAddresses != null && !ccAddresses.isEmpty()) || (bccAddresses != null && !bccAddresses.isEmpty()))) {

            Email email = new com.atlassian.jira.mail.Email(toAddresses, ccAddresses, bccAddresses);
            email.setFrom(mailServer.getDefaultFrom());
            email.setSubject(subject);
            email.setMimeType("text/html");
            email.setBody(body);
            SingleMailQueueItem item = new SingleMailQueueItem(email);
            ComponentAccessor.getMailQueue().addItem(item);
        }
    }

    /**
     * Subscription has two levels. The email type must be positive, the global setting for that
     * type's category must parse as true (case-insensitive "true"), and then the user's own
     * preference decides. A type that matches no constant, or a missing global setting, yields
     * false.
     */
    private Boolean getSubscribedForEmail(User user, EmailMessage emailMessage){
        Boolean isSubscribed = false;


            if (emailMessage.getEmailType() > 0) {
                // All five settings are read again on every call, which is once per candidate
                // recipient.
                String feedbackNotiStr = settingsService.get("FEEDBACK_NOTIFICATIONS");
                String objectiveNotiStr = settingsService.get("OBJECTIVE_NOTIFICATIONS");
                String reviewNotiStr = settingsService.get("REVIEW_FORM_NOTIFICATIONS");
                String otherNotiStr = settingsService.get("OTHER_NOTIFICATIONS");
                String userNotiStr = settingsService.get("USER_NOTIFICATIONS");

                Boolean feedbackNotification = false;
                Boolean objectiveNotification = false;
                Boolean reviewFormNotification = false;
                Boolean otherNotification = false;
                Boolean userNotification = false;

                if (feedbackNotiStr != null) {
                    feedbackNotification = Boolean.parseBoolean(feedbackNotiStr);
                }
                if (objectiveNotiStr != null) {
                    objectiveNotification = Boolean.parseBoolean(objectiveNotiStr);
                }
                if (reviewNotiStr != null) {
                    reviewFormNotification = Boolean.parseBoolean(reviewNotiStr);
                }
                if (otherNotiStr != null) {
                    otherNotification = Boolean.parseBoolean(otherNotiStr);
                }
                if (userNotiStr != null) {
                    userNotification = Boolean.parseBoolean(userNotiStr);
                }

                // For example, for a USER_NOTIFICATIONS message with USER_NOTIFICATIONS set to
                // "TRUE", parsing gives true and the result comes from the user's own
                // userNotification preference.
                if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_FEEDBACK_NOTIFICATIONS) {
                    if (feedbackNotification) {
                        isSubscribed = getUserLevelSubscribed(user, emailMessage);
                    }
                } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS) {
                    if (objectiveNotification) {
                        isSubscribed = getUserLevelSubscribed(user, emailMessage);
                    }
                } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS) {
                    if (reviewFormNotification) {
                        isSubscribed = getUserLevelSubscribed(user, emailMessage);
                    }
                } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_OTHER_NOTIFICATIONS) {
                    if (otherNotification) {
                        isSubscribed = getUserLevelSubscribed(user, emailMessage);
                    }
                } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_USER_NOTIFICATIONS) {
                    if (userNotification) {
                        isSubscribed = getUserLevelSubscribed(user, emailMessage);
                    }
                }
            } else {
                isSubscribed = false;
            }

        return isSubscribed;
    }

    private Boolean getUserLevelSubscribed(User user, EmailMessage emailMessage) {
        Boolean isUserLevelSubscribed = false;

        // The per-user preferences are looked up by the plugin user's id. A user with no
        // preference record is treated as unsubscribed.
        EmailNotification notification = notificationService.getNotifications(user.getId());
        if (notification != null) {
            if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_FEEDBACK_NOTIFICATIONS) {
                isUserLevelSubscribed = notification.getFeedbackNotification();
            } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS) {
                isUserLevelSubscribed = notification.getObjectiveNotification();
            } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS) {
                isUserLevelSubscribed = notification.getReviewFormNotification();
            } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_OTHER_NOTIFICATIONS) {
                isUserLevelSubscribed = notification.getOtherNotification();
            } else if (emailMessage.getEmailType() == Constants.EMAIL_TYPE_USER_NOTIFICATIONS){
                isUserLevelSubscribed = notification.getUserNotification();
            }
        }

        return isUserLevelSubscribed;
    }

    /**
     * The mail goes only to the user whose HR role changed, as a USER_NOTIFICATIONS message. If
     * the logged-in user is that same user, the from key equals the only recipient key and nothing
     * is sent. Template rendering errors propagate before anything is queued.
     */
    public void sendHrRoleUpdateMail(ApplicationUser creator, User updatedUser) throws RenderingException, IOException {
        // The updated user's username is used as the Jira user key for this lookup, and the result
        // is dereferenced without a null check.
        ApplicationUser user = StaticAccessor.getUserManagerService().getUserByKey(updatedUser.getUsername());
        UserDetails userDetails = userService.findJiraUser(user, user.getKey());
        UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
        Designation creatorDesignation = new Designation();
        // The creator's designation defaults to an empty Designation when the creator has no
        // plugin user record. The lookup runs a second time to read the designation.
        if (userService.findByUsername(null, creator.getUsername()) != null) {
            creatorDesignation = userService.findByUsername(null, creator.getUsername()).getDesignation();
        }
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        // The avatar map is keyed by a "WxH" string built from the medium size in pixels, so a
        // size of N gives the key "NxN". A missing entry leaves the avatar URL null.
        String avatarSourceUrl = (String) creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

        StringWriter subWriter = new StringWriter();
        Map<String, Object> subContext = new HashMap<>();
        // The same hasHRRole flag is placed in both the subject and body contexts, so both
        // templates see the role state after the update.
        subContext.put("hrRole", updatedUser.hasHRRole());
        subContext.put("creatorDetails", creatorDetails);
        TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
        templateRenderer.render("/templates/upraise/mail/hr_role_update_subject.vm", subContext, subWriter);
        StringWriter bodyWriter = new StringWriter();
        Map<String, Object> bodyContext = new HashMap<>();
        bodyContext.put("hrRole", updatedUser.hasHRRole());
        bodyContext.put("userDetails", userDetails);
        bodyContext.put("creatorDesignation", creatorDesignation);
        bodyContext.put("creatorDetails", creatorDetails);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);
        templateRenderer.render("/templates/upraise/mail/hr_role_update_body.vm", bodyContext, bodyWriter);

        EmailMessage emailMessage = new EmailMessage();
        // This sets the logged-in user, not the creator parameter, as the excluded sender key.
        emailMessage.setFrom(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
        emailMessage.setEmailType(Constants.EMAIL_TYPE_USER_NOTIFICATIONS);
        Set<String> toUser = new HashSet<>();
        toUser.add(user.getKey());
        emailMessage.setTo(toUser);
        emailMessage.setSubject(subWriter.toString());
        emailMessage.setBody(bodyWriter.toString());
        sendEmail(emailMessage);

    }

    /**
     * Follows the same steps as the HR role mail, using the pilot templates and the user's
     * canAccess flag instead of the HR role. It also marks the message as a revocation when access
     * has been removed.
     */
    public void sendUpRaiseAccessMail(ApplicationUser creator, User updatedUser) throws RenderingException, IOException {
        ApplicationUser user = StaticAccessor.getUserManagerService().getUserByKey(updatedUser.getUsername());
        UserDetails userDetails = userService.findJiraUser(user, user.getKey());
        UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
        Designation creatorDesignation = new Designation();
        if (userService.findByUsername(null, creator.getUsername()) != null) {
            creatorDesignation = userService.findByUsername(null, creator.getUsername()).getDesignation();
        }
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        String avatarSourceUrl = (String) creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

        StringWriter subWriter = new StringWriter();
        Map<String, Object> subContext = new HashMap<>();
        // The current canAccess value is passed to both templates as pilotInvitation.
        subContext.put("pilotInvitation", updatedUser.isCanAccess());
        subContext.put("creatorDetails", creatorDetails);
        TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
        templateRenderer.render("/templates/upraise/mail/update_for_pilot_subject.vm", subContext, subWriter);
        StringWriter bodyWriter = new StringWriter();
        Map<String, Object> bodyContext = new HashMap<>();
        bodyContext.put("pilotInvitation", updatedUser.isCanAccess());
        bodyContext.put("userDetails", userDetails);
        bodyContext.put("creatorDesignation", creatorDesignation);
        bodyContext.put("creatorDetails", creatorDetails);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);
        templateRenderer.render("/templates/upraise/mail/update_for_pilot_body.vm", bodyContext, bodyWriter);

        EmailMessage emailMessage = new EmailMessage();
        emailMessage.setFrom(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
        emailMessage.setEmailType(Constants.EMAIL_TYPE_USER_NOTIFICATIONS);
        Set<String> toUser = new HashSet<>();
        toUser.add(user.getKey());
        emailMessage.setTo(toUser);
        emailMessage.setSubject(subWriter.toString());
        emailMessage.setBody(bodyWriter.toString());
        // When canAccess is false, this flag lets the limited-rollout filter keep the recipient.
        // Without it, a user who just lost access would be dropped while rollout is on and would
        // never receive this notice.
        emailMessage.setUpraiseAccessRevoked(!updatedUser.isCanAccess());
        sendEmail(emailMessage);

    }

}
