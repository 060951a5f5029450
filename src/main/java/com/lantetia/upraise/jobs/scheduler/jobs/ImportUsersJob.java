/*
 * Creates application users for every member of the given Jira groups. The comma-separated group
 * list is split, each existing group is read 50 members at a time, and each member becomes a User
 * passed to createUser, followed by an email notification record for each user actually created.
 * Members that already exist are skipped quietly, and other per-user failures are logged so the
 * rest of the import continues.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.exception.UserExistsException;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.common.EmailNotification;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;
import com.atlassian.jira.util.PageRequests;
import com.atlassian.scheduler.JobRunnerRequest;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportUsersJob extends UpraiseBaseJobRunner {

  private static final Logger log = LoggerFactory.getLogger(ImportUsersJob.class);

  @Override
  public void processJob(JobRunnerRequest request) {
    TimeLogger.logEntry("ImportUsersJob.processJob");
    log.debug("in ImportUsersJob:processJob method");
    String jiraGroupsCsv = (String) request.getJobConfig().getParameters().get("csvString");
    String loggedInUser = (String) request.getJobConfig().getParameters().get("loggedInUser");
    UserService userService = StaticAccessor.getUserService();
    EmailNotificationService notificationService = StaticAccessor.getNotificationService();
    SettingsService settingsService = StaticAccessor.getSettingsService();
    GroupManager groupManager = ComponentAccessor.getGroupManager();

    // A blank or null csv gives no groups; entries are split on commas without trimming, and any
    // name for which groupExists is false is skipped.
    String[] jiraGroups = StringUtils.isNotBlank(jiraGroupsCsv) ? jiraGroupsCsv.split(",") : new String[0];

    for (String group : jiraGroups) {
      if (groupManager.groupExists(group)) {
        Page<ApplicationUser> results;
        long start = 0;
        int limit = 50;
        do {
          PageRequest page = PageRequests.request(start, limit);
          results = groupManager.getUsersInGroup(group, false, page);
          // Paging advances by the number of users actually returned, e.g. pages of 50, 50 and 12
          // give starts 0, 50 and 100; the loop ends once a page reports isLast.
          start = start + results.getSize();

          List<ApplicationUser> jiraUsers = results.getValues();
          for (ApplicationUser ju : jiraUsers) {
            String key = ju.getKey();
            String fullName = ju.getDisplayName();

            User u = new User(null, key, fullName, null, null, loggedInUser, loggedInUser,
                    false, true, true, ju.getUsername());

            // The access setting is read for each user: 1 grants access, 2 denies it, and any
            // other value, including a non-numeric one parsed as 0, leaves what the constructor
            // set.
            String upraiseAccessStr = settingsService.get("UPRAISE_ACCESS");
            int upraiseAccess = NumberUtils.toInt(upraiseAccessStr, 0);
            if (upraiseAccess == 1) {
              u.setCanAccess(true);
            } else if (upraiseAccess == 2) {
              u.setCanAccess(false);
            }

            try {
              User created = userService.createUser(u, false);
              // The notification is created only when createUser returns a user, and it uses that
              // user's id.
              if (created != null) {
                EmailNotification notification = new EmailNotification(null, created.getId(), true,
                        true, true, true, true);

                notificationService.createNotification(notification);
              }
            } catch (UserExistsException e) {
              // ignore.
            } catch (Exception e) {
              log.warn("Unable to import user {}", key, e);
            }
          }
        } while (results == null || results.isLast() == false);
      }
    }
    TimeLogger.logExit("ImportUsersJob.processJob");
  }
}
