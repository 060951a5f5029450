/*
 * Implements the feedback service over two DAOs. Feedback queries and persistence go to the
 * feedback DAO, while feedback requests go to the request DAO: the requests branch of search and
 * count, the request part of the statistics, and the to-do list. Whenever requests are searched,
 * the current Jira user is read from the authentication context, so those paths need a logged-in
 * user. The class holds no state beyond the two final DAO references.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.dao.cf.FeedbackDAO;
import com.lantetia.upraise.dao.cf.FeedbackRequestDAO;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackTagSummary;
import com.lantetia.upraise.vos.FeedbackTrend;
import com.lantetia.upraise.vos.IssueFeedbackSummary;
import com.lantetia.upraise.vos.LineChartTrend;
import com.lantetia.upraise.vos.UserFeedback;
import com.lantetia.upraise.vos.UserFeedbackResult;
import com.lantetia.upraise.vos.UserFeedbackSummary;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackServiceImpl implements FeedbackService {

	private final FeedbackDAO dao;
	/**
	 * Request DAO, used only for request searches and to-do items; plain feedback never goes
	 * through it.
	 */
	private final FeedbackRequestDAO reqDao;

	public FeedbackServiceImpl(FeedbackDAO dao, FeedbackRequestDAO reqDao) {
		this.dao = dao;
		this.reqDao = reqDao;
	}

	@Override
	public Feedback createFeedback(Feedback feedback) {
		return dao.createFeedback(feedback);
	}

	@Override
	public Feedback retrieveFeedback(Long feedbackId) {
		return dao.retrieveFeedback(feedbackId);
	}

	@Override
	public Feedback updateFeedback(Feedback feedback) {
		return dao.updateFeedback(feedback);
	}

	@Override
	public void deleteFeedback(Long feedbackId) {
		dao.deleteFeedback(feedbackId);
	}

	@Override
	public boolean isFeedbackAssociatedWithIssue(String issueKey) {
		return dao.isFeedbackAssociatedWithIssue(issueKey);
	}

	@Override
	public IssueFeedbackSummary getIssueFeedbackSummary(Long companyId,
			String userId, String issueKey) {
		return dao.getIssueFeedbackSummary(companyId, userId, issueKey);
	}

	/**
	 * Builds the dashboard statistics map from five keyword counts against the feedback DAO plus
	 * one request search for the current user.
	 */
	@Override
	public Map<String, Integer> getContinuousFeedbackStatistics() {
		// One filter variable is reassigned per keyword, and each FeedbackSearchFilter is built
		// from only its search-by string.
		FeedbackSearchFilter filter;
		Map<String, Integer> stats = new HashMap<String, Integer>();

		filter = new FeedbackSearchFilter("feedbacks-given");
		int givenCount = dao.searchFeedbackCount(filter);
		stats.put("feedbacksGivenCount", givenCount);

		filter = new FeedbackSearchFilter("feedbacks-received");
		int receivedCount = dao.searchFeedbackCount(filter);
		stats.put("feedbacksReceivedCount", receivedCount);
		
		filter = new FeedbackSearchFilter("feedbacks-shared");
		int sharedCount = dao.searchFeedbackCount(filter);
		stats.put("feedbacksSharedCount", sharedCount);
		
		filter = new FeedbackSearchFilter("feedbacks-not-shared");
		int notSharedCount = dao.searchFeedbackCount(filter);
		// The key differs from the keyword here: the not-shared count is stored as
		// personalNotesCount.
		stats.put("personalNotesCount", notSharedCount);
		
		
		filter = new FeedbackSearchFilter("feedbacks-shared-with-all");
		int sharedWithAllCount = dao.searchFeedbackCount(filter);
		stats.put("feedbacksSharedWithAllCount", sharedWithAllCount);
		
		FeedbackSearchResults reqResult;
		int total, sent;
		// The logged-in user is read once and used both to scope the request search and to tell
		// sent requests from received ones.
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		filter = new FeedbackSearchFilter("feedbacks-requests");
		// A null company id is passed, so only the user key and filter are supplied to the request
		// search.
		reqResult = reqDao.getFeedbackRequests(null, loggedInUser.getKey(),filter);
		List<FeedbackRequest> lst = reqResult.getFeedbackRequests();
		// total is the DAO's total-row count, while the loop below counts only the requests in the
		// returned list, so sent reflects just that list.
		total = reqResult.getTotalRows();
		sent = 0;
		// A request counts as sent when its creator equals the current user's key; for example, 10
		// total rows with 3 matching creators gives 3 sent and 7 received.
		for (FeedbackRequest feedbackRequest : lst) {
			if(feedbackRequest.getCreator().equals(loggedInUser.getKey()))
				sent++;
		}
		
		stats.put("feedbackRequestCount", total);
		stats.put("feedbackRequestsSentCount", sent);
		// Received is derived as total minus sent rather than counted, so every request not
		// created by the user counts as received.
		stats.put("feedbackRequestsReceivedCount", (total - sent));
		
		return stats;
	}

	@Override
	public List<UserFeedbackSummary> getTeamFeedbackSummary(Long companyId,
			String userId, FeedbackSearchFilter filter) {
		return null;
	}

	@Override
	public UserFeedback getTeamMemberFeedbackDetail(Long companyId,
			String loggedInUserId, String userId, FeedbackSearchFilter filter) {
		return null;
	}

	@Override
	public List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId) {
		return dao.getFeedbackTagSummary(companyId);
	}

	@Override
	public List<Feedback> findByTagId(Long feedbackTagId) {
		return null;
	}

	@Override
	public FeedbackTrend getFeedbacksTrend(Long companyId, int value, int type) {
		return dao.getFeedbacksTrend(companyId, value, type);
	}

	@Override
	public LineChartTrend getLineChartsTrend(Long companyId,
			String loggedAppUser, String userId, int months, Long tagId,
			FeedbackSearchFilter feedbackSearchFilter) {
		return dao.getLineChartsTrend(companyId,loggedAppUser,userId,months,tagId,feedbackSearchFilter);
	}

	@Override
	public UserFeedbackResult getInsightViewDetails(Long companyId,
			String loggedAppUser, FeedbackSearchFilter feedbackSearchFilter) {
		return dao.getInsightViewDetails(companyId,loggedAppUser, feedbackSearchFilter);
	}

	@Override
	public List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId,
			String loggedAppUser, String userId,
			FeedbackSearchFilter feedbackSearchFilter) {
		return dao.getFeedbackTagSummary(companyId,loggedAppUser,userId,feedbackSearchFilter);
	}

	@Override
	public int totalCompanyDashboardCount() {
		return dao.totalCompanyDashboardCount();
	}

	@Override
	public List<Long> findFeedbacksAndDeleteLabels(Label label) {
		return dao.findFeedbacksAndDeleteLabels(label);
	}

	@Override
	public FeedbackSearchResults searchFeedback(FeedbackSearchFilter filter) {
		// Routes on the filter's search-by keyword: feedbacks-requests goes to the request DAO for
		// the current user, any other keyword goes to the feedback DAO.
		if(filter.getSearchBy().equals("feedbacks-requests"))
		{
			com.atlassian.jira.user.ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			return reqDao.getFeedbackRequests(null, loggedInUser.getKey(),filter);
		}
		else
			return dao.searchFeedback(filter);
	}

	@Override
	public int searchFeedbackCount(FeedbackSearchFilter filter) {
		// Mirrors the routing in searchFeedback so that counts match results; for requests, the
		// count is the total-row value of a full request search.
		if(filter.getSearchBy().equals("feedbacks-requests"))
		{
			com.atlassian.jira.user.ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			return reqDao.getFeedbackRequests(null, loggedInUser.getKey(),filter).getTotalRows();
		}
		else
			return dao.searchFeedbackCount(filter);
	}

	@Override
	public TodoSearchResults getFeedbackTodos(int noOfRecords, TodoSearchResults results, User curUser) {
		// The passed results object is replaced by whatever the request DAO returns, and that is
		// what the caller gets back.
		results = reqDao.getFeedbackTodos(noOfRecords, results, curUser);
		return results;
	}

	@Override
	public int countTotalFeedbacks() {
		return dao.countTotalFeedbacks();
	}


}
