/*
 * Declares how feedback is stored and reported on. It has create, read, update and delete by ID,
 * issue-linked lookups keyed by an issue key string, and reporting queries that return summary,
 * trend and search value objects. Most reporting methods take a company ID and a
 * FeedbackSearchFilter. Results come back as the value objects from the vos package rather than as
 * Feedback entities.
 */
package com.lantetia.upraise.dao.cf;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackTagSummary;
import com.lantetia.upraise.vos.FeedbackTrend;
import com.lantetia.upraise.vos.IssueFeedbackSummary;
import com.lantetia.upraise.vos.LineChartTrend;
import com.lantetia.upraise.vos.UserFeedbackResult;

import java.util.List;

public interface FeedbackDAO {

    public Feedback createFeedback(Feedback feedback);

    public Feedback retrieveFeedback(Long id);

    public Feedback updateFeedback(Feedback feedback);

    public void deleteFeedback(Long feedbackId);

    public boolean isFeedbackAssociatedWithIssue(String issueKey);

    public IssueFeedbackSummary getIssueFeedbackSummary(Long companyId, String loggedInUserId, String issueKey);

    public UserFeedbackResult getInsightViewDetails(Long companyId, String loggedInUserId,FeedbackSearchFilter filter);

    public List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId);

    public FeedbackTrend getFeedbacksTrend(Long companyId, int value, int type);

    /**
     * Overload of the company-only tag summary that also takes the logged-in app user, a user ID
     * and a search filter.
     */
    public List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId, String loggedAppUser, String userId, FeedbackSearchFilter feedbackSearchFilter);

    /**
     * Combines the same user and filter arguments with a month count and a single tag ID,
     * returning a line chart trend.
     */
    public LineChartTrend getLineChartsTrend(Long companyId, String loggedAppUser, String userId, int months, Long tagId,FeedbackSearchFilter feedbackSearchFilter);

    public int totalCompanyDashboardCount();

    /**
     * Takes the label being removed and returns a list of feedback IDs rather than Feedback
     * objects.
     */
    public List<Long> findFeedbacksAndDeleteLabels(Label oldLabel);

    public FeedbackSearchResults searchFeedback(FeedbackSearchFilter searchFilter);

    /**
     * Takes the same filter type as searchFeedback, so one filter object can give both a result
     * page and its count.
     */
    public int searchFeedbackCount(FeedbackSearchFilter searchFilter);

    public int countTotalFeedbacks();
}
