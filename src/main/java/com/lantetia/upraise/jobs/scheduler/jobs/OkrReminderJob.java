/*
 * Sends each owner of key results that are due for a reminder one email listing those key results,
 * but only when both OKR_REMINDERS_ENABLED and okr_enabled read as true. processJob pages through
 * ObjectiveService.getReminderOkrs and groups the results by owner key in a map. It hands the map
 * to sendReminderMails whenever the map already holds 50 owners and a new owner appears, and once
 * more at the end. After the loop, or straight away when either setting is off, updateReminders is
 * called; a render or IO failure, or an interrupt, returns before that call.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OkrReminderJob sends reminder emails to the owners of key results due for a reminder
 */
public class OkrReminderJob extends UpraiseBaseJobRunner {

    private static final Logger log = LoggerFactory.getLogger(OkrReminderJob.class);

    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("OkrReminderJob.processJob");
        log.debug("in OkrReminderJob:processJob method");
        // Boolean.valueOf gives false for a missing (null) setting or for any text other than
        // "true" in any case, so reminders stay off unless both settings say true.
        boolean okrReminderEnabled = Boolean.valueOf(StaticAccessor.getSettingsService().get("OKR_REMINDERS_ENABLED"));
        boolean okrEnabled = Boolean.valueOf(StaticAccessor.getSettingsService().get("okr_enabled"));
        ObjectiveService objectiveService = StaticAccessor.getObjectiveService();

        if (okrReminderEnabled && okrEnabled) {
            try {
                String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                Map<String, List<ObjectiveKeyResult>> reminderMap = new HashMap<>();
                // page starts at 0 because the loop increments it before the first query, so the
                // first request is for page 1.
                int page = 0;
                int pageSize = 100;

                //Get the okrs due for a reminder, page by page
                Filter filter = new Filter(page, pageSize, null, null);

                UserService userService = StaticAccessor.getUserService();
                I18nResolver i18n = StaticAccessor.getI18n();
                TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
                ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

                // 0 means the page count is not known yet; it is taken from the first result set
                // only, so pages added or removed during the run don't change how far the loop
                // goes.
                int totalPages = 0;
                MailSender sender = new MailSender();

                do {
                    page++;
                    filter.setPage(page);

                    UpraiseSearchResults<ObjectiveKeyResult> results = objectiveService.getReminderOkrs(filter);
                    // If the first call reports 3 pages, pages 1, 2 and 3 are fetched; if it
                    // reports 0, totalPages stays 0 and the loop stops after page 1.
                    totalPages = totalPages == 0 ? results.getPages() : totalPages;

                    List<ObjectiveKeyResult> list = results.getResults();
                    for (ObjectiveKeyResult okr : list) {
                        List<ObjectiveKeyResult> okrs;
                        if (reminderMap.containsKey(okr.getOwner())) {
                            okrs = reminderMap.get(okr.getOwner());
                        } else {
                            // The flush happens only when a new owner would become the 51st entry,
                            // so owners already in the map keep collecting key results. An owner
                            // whose entry was sent in an earlier batch starts a fresh list here
                            // and gets a separate mail.
                            if (reminderMap.size() == 50) {
                                sendReminderMails(reminderMap, templateRenderer, i18n, sender, baseUrl, userService, loggedInJiraUser);
                                reminderMap.clear();
                                // Short pause between batches of mails
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // Restoring the interrupt flag keeps the interruption visible
                                    // to the scheduler thread; returning here skips the remaining
                                    // owners and the updateReminders call.
                                    Thread.currentThread().interrupt();
                                    log.warn("OkrReminderJob interrupted, stopping reminder mails", e);
                                    return;
                                }
                            }
                            okrs = new ArrayList<>();
                        }
                        okrs.add(okr);
                        // The put matters only for a new owner; for an existing owner it stores
                        // the same list again.
                        reminderMap.put(okr.getOwner(), okrs);
                    }
                } while (page < totalPages);
                //Send any remaining mails
                sendReminderMails(reminderMap, templateRenderer, i18n, sender, baseUrl, userService, loggedInJiraUser);
            } catch (RenderingException e) {
                // A failed template render or IO error in any batch ends the job here, skipping
                // later owners and updateReminders.
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        objectiveService.updateReminders();
        TimeLogger.logExit("OkrReminderJob.processJob");
    }

    /**
     * Sends one mail per map entry. It resolves the owner key to UserDetails through UserService,
     * renders kr_reminder_email.vm with the i18n resolver, constants map, owner, key result list
     * and base URL, and addresses the mail to the owner's key. It does not clear the map; the
     * caller does that. The first render or IO exception propagates and leaves the remaining
     * entries unsent.
     */
    private void sendReminderMails(Map<String, List<ObjectiveKeyResult>> reminderMap, TemplateRenderer templateRenderer, I18nResolver i18n, MailSender sender, String baseUrl, UserService userService, ApplicationUser loggedInJiraUser) throws RenderingException, IOException {
        Iterator<Map.Entry<String, List<ObjectiveKeyResult>>> itr = reminderMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, List<ObjectiveKeyResult>> entry = itr.next();
            // The owner is looked up on behalf of the user taken from the Jira authentication
            // context in processJob.
            UserDetails owner = userService.findJiraUser(loggedInJiraUser, entry.getKey());
            List<ObjectiveKeyResult> okrs = entry.getValue();
            Map<String, Object> context = new HashMap<>();
            context.put("i18n", i18n);
            context.put("constants", Constants.getConstantsMap());
            context.put("owner", owner);
            context.put("okrs", okrs);
            context.put("baseUrl", baseUrl);
            String subject = i18n.getText("upraise.kr.reminder.email.subject");
            StringWriter bodyWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/kr_reminder_email.vm", context, bodyWriter);
            String body = bodyWriter.toString();
            EmailMessage email = new EmailMessage();
            email.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);
            Set<String> toUser = new HashSet<String>();
            toUser.add(owner.getKey());
            email.setTo(toUser);
            email.setSubject(subject);
            email.setBody(body);
            sender.sendEmail(email);
        }
    }
}
