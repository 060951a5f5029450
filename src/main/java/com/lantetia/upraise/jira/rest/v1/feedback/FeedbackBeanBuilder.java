/*
 * Converts Feedback model objects into FeedbackBean REST representations. User and team conversion
 * is handed to the injected UserBeanBuilder and TeamBeanBuilder, and I18nResolver turns the
 * numeric sharing mode into display text. buildSearchResults wraps one page of
 * FeedbackSearchResults by calling build once per feedback, then attaches Jira's configured date
 * and date-time formats. Optional parts (shared teams and users, tag, labels) are set only when
 * the source data is present, so otherwise those bean fields stay unset.
 */
package com.lantetia.upraise.jira.rest.v1.feedback;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.common.SharingBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBeanBuilder;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTeamSharing;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedbackBeanBuilder {

    private final UserBeanBuilder userBeanBuilder;
    private final TeamBeanBuilder teamBeanBuilder;
    
    private final I18nResolver i18n;
    
    public FeedbackBeanBuilder(UserBeanBuilder userBeanBuilder, TeamBeanBuilder teamBeanBuilder, I18nResolver i18n) {
        this.userBeanBuilder = userBeanBuilder;
        this.teamBeanBuilder = teamBeanBuilder;
        this.i18n = i18n;
    }

    /**
     * Returns the shared immutable empty list from Collections in place of null, so callers can
     * loop without a null check but must not add to the result.
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }
    
	public FeedbackBean build(Feedback feedback){
    	FeedbackBean f = new FeedbackBean();
    	f.setId(feedback.getID());
    	f.setMessage(feedback.getMessage());
    	
    	UserBean creator = this.userBeanBuilder.buildShort(feedback.getCreator(), null /*profilePageUri*/, feedback.getCreatorDetails());
    	f.setCreator(creator);

    	// Only the first receiver is mapped, so getReceivers must return a non-empty list or
    	// get(0) throws.
    	UserBean receiver = this.userBeanBuilder.buildShort(feedback.getReceivers().get(0), null /*profilePageUri*/, feedback.getReceiverDetails());
    	f.setReceiver(receiver);
    	
    	SharingBean sharings = new SharingBean();
    	// Starts empty, so a sharedWith value matching none of the three constants leaves the
    	// sharing type as an empty string. getSharedWith is unboxed below and must not be null.
    	String shareWith ="";
    	// sharedWith: 3 = selected users/teams, 1 = all, 2 = none
    	if(feedback.getSharedWith().intValue() == Feedback.SHARED_WITH_SELECTED)
    	{
    		shareWith =  i18n.getText("upraise.shared.with.selected.users.groups");
    		
    		// The teams list is set only when team sharings exist, so otherwise teams stays null.
    		// Entries whose team is null are skipped, so the list can still end up empty.
    		if(feedback.getFeedbackTeamSharings() != null && feedback.getFeedbackTeamSharings().size() >0){
    			List<TeamBean> teams = new ArrayList<TeamBean>();
    			for(FeedbackTeamSharing ts: feedback.getFeedbackTeamSharings())
    			{
    				if(ts.getTeam()!= null)
    				{
    					TeamBean bean = this.teamBeanBuilder.buildShort(ts.getTeam());
    					teams.add(bean);
    				}
    			}
    			sharings.setTeams(teams);
        	}

        	if(feedback.getFeedbackSharings()!= null && feedback.getFeedbackSharings().size() >0)
        	{
        		List<UserBean> users = new ArrayList<UserBean>();
        		for(FeedbackSharing fs: feedback.getFeedbackSharings())
        		{
        			// Sharings without a username are skipped, and each remaining user is built
        			// from the details already attached to the sharing.
        			if(fs.getUsername()!= null)
        			{
        				UserBean bean = this.userBeanBuilder.buildShort(fs.getUsername(), null /*profilePageUri*/, fs.getUserDetails());
        				users.add(bean);
        			}
        		}
        		
        		sharings.setUsers(users);
        	}
    	}
    	else if(feedback.getSharedWith().intValue() == Feedback.SHARED_WITH_ALL){
    		shareWith =  i18n.getText("upraise.shared.with.all");
    	}
    	else if(feedback.getSharedWith().intValue() == Feedback.SHARED_WITH_NONE){
    		shareWith = i18n.getText("upraise.none.text");
    	}
    	sharings.setType(shareWith);
    	f.setSharing(sharings);
    	
    	if(feedback.getFeedbackTag()!= null)
    	{
    		IdNameBean tag = new IdNameBean(feedback.getFeedbackTag().getId(), feedback.getFeedbackTag().getText());
    		f.setFeedbackTag(tag);
    	}
    		
    	// An empty label list leaves labels unset rather than producing an empty array.
    	if(feedback.getLabels()!= null && feedback.getLabels().size() >0)
    	{
    		List<IdNameBean> labels = new ArrayList<IdNameBean>();
    		for(Label l :feedback.getLabels())
    		{
    			IdNameBean lb = new IdNameBean(l.getId(), l.getName());
    			labels.add(lb);
    		}
    		f.setLabels(labels);
    	}
    	
    	f.setResourceId(feedback.getResourceId());
    	f.setResourceType(feedback.getResourceType());
    	f.setCreated(feedback.getCreated());
    	f.setModified(feedback.getModified());
    	
    	return f;
    }
    
    public SearchResultsBean<FeedbackBean> buildSearchResults(FeedbackSearchResults results){
    	// A null result yields an empty page with startAt, maxResults and total all zero, so
    	// callers always get a bean.
    	if(results ==null)
    		return new SearchResultsBean<FeedbackBean>(0,0,0,new ArrayList<FeedbackBean>());
    	
    	int startAt = results.getStartAt();
    	int maxResults = results.getPageSize();
    	int total = results.getTotalRows();
    	
    	List<Feedback> feedbacks = results.getFeedbacks();
    	
    	List<FeedbackBean> feedbackResults = new ArrayList<FeedbackBean>();
    	FeedbackBean fb;
    	
    	// Builds one bean per feedback and keeps the search order. getFeedbacks must not be null
    	// here, since the loop has no guard.
    	for(Feedback obj: feedbacks)
    	{
    		fb = this.build(obj);
    		feedbackResults.add(fb);
    	}
    	
    	SearchResultsBean<FeedbackBean> beanResults = new SearchResultsBean<FeedbackBean>(startAt, maxResults, total, feedbackResults);
    	
		// Both formats come from Jira's application properties, which fall back to Jira's defaults
		// when unset, so clients can format the created and modified values the same way Jira
		// does.
		String dateTimeFormat  = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
		
		String dateFormat  = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

		beanResults.setDateTimeFormat(dateTimeFormat);
    	beanResults.setDateFormat(dateFormat);
    	
    	return beanResults;
    }
}
