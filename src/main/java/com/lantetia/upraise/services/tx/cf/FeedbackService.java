/*
 * Declares the transactional feedback operations. They cover create, read, update and delete of
 * feedback, issue-level summaries, team and tag summaries, trend and line-chart data, and insight
 * details. They also cover dashboard statistics and counts, label cleanup, filtered search with a
 * matching count, and a user's feedback to-do list.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.models.cf.Feedback;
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
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;
import java.util.Map;

@Transactional
public interface FeedbackService {

	Feedback createFeedback(Feedback feedback);

	Feedback retrieveFeedback(Long feedbackId);

	Feedback updateFeedback(Feedback feedback);

	void deleteFeedback(Long feedbackId);

	boolean isFeedbackAssociatedWithIssue(String issueKey);

	IssueFeedbackSummary getIssueFeedbackSummary(Long companyId,
			String loggedInUser, String issueKey);

	List<UserFeedbackSummary> getTeamFeedbackSummary(Long companyId,
			String loggedInUserId, FeedbackSearchFilter filter);

	UserFeedback getTeamMemberFeedbackDetail(Long companyId,
			String loggedInUserId, String userId, FeedbackSearchFilter filter);

	List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId);

	List<Feedback> findByTagId(Long feedbackTagId);

	FeedbackTrend getFeedbacksTrend(Long companyId, int value, int type);

	LineChartTrend getLineChartsTrend(Long companyId, String loggedAppUser,
			String userId, int months, Long tagId,
			FeedbackSearchFilter feedbackSearchFilter);

	UserFeedbackResult getInsightViewDetails(Long companyId, String loggedAppUser,
			FeedbackSearchFilter feedbackSearchFilter);

	/**
	 * Returns named counts under fixed string keys such as feedbacksGivenCount; the implementation
	 * defines the full key set.
	 */
	Map<String, Integer> getContinuousFeedbackStatistics();

	int totalCompanyDashboardCount();

	List<Long> findFeedbacksAndDeleteLabels(Label label);

	/**
	 * searchFeedback and searchFeedbackCount take the same filter type, so one filter object can
	 * drive both a result page and its total.
	 */
	FeedbackSearchResults searchFeedback(FeedbackSearchFilter filter);
	int searchFeedbackCount(FeedbackSearchFilter filter);

	/**
	 * Overloads the company-only tag summary with a logged-in user, a target user and a search
	 * filter.
	 */
	List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId, String loggedAppUser, String userId,
			FeedbackSearchFilter feedbackSearchFilter);

	/**
	 * Receives a results container together with a record count and returns the container produced
	 * by the implementation.
	 */
	TodoSearchResults getFeedbackTodos(int noOfRecords, TodoSearchResults results, User curUser);

	int countTotalFeedbacks();
	
}
