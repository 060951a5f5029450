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

    public boolean isFeedbackAssociatedWithIssue(String issueId);

    public IssueFeedbackSummary getIssueFeedbackSummary(Long projectId, String status, String issueKey);

    public UserFeedbackResult getInsightViewDetails(Long projectId, String targetUser,FeedbackSearchFilter searchFilter);

    public List<FeedbackTagSummary> getFeedbackTagSummary(Long projectId);

    public FeedbackTrend getFeedbacksTrend(Long projectId, int days, int futuredays);

    public List<FeedbackTagSummary> getFeedbackTagSummary(Long projectId, String days, String futuredays, FeedbackSearchFilter searchFilter);

    public LineChartTrend getLineChartsTrend(Long projectId, String days, String futuredays, int period, Long timeInterval,FeedbackSearchFilter searchFilter);

    public int totalCompanyDashboardCount();

    public List<Long> findFeedbacksAndDeleteLabels(Label oldLabel);

    public FeedbackSearchResults searchFeedback(FeedbackSearchFilter searchFilter);

    public int searchFeedbackCount(FeedbackSearchFilter searchFilter);

    public int countTotalFeedbacks();
}
