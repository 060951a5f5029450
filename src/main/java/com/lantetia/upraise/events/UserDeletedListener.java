/*
 * Mirrors the deletion of a Jira user into the app and, for privileged users, warns the HR admins.
 * On a user deleted event the handler finds the app user by Jira username and marks it deleted
 * with the acting user's key. If that user held the super admin or HR role and the notification
 * setting is on, it renders a common mail template with a localized subject and body. It then
 * sends the mail to the remaining HR admins in blind copy. Registration with the event publisher
 * follows the Spring bean lifecycle.
 */
package com.lantetia.upraise.events;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.dao.user.activeobjects.UserDAOImpl;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listen for user deleted events
 * When a user is deleted from another system / directory, set isDeleted = true in up-raise
 *
 */
public class UserDeletedListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;
    private final UserService userService;
    private final SettingsService settingsService;
    private final I18nResolver i18n;
    private static final Logger log = LoggerFactory.getLogger(UserDeletedListener.class);

    public UserDeletedListener(EventPublisher eventPublisher,UserService userService, SettingsService settingsService, I18nResolver i18n) {
        this.eventPublisher = eventPublisher;
        this.userService = userService;
        this.settingsService = settingsService;
        this.i18n = i18n;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @EventListener
    public void printUserDeletedEvent(UserDeletedEvent event) {
        try {
            UserDAOImpl.log.debug("In UserDeletedListener");
            User deletedUser = userService.findByJIRAUsername(null,event.getUsername());
            // Users unknown to the app or already flagged are skipped, so a repeated event neither
            // rewrites the flag nor sends a second mail.
            if (deletedUser != null && !deletedUser.isDeleted()) {
                ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
                // With no logged-in user, as when a directory sync removes the account, the change
                // is attributed to the literal System.
                String loggedInUserKey = (loggedInUser != null)?loggedInUser.getKey():"System";
                userService.updateIsDeletedFlag(deletedUser.getId(), true, loggedInUserKey);
                if (deletedUser.isSuperAdmin() || deletedUser.isHrRoleGranted()) {
                    // parseBoolean yields true only for the text true in any letter case; a
                    // missing setting gives false, and no mail is sent.
                    boolean deleteUserNotification = Boolean.parseBoolean(settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED"));
                    if(deleteUserNotification) {
                        Set<String> toAdmins = new HashSet<>();
                        List<User> admins = new ArrayList<>();
                        // Recipients come from the HR admin list, and collecting them in a set
                        // keeps each username only once.
                        admins = userService.findHRAdmins(null);
                        for (User admin : admins) {
                            // Neither the deleted user nor the user who deleted them receives the email.
                            if (!(admin.getUsername().equals(deletedUser.getUsername())) && !(admin.getUsername().equals(loggedInUserKey))) {
                                toAdmins.add(admin.getUsername());
                            }
                        }
                        TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
                        StringWriter adminBodyWriter = new StringWriter();
                        Map<String, Object> bodyContext = new HashMap<String, Object>();
                        // A super admin is labelled Super Admin even when they also hold the HR
                        // role; anyone else is labelled Admin.
                        String adminRoleName = (deletedUser.isSuperAdmin())?"Super Admin":"Admin";
                        // Subject and body use separate message keys and each takes three
                        // parameters: the full name, the role label and a verb phrase.
                        String adminSub = i18n.getText("upraise.admin.delete.deactive.mail.sub", new Serializable[]{deletedUser.getFullName(),adminRoleName,"is deleted"});
                        String adminBody = i18n.getText("upraise.admin.delete.deactive.mail.body", new Serializable[]{deletedUser.getFullName(), adminRoleName,"deleted"});
                        bodyContext.put("subject", adminSub);
                        bodyContext.put("bodyMsg", adminBody);
                        // The template receives subject and bodyMsg in its context and writes the
                        // finished mail body into the string writer.
                        templateRenderer.render("/templates/upraise/mail/upraise_common_mail_template.vm", bodyContext, adminBodyWriter);
                        EmailMessage adminEmail = new EmailMessage();
                        adminEmail.setEmailType(Constants.EMAIL_TYPE_USER_NOTIFICATIONS);
                        MailSender sender = new MailSender();
                        // To stays null and all recipients go in Bcc, so the admins do not see
                        // each other's addresses.
                        adminEmail.setTo(null);
                        adminEmail.setBcc(toAdmins);
                        adminEmail.setSubject(adminSub);
                        adminEmail.setBody(adminBodyWriter.toString());
                        sender.sendEmail(adminEmail);
                    }
                }

            }
        } catch (Exception e) {
            // Any failure, including in lookup or mail sending, is logged and not rethrown to the
            // publisher; the deleted flag may already be set when mail sending fails.
            log.error("Exception in UserDeletedListener:printUserDeletedEvent", e);
        }

    }

}
