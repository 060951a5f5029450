/*
 * Emails each active user a summary of the past seven days' feedback and objective counts, once
 * per Sunday. The stored IS_WEEKLY_SUMMARY_SEND setting records whether the Sunday mail has gone
 * out. It is reset to false on every run on another day, and set to true after a Sunday pass only
 * when OTHER_NOTIFICATIONS is on. Users are fetched 20 at a time, sorted by full name, and each
 * gets a summary from UserService rendered through weekly_summary_email_body.vm. A failure while
 * rendering or sending one user's mail is logged and the next user follows.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserWeeklySummary;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WeeklyEmailJob sends an email about the weekly summary to all active users on Sundays
 */
public class WeeklyEmailJob extends UpraiseBaseJobRunner {
    private static final Logger log = LoggerFactory.getLogger(WeeklyEmailJob.class);
    /**
     * Joda pattern: day without a leading zero, abbreviated month name in the default locale,
     * four-digit year.
     */
    public static final String READABLE_DATE_FORMAT = "d MMM yyyy";

    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("WeeklyEmailJob.processJob");
        log.debug("in WeeklyEmailJob:processJob method");

        UserService userService = StaticAccessor.getUserService();
        TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
        SettingsService settingsService = StaticAccessor.getSettingsService();
        I18nResolver i18n = StaticAccessor.getI18n();
        try{
            String isWeeklySummarySendStr = settingsService.get("IS_WEEKLY_SUMMARY_SEND");
            String isOtherNotificationsOnStr = settingsService.get("OTHER_NOTIFICATIONS");
            // Both flags default to false when their setting is absent; Boolean.parseBoolean also
            // gives false for any text other than "true" in any case.
            Boolean isWeeklySummarySend = false;
            Boolean isOtherNotificationsOn = false;
            if(isOtherNotificationsOnStr != null){
                isOtherNotificationsOn = Boolean.parseBoolean(isOtherNotificationsOnStr);
            }
            if(isWeeklySummarySendStr != null){
                isWeeklySummarySend = Boolean.parseBoolean(isWeeklySummarySendStr);
            }else{
                // A missing send flag is stored as "false" so that later runs find a value.
                settingsService.put("IS_WEEKLY_SUMMARY_SEND", isWeeklySummarySend.toString());
            }
            // Calendar.getInstance uses the JVM default time zone and locale, so Sunday is judged
            // in that zone.
            Calendar cal = Calendar.getInstance();
            // Check if its Sunday to send summary email
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                // Skipping when the flag is true keeps a second run on the same Sunday from
                // mailing everyone again.
                if(!isWeeklySummarySend){
                    int page = 1, pageSize = 20;
                    UserFilter filter = new UserFilter(page, pageSize);
                    filter.setCheckLimitedRollout(true);
                    filter.setGetActiveUsersOnly(true);
                    filter.setSortBy("FULL_NAME");
                    filter.setSortOrder("ASC");
                    UpraiseSearchResults<User> users = userService.findUsers(null, filter);
                    // The page count is read once, from the first query. If it reports 3, pages 1,
                    // 2 and 3 are mailed; if it reports 0, the loop is skipped and nobody is
                    // mailed.
                    int noOfPages = users.getPages();
                    while(noOfPages > 0 && page <= noOfPages){
                        List<User> allUsers = users.getResults();
                        if(allUsers != null && allUsers.size() > 0){
                            for(User user: allUsers){
                                // This call sits outside the inner try. An exception here leaves
                                // the loop through the outer catch, which ends the run for all
                                // remaining users without setting the send flag.
                                UserWeeklySummary summary = userService.getUserWeeklySummary(user.getId(), user.getUsername());
                                StringWriter bodyWriter = new StringWriter();

                                Map<String, Object> bodyContext = new HashMap<String, Object>();

                                // The range covers the seven days ending now; both ends are
                                // computed per user, so they can differ across a run that crosses
                                // midnight.
                                DateTime frm = new DateTime().minusDays(7);
                                DateTime to = new DateTime();
                                DateTimeFormatter formatter = DateTimeFormat.forPattern(READABLE_DATE_FORMAT);
                                String frmDate = formatter.print(frm.getMillis());
                                String toDate = formatter.print(to.getMillis());

                                bodyContext.put("feedbackReceived", summary.getFeedbackReceivedCount());
                                bodyContext.put("feedbackGiven", summary.getFeedbackGivenCount());
                                bodyContext.put("feedbackNotes", summary.getFeedbackNotesCount());
                                bodyContext.put("feedbackRequested", summary.getFeedbackRequestedCount());
                                bodyContext.put("objectiveOwned", summary.getObjectiveOwnedCount());
                                bodyContext.put("objectiveInProgress", summary.getObjectiveInProgressCount());
                                bodyContext.put("frmDate", frmDate);
                                bodyContext.put("toDate", toDate);

                                try{
                                templateRenderer.render("/templates/upraise/mail/weekly_summary_email_body.vm", bodyContext, bodyWriter);

                                EmailMessage emailMessage = new EmailMessage();
                                emailMessage.setEmailType(Constants.EMAIL_TYPE_OTHER_NOTIFICATIONS);
                                Set<String> toUser = new HashSet<>();
                                toUser.add(user.getUsername());
                                emailMessage.setTo(toUser);
                                emailMessage.setSubject(i18n.getText("upraise.email.weekly.summary.text"));
                                emailMessage.setBody(bodyWriter.toString());
                                MailSender sender = new MailSender();
                                sender.sendEmail(emailMessage);
                                }catch(Exception e){
                                    log.error("Could not send weekly summary email to user " + user.getUsername(), e);
                                }
                            }
                        }

                        // The next page is requested at the end of each pass; after the last
                        // counted page, the loop condition stops before those results are read.
                        page++;
                        filter.setPage(page);
                        users = userService.findUsers(null, filter);
                    }
                    // With OTHER_NOTIFICATIONS off or missing, the flag stays false, so each
                    // further run on the same Sunday goes through all users again.
                    if(isOtherNotificationsOn){
                        isWeeklySummarySend = true;
                        settingsService.put("IS_WEEKLY_SUMMARY_SEND", isWeeklySummarySend.toString());
                    }
                }
            }else{
                // Resetting on every non-Sunday run lets the next Sunday's send go ahead.
                isWeeklySummarySend = false;
                settingsService.put("IS_WEEKLY_SUMMARY_SEND", isWeeklySummarySend.toString());
            }
        }catch(Exception e){
            log.error("Exception in WeeklyEmailJob:processJob method", e);
        }
        TimeLogger.logExit("WeeklyEmailJob.processJob");
    }
}
