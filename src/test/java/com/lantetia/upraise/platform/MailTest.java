package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.models.common.EmailNotification;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * MailSender queues HTML mail through the host's mail queue for the recipients whose global and own
 * notification settings take the mail's type, leaving out the sender, inactive users and, in a limited rollout,
 * users without access.
 */
public class MailTest {

    private static final String[] NOTIFICATION_SETTINGS = {"FEEDBACK_NOTIFICATIONS", "OBJECTIVE_NOTIFICATIONS",
        "REVIEW_FORM_NOTIFICATIONS", "OTHER_NOTIFICATIONS", "USER_NOTIFICATIONS", "IS_LIMITED_ROLLOUT"};

    @After
    public void signOut() {
        TestHost.signOut();
    }

    private static UserService users() {
        return TestHost.component(UserService.class);
    }

    private static EmailNotificationService notifications() {
        return TestHost.component(EmailNotificationService.class);
    }

    /** A mail of the type from admin to the users, with a subject of its own. */
    private static String send(int type, boolean accessRevoked, String... to) {
        String subject = "Mail test " + System.nanoTime();
        EmailMessage message = new EmailMessage();
        message.setFrom("admin");
        message.setTo(new LinkedHashSet<String>(Arrays.asList(to)));
        message.setSubject(subject);
        message.setBody("<p>" + subject + "</p>");
        message.setEmailType(type);
        message.setUpraiseAccessRevoked(accessRevoked);
        new MailSender().sendEmail(message);
        return subject;
    }

    /** The "to" line of the one mail with the subject, or null when none was written. */
    private static String to(long since, String subject) throws Exception {
        List<String> mails = mails(since, "subject: " + subject + "\n");
        assertTrue(subject + " written " + mails.size() + " times", mails.size() <= 1);
        if (mails.isEmpty()) {
            return null;
        }
        for (String line : mails.get(0).split("\n")) {
            if (line.startsWith("to: ")) {
                return line.substring(4);
            }
        }
        return null;
    }

    /** The user's own notification switches, replaced (the service only creates them). */
    private static void ownNotifications(User user, boolean objective, boolean reviewForm) {
        notifications().deleteNotifications(user.getId());
        notifications().createNotification(new EmailNotification(null, user.getId(), true, objective, reviewForm, true, true));
    }

    @Test
    public void roleChangeMailReachesTheUser() throws Exception {
        Map<String, String> saved = saveSettings(NOTIFICATION_SETTINGS);
        TestHost.signIn("bob", false);
        TestHost.signIn("admin", true);
        try {
            settings().put("USER_NOTIFICATIONS", "true");
            settings().put("IS_LIMITED_ROLLOUT", "false");
            long since = System.currentTimeMillis();
            new MailSender().sendHrRoleUpdateMail(ComponentAccessor.getUserManager().getUserByKey("admin"),
                    users().findByUsername(null, "bob"));
            List<String> mails = mails(since, "subject: Ada Admin removed your HR admin role\n", "to: bob@example.com\n");
            assertEquals(1, mails.size());
            assertTrue(mails.get(0), mails.get(0).contains("mime-type: text/html\n"));
            assertTrue(mails.get(0), mails.get(0).contains("<p>Hi Bob Baker,</p>"));
        } finally {
            restoreSettings(saved);
        }
    }

    @Test
    public void settingsDecideWhoIsMailed() throws Exception {
        Map<String, String> saved = saveSettings(NOTIFICATION_SETTINGS);
        TestHost.signIn("alice", false);
        User bob = TestHost.signIn("bob", false);
        User carol = TestHost.signIn("carol", false);
        TestHost.signIn("admin", true);
        try {
            settings().put("OBJECTIVE_NOTIFICATIONS", "true");
            settings().put("REVIEW_FORM_NOTIFICATIONS", "true");
            settings().put("FEEDBACK_NOTIFICATIONS", "false");
            settings().put("IS_LIMITED_ROLLOUT", "false");
            long since = System.currentTimeMillis();

            // the sender and the inactive user are left out
            assertEquals("alice@example.com,bob@example.com",
                    to(since, send(2, false, "admin", "alice", "bob", "erin")));
            // a type switched off globally, and no type at all, mail nobody
            assertEquals(null, to(since, send(1, false, "alice", "bob")));
            assertEquals(null, to(since, send(0, false, "alice", "bob")));

            // the user's own switch per type
            ownNotifications(bob, false, true);
            assertEquals("alice@example.com", to(since, send(2, false, "alice", "bob")));
            ownNotifications(bob, true, false);
            assertEquals("alice@example.com", to(since, send(3, false, "alice", "bob")));

            // a limited rollout mails users without access only about revoking it
            settings().put("IS_LIMITED_ROLLOUT", "true");
            users().changeRole(carol.getId(), TestHost.component(RoleService.class).getRoleByName("NO_ACCESS"), "admin");
            assertEquals("alice@example.com", to(since, send(2, false, "alice", "carol")));
            assertEquals("alice@example.com,carol@example.com", to(since, send(2, true, "alice", "carol")));
        } finally {
            ownNotifications(bob, true, true);
            restoreSettings(saved);
            TestHost.signIn("carol", false);
        }
    }
}
