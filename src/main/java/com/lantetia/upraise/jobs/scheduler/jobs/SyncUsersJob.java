package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.dao.user.activeobjects.UserDAOImpl;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job for synchronizing the user's information in the system with the
 * JIRA user directory
 */

public class SyncUsersJob extends UpraiseBaseJobRunner {

    private static final Logger log = LoggerFactory.getLogger(SyncUsersJob.class);

    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("SyncUsersJob.processJob");
        log.debug("in SyncUsersJob:processJob method");
        String statusCsv = (String)request.getJobConfig().getParameters().get("csvString");
        long[] statuses = Util.splitToLong(statusCsv, ",");
        if (statuses == null) return;
        String loggedInUser = (String)request.getJobConfig().getParameters().get("loggedInUser");
        UserService userService= StaticAccessor.getUserService();
        UserManager userManager = ComponentAccessor.getUserManager();
        int page = 1, pageSize = 100;
        UserFilter filter = new UserFilter(page, pageSize);
        filter.setStatus(statuses);
        filter.setHasEditAnyUserPermission(true);
        filter.setCheckLimitedRollout(false);
        // Set the order as OLDEST FIRST (ASC) to maintain the consistency in pagination
        filter.setSortBy ("CREATED");
        filter.setSortOrder ("ASC");
        UserDAOImpl.log.debug("In SyncUsersJob");
        UpraiseSearchResults<User> result;
        do{
            result = userService.findUsers(null, filter);
            boolean incrementPage = true;
            if(result != null && result.getResults() != null){
                for(User syncMe: result.getResults()){
                    try{
                        String userName = syncMe.getUsername();
                        ApplicationUser jiraUser = userManager.getUserByKey(userName);
                        if(jiraUser != null){
                            String displayName = jiraUser.getDisplayName();
                            String username = jiraUser.getUsername();
                            boolean isActive = jiraUser.isActive();
                            // Since the search results are a live list being updated in the job,
                            // if the userService.updateJIRAUserDetails is called whereby a user's fullname/username is changed,
                            // the pagination is effected by the search results which may miss out some users in the list.
                            // Therefore, in such cases, the page is not incremented. These users with changed respective details are also updated while sending this list of users
                            boolean detailsChanged = isActive != syncMe.isActive() || syncMe.isDeleted();
                            userService.updateJIRAUserDetails(syncMe.getId(), displayName, username, isActive, loggedInUser);
                            if(syncMe.isDeleted()){
                                userService.updateIsDeletedFlag(syncMe.getId(), false, loggedInUser);
                            }
                            if(detailsChanged){
                                incrementPage = false;
                            }
                        }else{
                            if(!syncMe.isDeleted()){
                                userService.updateIsDeletedFlag(syncMe.getId(), true, loggedInUser);
                                incrementPage = false;
                            }else{
                                if(syncMe.isActive()){
                                    userService.updateIsActiveFlag(syncMe.getId(), false, loggedInUser);
                                    incrementPage = false;
                                }
                            }
                        }
                    }catch(Exception e){
                        log.error("Error in SyncUsersJob processJob method ", e);
                    }
                }
            }
            if(incrementPage){
                page++;
                filter.setPage(page);
            }
        }while(result != null && result.hasNext());
        TimeLogger.logExit("SyncUsersJob.processJob");
    }
}
