/*
 * Keeps the add-on's stored user records in step with Jira whenever Jira publishes a user update
 * event. Spring calls afterPropertiesSet to register the bean with the event publisher and calls
 * destroy to unregister it, so events reach printUserUpdatedEvent only between those two calls.
 * For each event, the handler re-reads the Jira user by name and loads the matching stored User by
 * key. It then copies across a changed display name or username and rewrites the active and
 * deleted flags. When a stored active super admin or HR-role user turns inactive, and a setting
 * enables it, the other HR admins get a notice by blind copy.
 */
package com.lantetia.upraise.events;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.crowd.event.user.UserUpdatedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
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
 * This class will listen for user updated event.
 *
 */
public class UserUpdatedListener implements InitializingBean, DisposableBean {

    /**
     * The same publisher is used to register in afterPropertiesSet and to unregister in destroy.
     */
    private final EventPublisher eventPublisher;

    private static final Logger log = LoggerFactory.getLogger(UserUpdatedListener.class);

    private final UserService userService;

    private final SettingsService settingsService;

    /**
     * Resolves the subject and body message keys of the deactivation notice.
     */
    private final I18nResolver i18n;

    /**
     * Constructs a new {@link UserUpdatedListener}
     *
     * @param eventPublisher Event publisher.
     */
    public UserUpdatedListener(EventPublisher eventPublisher, UserService userService, SettingsService settingsService,
                               I18nResolver i18n) {
        this.eventPublisher = eventPublisher;
        this.userService = userService;
        this.settingsService = settingsService;
        this.i18n = i18n;
    }

    /**
     * This method is to do some clean up, when plugin gets disables.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    /**
     * This method will invoke, after all properties setter methods executed and getting ready to use.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * Receives any {@link UserUpdatedEvent}s that have been published.
     *
     * @param event The event we received
     */
    @EventListener
    public void printUserUpdatedEvent(UserUpdatedEvent event) {
        // Any exception from the lookups, updates, rendering or mail send is caught and logged, so
        // none propagates back to the publisher. Updates already made before the failure are not
        // undone here.
        try {
            if (event.getUser() != null) {
                UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
                // The event carries a crowd user, so the Jira user is re-read by name to get its
                // key, display name and current username.
                ApplicationUser appUser = userManager.getUserByName(event.getUser().getName());
                if (appUser != null) {
                	ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
                	// Recorded as the actor on both flag updates and left out of the notice
                	// recipients. It falls back to the literal System when no one is logged in.
                	String loggedInUserKey = loggedInUser != null ? loggedInUser.getKey() : "System";
                	// The stored user is looked up by Jira user key. A null result means the
                	// add-on has no record for this user, and every update below is skipped.
                	User updatedUser = userService.findByUsername(null, appUser.getKey());
                	if(updatedUser != null && !appUser.getDisplayName().equals(updatedUser.getFullName())) {
                		userService.updateFullName(updatedUser.getId(), appUser.getDisplayName());
                	}
                	if(updatedUser != null && !appUser.getUsername().equals(updatedUser.getJiraUsername())) {
                		userService.updateJiraUsername(updatedUser.getId(), appUser.getUsername());
                	}
                	if(updatedUser != null) {
                		// The active flag is written on every update event even when it is
                		// unchanged, and the deleted flag is cleared. As a result, a user marked
                		// deleted earlier is restored by any later update event.
                		userService.updateIsActiveFlag(updatedUser.getId(), event.getUser().isActive(), loggedInUserKey);
                		userService.updateIsDeletedFlag(updatedUser.getId(), false, loggedInUserKey);
                		// The notice fires only on a transition: Jira reports the user inactive
                		// while updatedUser, loaded before updateIsActiveFlag ran, still holds the
                		// previous active state.
                		if(!event.getUser().isActive()) {
		    				if(updatedUser.isActive()) {
		    					if(updatedUser.isSuperAdmin() || updatedUser.isHrRoleGranted()) {
		    						// The setting is held as text. A missing value or anything
		    						// other than true, ignoring case, leaves the notification off.
		    						boolean updateUserNotification = Boolean.parseBoolean(
		    								settingsService.get(
		    										"ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER"));
		    						if(updateUserNotification){
		    							Set<String> toAdmins = new HashSet<String>();
		    							List<User> admins = new ArrayList<User>();
		    							admins = userService.findHRAdmins(null);
		    							// The deactivated user and the acting user are excluded,
		    							// and the set drops repeated usernames. The mail is still
		    							// built and sent if the set ends up empty.
		    							for(User admin : admins){
		    								if(!admin.getUsername().equals(updatedUser.getUsername())
		    										&& !admin.getUsername().equals(loggedInUserKey))
		    									toAdmins.add(admin.getUsername());
		    							}
		    							TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
		    							StringWriter adminBodyWriter = new StringWriter();
		    							Map<String, Object> bodyContext = new HashMap<String, Object>();
		    							// Super Admin wins when the user holds both the super
		    							// admin and the HR role.
		    							String adminRoleName = updatedUser.isSuperAdmin() ? "Super Admin" : "Admin";
		    							String adminSub = i18n.getText("upraise.admin.delete.deactive.mail.sub", 
		    									new Serializable[]{updatedUser.getFullName(), adminRoleName, "has become inactive"});
		    							String adminBody = i18n.getText("upraise.admin.delete.deactive.mail.body", 
		    									new Serializable[]{updatedUser.getFullName(), adminRoleName, "deactivated"});
		    							bodyContext.put("subject", adminSub);
		    							bodyContext.put("bodyMsg", adminBody);
		    							// The rendered common mail template wraps the resolved
		    							// subject and body into the HTML used as the mail body.
		    							templateRenderer.render("/templates/upraise/mail/upraise_common_mail_template.vm", bodyContext, 
		    									adminBodyWriter);
		    							EmailMessage adminEmail = new EmailMessage();
		    							adminEmail.setEmailType(Constants.EMAIL_TYPE_USER_NOTIFICATIONS);
		    							MailSender sender = new MailSender();
		    							// Recipients go only in bcc, so each admin receives the
		    							// notice without the others' addresses.
		    							adminEmail.setTo(null);
		    							adminEmail.setBcc(toAdmins);
		    							adminEmail.setSubject(adminSub);
		    							adminEmail.setBody(adminBodyWriter.toString());
		    							sender.sendEmail(adminEmail);
		    						}
		    					}
		    				}
		    			}
                	}
                }
            }
        } catch (Exception e) {
            log.error("Exception in UserUpdatedListener:printUserUpdatedEvent", e);
        }
    }
}
