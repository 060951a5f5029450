/*
 * Distributes a form by starting one workflow entry per distribution user, paging through the
 * users 25 at a time. processJob resolves an acting user from the job parameter, then the
 * distribution's scheduler, then its last modifier, then the first HR admin, and starts every
 * entry as that user. Each started entry id is collected so that, if anything throws, the
 * distribution is reset to its configured state, the collected entries are killed and a failure
 * email is sent.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.notifications.NotificationsService;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.workflow.UpraiseWorkflow;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunnerRequest;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.InvalidEntryStateException;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.InvalidRoleException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributeFormsJob extends UpraiseBaseJobRunner{

	  private static final Logger log = LoggerFactory.getLogger(DistributeFormsJob.class);


	  @Override
	  public void processJob(JobRunnerRequest request) {
		  TimeLogger.logEntry("DistributeFormsJob.processJob");
		  log.debug("in DistributeFormsJob:processJob method");
		  Long distId  = (Long)request.getJobConfig().getParameters().get("distributionId");
		  log.debug("for distribution id = " + distId);
		  String loggedInUserStr = (String)request.getJobConfig().getParameters().get("loggedInUser");
		  // A null or unknown key leaves loggedInUser null and falls through to the fallbacks
		  // below.
		  ApplicationUser loggedInUser = (loggedInUserStr != null)?ComponentAccessor.getUserManager().getUserByKey(loggedInUserStr):null;
		  Distribution distribution = StaticAccessor.getFormService().findDistribution(distId);

		  if(loggedInUser == null && distribution.getScheduledBy() != null){
		  	  loggedInUser = ComponentAccessor.getUserManager().getUserByKey(distribution.getScheduledBy());
		  }
		  if(loggedInUser == null && distribution.getModifiedBy() != null){
			  loggedInUser = ComponentAccessor.getUserManager().getUserByKey(distribution.getModifiedBy());
		  }

		  // if no user could be resolved from the job, the scheduler or the last modifier,
		  // take the first HR Admin as loggedInUser.
		  if(loggedInUser == null){
			  List<User> admins = StaticAccessor.getUserService().findHRAdmins(null);
			  if(admins!=null && admins.size()>0){
				  loggedInUser = ComponentAccessor.getUserManager().getUserByKey(admins.get(0).getUsername());
			  }
		  }
		  // page is incremented before each fetch, so the first request is for page 1.
		  int page = 0;
		  int pageSize = 25;
		  Filter filter = new Filter(page,pageSize, null, null);
		  UpraiseSearchResults<DistributionUser> results = null;
		  int totalPages = 0;

		  // set to false when creating the workflows fails
		  boolean success = true;
		  String errorStackTrace = "";

		  // in case the job succeeds in creating workflows for some users and then fails in the middle,
		  // those workflows are killed.
		  List<Long> addedWorkflows = new ArrayList<Long>();
		  // du keeps the last user picked up, so on failure it names the user being processed when
		  // the error occurred, or stays null if the failure came before the first user.
		  DistributionUser du = null;
		  try {
			  do {
				  page++;
				  filter.setPage(page);
				  results = StaticAccessor.getFormService().findDistributionUsers(distId, filter);
				  // The page count is taken from the first non-zero report and kept. Example: a
				  // first result reporting 3 pages fetches pages 1, 2 and 3; a report of 0 pages
				  // ends the loop after page 1.
				  totalPages = (totalPages == 0)?results.getPages():totalPages;
				  List<DistributionUser> dus =   results.getResults();
				  if(dus!=null){
					  Workflow workflow =  distribution.getWorkflow();
					  // Marking the distribution active and distributed happens on every page that
					  // has results, before its users get workflows.
					  distribution.setStatus(Constants.DISTRIBUTION_ACTIVE);// distributed
					  StaticAccessor.getFormService().markDistributed(distribution.getId());
					  for(int i=0;i<dus.size();i++){
						  du = dus.get(i);
						  // Cache distribution on distribution user
						  du.setDistribution(distribution);
						  Map inputs = new HashMap();
						  // Add distribution user to inputs
						  inputs.put("distributionUser", du);
						  inputs.put("loggedInUser",loggedInUser);
						  com.opensymphony.workflow.Workflow wf = new UpraiseWorkflow(loggedInUser.getKey());
						  long entryId = wf.initialize(workflow.getName(), 1, inputs);
						  // Recorded only after initialize returns, so an entry whose initialize
						  // threw is not in the list.
						  addedWorkflows.add(entryId);
					  }
				  }
			  }while (page<totalPages);

		  } catch (InvalidActionException e) {
			  log.error("DistributeFormsJob:InvalidActionException ",e);
			  success = false;
			  errorStackTrace = Util.getStackTraceString(e);
		  } catch (InvalidRoleException e) {
			  log.error("DistributeFormsJob:InvalidRoleException ",e);
			  success = false;
			  errorStackTrace = Util.getStackTraceString(e);
		  } catch (InvalidInputException e) {
			  log.error("DistributeFormsJob:InvalidInputException ",e);
			  success = false;
			  errorStackTrace = Util.getStackTraceString(e);
		  }catch (InvalidEntryStateException e) {
			  log.error("DistributeFormsJob:InvalidEntryStateException ",e);
			  success = false;
			  errorStackTrace = Util.getStackTraceString(e);
		  } catch (WorkflowException e) {
			  log.error("DistributeFormsJob:WorkflowException ",e);
			  success = false;
			  errorStackTrace = Util.getStackTraceString(e);
		  }
		  catch (Throwable e) {
			  log.error("DistributeFormsJob:Exception ",e);
			  success = false;
			  errorStackTrace = Util.getStackTraceString(e);
		  }

		  if(!success){
			  // reset back distribution to configured state
			  StaticAccessor.getFormService().resetDistributionToConfigured(distribution.getId());

			  // kill our workflow entries (which would have been created)
			  com.opensymphony.workflow.Workflow wf = new UpraiseWorkflow(loggedInUser.getKey());
			  // A failure to kill one entry is logged and the loop goes on, so the remaining
			  // entries are still killed.
			  for(Long entryId: addedWorkflows){
				  try{
					  wf.changeEntryState(entryId, com.opensymphony.workflow.spi.WorkflowEntry.KILLED);// killed
				  }
				  catch(WorkflowException wfe){
					  log.error("Failed to kill workflow entry ",wfe);
				  }
			  }
			  // notify about the failed distribution
			  NotificationsService notificationsService = StaticAccessor.getNotificationsService();
			  // The stack trace captured from the caught error is passed along for the failure
			  // mail.
			  notificationsService.sendDistributionFailedMail(distribution, du, loggedInUser, errorStackTrace);
		  }
		  TimeLogger.logExit("DistributeFormsJob.processJob");
	  }

}
