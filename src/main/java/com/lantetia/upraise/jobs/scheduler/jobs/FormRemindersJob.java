/*
 * Sends reminder emails for one form distribution, as a scheduled job that reads the distribution
 * id from its job parameters. When the distribution is active and not deleted, it pages through
 * the distribution's users 25 at a time. For each record that is not closed, it renders one shared
 * reminder template. It then picks the recipient from the workflow name and the record's status:
 * the person whose turn it is, or both the user and the reviewer in the parallel workflows.
 * Afterwards it always stamps the distribution with the current date as its reminder-sent time,
 * whether or not any mail went out.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job to send Form Distribution Reminder(To the users that have not responded for the Distribution)
 *
 */
public class FormRemindersJob extends UpraiseBaseJobRunner {


    /**
     * Class-wide logger for the debug trace of each run and for template rendering failures, which
     * are logged rather than rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(FormRemindersJob.class);


    /**
     * Entry point called by the scheduler. The job config must carry a Long under the key
     * "distributionId", which is passed to every form-service call. No value is returned. Outcomes
     * are the emails sent and the reminder date written at the end.
     */
    @Override
    public void processJob(JobRunnerRequest jobRunnerRequest) {

        // Paired with logExit at the end of the method. The exit is logged only when the method
        // finishes without throwing.
        TimeLogger.logEntry("FormRemindersJob.processJob");
        log.debug("in FormRemindersJob:processJob method");

        // The cast requires the parameter to be stored as a Long. A parameter of another type
        // throws ClassCastException here, before anything is looked up or sent.
        Long distId = (Long) jobRunnerRequest.getJobConfig().getParameters().get("distributionId");

        log.debug("for distribution id = " + distId);


        // Loaded once and reused on every page: its deleted flag and status gate the whole run,
        // its title feeds the subject, and its workflow name picks the branch.
        Distribution distribution = StaticAccessor.getFormService().findDistribution(distId);

        // The renderer and the i18n resolver are fetched once here and shared by every message in
        // the run.
        TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
        I18nResolver i18n = StaticAccessor.getI18n();

        // check if the distribution is not deleted, if its not deleted and the status of the distribution is
        // 1 then only reminder have to send
        if (!distribution.getIsDeleted() && distribution.getStatus() == Constants.DISTRIBUTION_ACTIVE) {

            // A single sender instance serves every email across all pages and branches.
            MailSender mailSender = new MailSender();
            // Starts at 0 because the loop increments it before the first fetch, so the first page
            // requested is page 1.
            int pageNum = 0;
            // Records fetched per service call. With 60 recipients, a service that reports 3 pages
            // would be read as pages 1, 2 and 3.
            int pageSize = 25;

            // use filter to get page wise data
            Filter filter = new Filter(pageNum, pageSize, null, null);
            // Replaced on every pass of the loop. Only the current page's results are kept.
            UpraiseSearchResults<DistributionUser> duResults = null;


            //get the workflow here
            Workflow wf = distribution.getWorkflow();

            // Zero means the page count is not yet known. It is set from the first fetch and then
            // held fixed, so a change in the user count mid-run does not change how many pages are
            // read.
            int pages = 0;
            // A do-while so at least one page is always fetched. If the first fetch reports 0
            // pages, pages stays 0 and the loop ends after that single page, because 1 < 0 is
            // false.
            do {

                pageNum++;
                // The filter object is reused, so only its page number changes between fetches.
                // Page size stays 25.
                filter.setPage(pageNum);
                // Fetches the current page of this distribution's users.
                duResults = StaticAccessor.getFormService().findDistributionUsers(distId, filter);

                //pass pages only from the first iteration
                pages = pages == 0 ? duResults.getPages() : pages;
                // A null list skips the page's work, but the loop still advances to the next page
                // number.
                List<DistributionUser> duList = duResults.getResults();

                if (duList != null) {

                    // The subject is resolved from the message key with the distribution title as
                    // its argument. It is the same for every page, and is also passed into the
                    // template context.
                    String subject = i18n.getText("upraise.email.form.reminder.subject", distribution.getTitle());
                    // Base URL of the host application, passed into the template.
                    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

                    // if the workflow is self-reviewManager-signOff then do the following
                    if ("performance_review_self_first".equals(wf.getName())) {

                        // Sequential workflow: each status maps to a single recipient (the user,
                        // the reviewer or HR), so at most one email is sent per record.
                        for (DistributionUser du : duList) {
                            //get the current state of the workflow if its closed then skip it
                            if (du.getIsClosed()) {
                                continue;
                            }

                            // The template reads these five keys. "dUser" is the current record,
                            // so each rendered body is specific to that user.
                            Map<String, Object> context = new HashMap();
                            context.put("i18n", i18n);
                            context.put("subject", subject);
                            context.put("baseUrl", baseUrl);
                            context.put("dUser", du);
                            context.put("distribution", distribution);

                            StringWriter sw = new StringWriter();
                            try {
                                // Rendering happens before the status check, so a record whose
                                // status matches no branch below is rendered but not mailed.
                                templateRenderer.render("/templates/upraise/mail/form_reminder_mail.vm", context, sw);
                            } catch (RenderingException e) {
                                // A rendering failure skips only this record. The rest of the page
                                // and later pages are still processed.
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            } catch (IOException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            }

                            //get the context rendered html and set as email body
                            String body = sw.toString();
                            // The body, subject and type are shared by whichever recipients are
                            // chosen below. Only the recipient set differs.
                            EmailMessage em = new EmailMessage();
                            em.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS);
                            em.setSubject(subject);
                            em.setBody(body);

                            // In Self-Manager-SignOff first Self will review Form , then it moves to Manager(Reviewer) who will view and apply review,
                            // then the hr will do the signoff
                            if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()) {

                                // One-element set holding the form owner's username. The message
                                // goes only to that user.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getUser().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);

                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus()) {

                                // These statuses mean the owner's part is done, so the reminder
                                // goes to the reviewer instead.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getReviewer().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);


                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()) {

                                // After the reviewer signs off, HR is the only party reminded in
                                // this workflow.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getHr().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);
                            }

                        }
                        // if the workflow is self-manager parallel then do the following
                    } else if ("performance_review_self_manager_parallel".equals(wf.getName())) {

                        // Parallel workflow: while both sides are still filling in the form, the
                        // user and the reviewer each get their own email.
                        for (DistributionUser du : duList) {
                            //get the current state of the workflow if its closed then skip it
                            if (du.getIsClosed()) {
                                continue;
                            }

                            Map<String, Object> context = new HashMap();
                            context.put("i18n", i18n);
                            context.put("subject", subject);
                            context.put("baseUrl", baseUrl);
                            context.put("dUser", du);
                            context.put("distribution", distribution);

                            StringWriter sw = new StringWriter();
                            try {
                                // Same template and context as every other branch. The recipient
                                // choice below is the only workflow-specific part.
                                templateRenderer.render("/templates/upraise/mail/form_reminder_mail.vm", context, sw);
                            } catch (RenderingException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            } catch (IOException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            }

                            //get the context rendered html and set as email body
                            String body = sw.toString();
                            EmailMessage em = new EmailMessage();
                            em.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS);
                            em.setSubject(subject);
                            em.setBody(body);

                            // In Self-Manager-Parallel, Both self and manager work parallel, they both fill form parallel and do signoff at last
                            if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()) {

                                // The same message object is sent twice. Its recipient set is
                                // replaced between the sends, so the user and the reviewer each
                                // receive a message addressed to them alone.
                                Set<String> toUser1 = new HashSet<String>();
                                toUser1.add(du.getUser().getUsername());
                                em.setTo(toUser1);
                                mailSender.sendEmail(em);

                                // Second send for the same record, this one to the reviewer.
                                Set<String> toUser2 = new HashSet<String>();
                                toUser2.add(du.getReviewer().getUsername());
                                em.setTo(toUser2);
                                mailSender.sendEmail(em);

                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus()) {

                                // The reviewer has submitted or the form awaits sign-off, so only
                                // the owner is reminded.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getUser().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);

                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus()) {

                                // The owner has submitted or signed off, or objectives are being
                                // imported, so only the reviewer is reminded.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getReviewer().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);


                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()) {

                                // In this workflow too, a reviewer sign-off moves the reminder to
                                // HR.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getHr().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);
                            }

                        }
                        // if the workflow is one-on-one discussions then do the following
                    } else if ("performance_review_one_on_one_discussions".equals(wf.getName())) {

                        // One-on-one workflow: both parties are reminded through more statuses
                        // than in the parallel workflow, including after either side has submitted
                        // and while awaiting sign-off.
                        for (DistributionUser du : duList) {
                            //get the current state of the workflow if its closed then skip it
                            if (du.getIsClosed()) {
                                continue;
                            }

                            Map<String, Object> context = new HashMap();
                            context.put("i18n", i18n);
                            context.put("subject", subject);
                            context.put("baseUrl", baseUrl);
                            context.put("dUser", du);
                            context.put("distribution", distribution);


                            StringWriter sw = new StringWriter();
                            try {
                                templateRenderer.render("/templates/upraise/mail/form_reminder_mail.vm", context, sw);
                            } catch (RenderingException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            } catch (IOException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            }

                            //get the context rendered html and set as email body
                            String body = sw.toString();
                            EmailMessage em = new EmailMessage();

                            em.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS);
                            em.setSubject(subject);
                            em.setBody(body);

                            // In 1-1-Disscussions both Self and Manager will fill the form parallel , then have one on one discussion with each other and reach a common conclusion after which form is signed off

                            if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus()) {

                                // Seven statuses map to two separate sends, first to the owner and
                                // then to the reviewer, reusing one message with its recipient set
                                // swapped.
                                Set<String> toUser1 = new HashSet<String>();
                                toUser1.add(du.getUser().getUsername());
                                em.setTo(toUser1);
                                mailSender.sendEmail(em);

                                Set<String> toUser2 = new HashSet<String>();
                                toUser2.add(du.getReviewer().getUsername());
                                em.setTo(toUser2);
                                mailSender.sendEmail(em);

                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()) {

                                // Unlike the sequential and parallel workflows, a reviewer
                                // sign-off here reminds the form owner, not HR.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getUser().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);

                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus()) {

                                // The owner has signed off or objectives are being imported, so
                                // only the reviewer is reminded.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getReviewer().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);
                            }

                        }

                    } else if ("assign_to_reviewer_manager".equals(wf.getName())) {

                        // Reviewer-assigned workflow: the reviewer is reminded while the form is
                        // open, in draft or reopened, and the assignee once it is submitted.
                        for (DistributionUser du : duList) {
                            //get the current state of the workflow if its closed then skip it
                            if (du.getIsClosed()) {
                                continue;
                            }

                            Map<String, Object> context = new HashMap();
                            context.put("i18n", i18n);
                            context.put("subject", subject);
                            context.put("baseUrl", baseUrl);
                            context.put("dUser", du);
                            context.put("distribution", distribution);


                            StringWriter sw = new StringWriter();
                            try {
                                templateRenderer.render("/templates/upraise/mail/form_reminder_mail.vm", context, sw);
                            } catch (RenderingException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            } catch (IOException e) {
                                log.error("Unable to render form reminder mail for distribution " + distId, e);
                                continue;
                            }

                            //get the context rendered html and set as email body
                            String body = sw.toString();
                            EmailMessage em = new EmailMessage();

                            em.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS);
                            em.setSubject(subject);
                            em.setBody(body);

                            if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()) {

                                // While the form is open, in draft or reopened, the reminder goes
                                // to the reviewer, not to the form owner.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getReviewer().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);
                            } else if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus()) {

                                // A submitted form is handed to the assignee, whose username
                                // becomes the sole recipient.
                                Set<String> toUser = new HashSet<String>();
                                toUser.add(du.getAssignedTo().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);
                            }
                        }


                    } else {
                        // for the other workflows, just do this for now
                        for (DistributionUser du : duList) {
                            //get the current state of the workflow if its closed then skip it
                            if (du.getIsClosed())   continue;
                            // Any other workflow name ends up here. The status is checked before
                            // rendering, so only records that will actually be mailed are
                            // rendered, unlike the branches above.
                            if (du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus() ||
                                    du.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()) {

                                Map<String, Object> context = new HashMap();
                                context.put("i18n", i18n);
                                context.put("subject", subject);
                                context.put("baseUrl", baseUrl);
                                context.put("dUser", du);
                                context.put("distribution", distribution);

                                StringWriter sw = new StringWriter();
                                try {
                                    templateRenderer.render("/templates/upraise/mail/form_reminder_mail.vm", context, sw);
                                } catch (RenderingException e) {
                                    log.error("Unable to render form reminder mail for distribution " + distId, e);
                                    // This continue moves to the next record in the page, because
                                    // the surrounding loop is the for over the page's records.
                                    continue;
                                } catch (IOException e) {
                                    log.error("Unable to render form reminder mail for distribution " + distId, e);
                                    continue;
                                }

                                //get the context rendered html and set as email body
                                String body = sw.toString();
                                EmailMessage em = new EmailMessage();
                                em.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS);
                                em.setSubject(subject);
                                em.setBody(body);

                                Set<String> toUser = new HashSet<String>();
                                // In this fallback branch the reviewer is the only recipient, for
                                // open, draft and reopened records.
                                toUser.add(du.getReviewer().getUsername());
                                em.setTo(toUser);
                                mailSender.sendEmail(em);
                            }

                        }

                    }//end of smallest if else(printing workflow specific emails)


                }//end of in-between if

            } while (pageNum < pages);

            //Sending complete let update the form dist data
        }
        // Runs outside the active check, so a deleted or inactive distribution is still stamped as
        // reminded even though no mail was sent.
        Date today = new Date();
        // Records the reminder date for this distribution id. It runs only after all pages have
        // been processed.
        StaticAccessor.getFormService().updateDistributionReminderSend(distId, today);
        TimeLogger.logExit("FormRemindersJob.processJob");
    }
}
