/*
 * Turns form-distribution domain objects into REST response beans, with every label resolved
 * through the I18nResolver and every person turned into a UserBean through UserBeanBuilder.
 * build() extends buildShort(), and buildSearchResults() runs build() once per row of a result
 * page. buildDistributionUsers() splits on the 360-review flag: grouped wrappers go through
 * getDistributedResponse() and getResponseDetails(), while plain rows go through
 * getDistributionUserDetails(). buildDistributionUsersResponse() builds one user's details,
 * section scores and per-section tabs. It fills each tab by passing a shared field list down
 * through getUserFormResponseDetails() into buildUserFormResponse(), which appends one bean per
 * recognised field with help from setCommentBox() and setScore(). Each link is built by reading
 * the Jira base URL from application properties at the moment it is needed.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.FormTemplateResponderTypeEnum;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.form.SectionScore;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own beyond the two injected collaborators, so one instance can
 * serve any number of build calls in sequence.
 */
public class DistributionBeanBuilder
{

    /**
     * Resolves every message key used for output text, including distribution statuses, responder
     * types, anonymity rows, section titles and the "NA" placeholder.
     */
    private final I18nResolver i18n;
    /**
     * Used for every person shown in the output; each call here passes a username, null as the
     * second argument, and the matching details object.
     */
    private final UserBeanBuilder userBeanBuilder;
    /**
     * Written to only when a field's settings JSON cannot be read in buildUserFormResponse.
     */
    private static final Logger log = LoggerFactory.getLogger( DistributionBeanBuilder.class );

    /**
     * Neither argument is checked, so a null collaborator only fails later, at the first build
     * call that uses it.
     */
    public DistributionBeanBuilder( I18nResolver i18n, UserBeanBuilder userBeanBuilder )
    {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
    }

    /**
     * Copies only id, title and description; build() starts from this bean and adds everything
     * else, so it serves where a light reference is enough.
     */
    public DistributionBean buildShort( Distribution distribution )
    {


        return new DistributionBean( distribution.getId(),
            distribution.getTitle(), distribution.getDescription() );
    }

    /**
     * Optional dates are copied only when present, so a missing value leaves the bean field unset
     * rather than overwriting it with null. The distribution's form and its form template are
     * dereferenced without checks, so both must be non-null.
     */
    public DistributionBean build( Distribution distribution )
    {

        DistributionBean d = this.buildShort( distribution );

        if ( distribution.getEndDate() != null )
        {
            d.setProcessEndDate( distribution.getEndDate() );
        }

        if ( distribution.getReviewPeriodStart() != null )
        {
            d.setReviewPeriodStartDate( distribution.getReviewPeriodStart() );
        }

        if ( distribution.getReviewPeriodEnd() != null )
        {
            d.setReviewPeriodEndDate( distribution.getReviewPeriodEnd() );
        }

        if ( distribution.getOpenTill() != null )
        {
            d.setDueDate( distribution.getOpenTill() );
        }

        // A null reminder list leaves the bean's reminders unset, while an empty list produces an
        // empty list.
        if ( distribution.getReminders() != null )
        {
            List<String> dates = new ArrayList<String>();

            for ( Date dt : distribution.getReminders() )
            {
                // The Jira day-month-year format is read once per reminder, and each reminder Date
                // is rendered with it as a string.
                String format = ComponentAccessor.getApplicationProperties()
                        .getDefaultBackedString( APKeys.JIRA_LF_DATE_DMY );
                dates.add( DateFormatter.format( dt, format ) );
            }

            d.setReminders( dates );
        }

        // The template reference carries the form's id and name, not the form template's.
        IdNameBean template = new IdNameBean( distribution.getForm().getId(),
            distribution.getForm().getName() );
        d.setTemplate( template );

        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString( APKeys.JIRA_BASEURL );

        // The link is the base URL followed by the REST path and the form id, so a form with id 7
        // ends in ".../form/getTemplateQuestions/7".
        d.setGetTemplateQuestionsUrl( baseUrl + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/"
            + distribution.getForm().getId() );

        // The scheduler is attached here only when a scheduled date exists; the block further down
        // sets the distributor whether or not there is a date.
        if ( distribution.getScheduled() != null )
        {
            d.setScheduledOn( distribution.getScheduled() );

            if ( distribution.getScheduledBy() != null )
            {
                UserBean scheduledBy = userBeanBuilder.buildShort( distribution.getScheduledBy(), null,
                    distribution.getScheduledByDetails() );
                d.setScheduledBy( scheduledBy );
            }
        }


        // A distribution whose status equals the scheduled constant reports its scheduled date as
        // the distribution date, or nothing if that date is missing. Every other status reports
        // the start date instead.
        if ( distribution.getStatus() == Constants.DISTRIBUTION_SCHEDULED )
        {
            if ( distribution.getScheduled() != null )
                d.setDistributedOn( distribution.getScheduled() );
        }
        else
            d.setDistributedOn( distribution.getStartDate() );

        // The distributor is always the user who scheduled the distribution, so when both
        // scheduled fields are present the same user bean is built twice.
        if ( distribution.getScheduledBy() != null )
        {
            UserBean scheduledBy = userBeanBuilder.buildShort( distribution.getScheduledBy(), null,
                distribution.getScheduledByDetails() );
            d.setDistributedBy( scheduledBy );
        }


        // The status label key is the prefix plus the numeric status. For example, status 2 looks
        // up "upraise.distribution.status.2", and the bean id is the same number widened to long.
        IdNameBean status = new IdNameBean( (long) distribution.getStatus(),
            i18n.getText( "upraise.distribution.status."
                + distribution.getStatus() ) );

        d.setStatus( status );

        // Uses the distribution's total user count rather than the size of any page.
        d.setDistributionUsersCount( distribution
                .getDistributionUsersTotalCount() );

        d.setGetDistributionUsersUrl( baseUrl + "/rest/lantetia-upraise/1.0/form/getDistributionUsers/"
            + distribution.getId() );

        // The anonymity summary is added only for the 360-review template. Because equals is
        // called on the internal name, that name must be non-null for every distribution passed
        // in.
        if ( distribution.getForm().getFormTemplate().getInternalName().equals("upraise_360_review") )
        {
            // Builds two groups: six visibility rows under the anonymity heading, then one
            // self-assessment row.
            List<DistributionAnonymityBean> anonymity = new ArrayList<DistributionAnonymityBean>();

            List<AnonymityDetailsBean> anonymity1_details = new ArrayList<AnonymityDetailsBean>();

            // Each row pairs a label with the distribution's checkNotAnonymous answer for one
            // constant. The order is fixed: admins, admin type, managers, manager type, team
            // members, team member type.
            AnonymityDetailsBean anonymity1_details1 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.anonymity.admins.label" ),
                    distribution.checkNotAnonymous( Constants.DISTRI_ANONYMITY_ADMIN )
            );

            AnonymityDetailsBean anonymity1_details2 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.anonymity.admins.type.label" ),
                    distribution.checkNotAnonymous( Constants.DISTRI_ANONYMITY_ADMIN_TYPE )
            );

            AnonymityDetailsBean anonymity1_details3 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.anonymity.managers.label" ),
                    distribution.checkNotAnonymous( Constants.DISTRI_ANONYMITY_MANAGER )
            );

            AnonymityDetailsBean anonymity1_details4 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.anonymity.managers.type.label" ),
                    distribution.checkNotAnonymous( Constants.DISTRI_ANONYMITY_MANAGER_TYPE )
            );

            AnonymityDetailsBean anonymity1_details5 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.anonymity.team.member.label" ),
                    distribution.checkNotAnonymous( Constants.DISTRI_ANONYMITY_TEAM_MEMBER )
            );

            AnonymityDetailsBean anonymity1_details6 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.anonymity.team.member.type.label" ),
                    distribution.checkNotAnonymous( Constants.DISTRI_ANONYMITY_TEAM_MEMBER_TYPE )
            );

            anonymity1_details.add(anonymity1_details1);
            anonymity1_details.add(anonymity1_details2);
            anonymity1_details.add(anonymity1_details3);
            anonymity1_details.add(anonymity1_details4);
            anonymity1_details.add(anonymity1_details5);
            anonymity1_details.add(anonymity1_details6);

            DistributionAnonymityBean anonymity1 = new DistributionAnonymityBean(
                    i18n.getText( "upraise.anonymity.text" ),
                    anonymity1_details
            );

            anonymity.add(anonymity1);

            // The second group reports only whether self assessment is switched on for the
            // distribution.
            List<AnonymityDetailsBean> anonymity2_details = new ArrayList<AnonymityDetailsBean>();

            AnonymityDetailsBean anonymity2_details1 = new AnonymityDetailsBean(
                    i18n.getText( "upraise.self.assessment.to.all.team.member" ),
                    distribution.isSelfAssessment()
            );

            anonymity2_details.add(anonymity2_details1);

            DistributionAnonymityBean anonymity2 = new DistributionAnonymityBean(
                    i18n.getText( "upraise.self.assessment" ),
                    anonymity2_details
            );

            anonymity.add(anonymity2);

            d.setAnonymity( anonymity );

        }

        return d;
    }

    /**
     * A null page yields an empty bean whose start, size and total are all zero, ignoring the
     * startAt argument. Otherwise startAt is echoed back unchanged.
     */
    public SearchResultsBean<DistributionBean> buildSearchResults(
            UpraiseSearchResults<Distribution> results, Integer startAt )
    {

        if ( results == null )
            return new SearchResultsBean<DistributionBean>( 0, 0, 0,
                new ArrayList<DistributionBean>() );

        // Page size and total row count come straight from the search result and are not
        // recomputed from the list.
        int maxResults = results.getPageSize();
        int total = results.getTotalRows();

        List<Distribution> distributions = new ArrayList<Distribution>();

        // A page without a result list is handled as an empty page, not as an error.
        if ( results.getResults() != null )
        {
            distributions = results.getResults();
        }

        List<DistributionBean> finalResults = new ArrayList<DistributionBean>();

        // Every row goes through the full build(), so each row repeats its own property lookups
        // and user-bean building.
        for ( Distribution d : distributions )
        {
            DistributionBean dist = this.build( d );

            finalResults.add( dist );

        }

        SearchResultsBean<DistributionBean> beanResults =
                new SearchResultsBean<DistributionBean>( startAt, maxResults,
        total, finalResults );

        // Both Jira date formats are attached to the page so the client can render the raw Date
        // values in the beans.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties()
                .getDefaultBackedString( APKeys.JIRA_LF_DATE_COMPLETE );

        String dateFormat = ComponentAccessor.getApplicationProperties()
                .getDefaultBackedString( APKeys.JIRA_LF_DATE_DMY );

        beanResults.setDateTimeFormat( dateTimeFormat );
        beanResults.setDateFormat( dateFormat );

        return beanResults;

    }


    /**
     * The same result list is read as wrappers when is360Review is true and as DistributionUser
     * rows otherwise, so the caller must fill it with the matching element type. Otherwise
     * iteration fails with a ClassCastException. is360Review must be non-null, because it is
     * unboxed for the comparison.
     */
    public DistributionUserBean buildDistributionUsers(
            Distribution distribution,
            ResponseResult filturedResult,
            Integer startAt,
            Boolean is360Review,
            Form form,
            User loggedInUserInfo,
            Boolean isUserManager )
    {
        DistributionUserBean output = new DistributionUserBean();

        output.setDistributionId( distribution.getId() );
        output.setDistributionName( distribution.getTitle() );
        output.setDistributionDescription( distribution.getDescription() );

        // Paging numbers describe the filtered result, while startAt is echoed from the caller.
        int maxResults = filturedResult.getPageSize();
        int total = filturedResult.getTotalRows();

        output.setMaxResults( maxResults );
        output.setStartAt( startAt );
        output.setTotal( total );

        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString( APKeys.JIRA_BASEURL );

        // The details link passes the distribution id as a query parameter, unlike the path-style
        // links built elsewhere.
        output.setGetDistributionDetailsUrl( baseUrl + "/rest/lantetia-upraise/1.0/form"
            + "/getDistributions?id=" + distribution.getId() );


        List<DistributionUserDetailsBean> results = new ArrayList<DistributionUserDetailsBean>();

        List<DistributionUser> distributionUsers = new ArrayList<DistributionUser>();

        if ( filturedResult.getResults() != null )
        {
            distributionUsers = filturedResult.getResults();
        }

        // A form counts as self-appraisal only when its template exists and its responder type
        // equals the SELF_REVIEWER key; a missing template gives false.
        boolean isSelfAppraisal = false;
        if ( form.getFormTemplate() != null
                && FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals( form
                        .getFormTemplate().getResponderType() ) )
        {
            isSelfAppraisal = true;
        }

        FormTemplate template = form.getFormTemplate();
        // This map links a numeric user status to its enum entry and label, and every status label
        // below is resolved through it.
        Map<Integer,DistributionUserStatusEnum> filterEnumMap = com.lantetia.upraise.utils.Util.createFilterStatus(template,distribution);

        if ( is360Review == true) {
            // Unlike the flat branch, this list is not null-checked, so a 360 result must carry a
            // list.
            List<DistributionUserWrapper> wrappers = filturedResult.getResults();
            for ( DistributionUserWrapper wrapper : wrappers ) {
                DistributionUserDetailsBean dUserBean = new DistributionUserDetailsBean();
                List<DistributionUserResponseBean> responseDetails = new ArrayList<DistributionUserResponseBean>();

                // Each responder group is handled the same way: when the list is non-empty, its
                // first entry supplies the team member and the open flag, and the whole list
                // becomes one response group. Later groups overwrite the first two. The last
                // non-empty group in the order self, managers, peers, direct reports, anonymous
                // decides them.
                if(wrapper.getSelfDistributionUsers() != null && wrapper.getSelfDistributionUsers().size() > 0) {
                    UserBean teamMember = userBeanBuilder.buildShort( wrapper.getSelfDistributionUsers().get(0).getUser().getUsername(), null,
                            wrapper.getSelfDistributionUsers().get(0).getUserDetails() );
                    dUserBean.setTeamMember( teamMember );

                    dUserBean.setIsOpen(!wrapper.getSelfDistributionUsers().get(0).getIsClosed());

                    responseDetails.add(getDistributedResponse ( wrapper.getSelfDistributionUsers(),distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText( "upraise.self.text" )) );
                }

                if(wrapper.getManagersDistributionUsers() != null && wrapper.getManagersDistributionUsers().size() > 0) {
                    UserBean teamMember = userBeanBuilder.buildShort( wrapper.getManagersDistributionUsers().get(0).getUser().getUsername(), null,
                            wrapper.getManagersDistributionUsers().get(0).getUserDetails() );
                    dUserBean.setTeamMember( teamMember );

                    dUserBean.setIsOpen(!wrapper.getManagersDistributionUsers().get(0).getIsClosed());

                    // The manager group is labelled with the localized manager text and keeps the
                    // order of the wrapper's list.
                    responseDetails.add(getDistributedResponse ( wrapper.getManagersDistributionUsers(),distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText( "upraise.manager.text" ))  );
                }

                if(wrapper.getPeersDistributionUsers() != null && wrapper.getPeersDistributionUsers().size() > 0) {
                    UserBean teamMember = userBeanBuilder.buildShort( wrapper.getPeersDistributionUsers().get(0).getUser().getUsername(), null,
                            wrapper.getPeersDistributionUsers().get(0).getUserDetails() );
                    dUserBean.setTeamMember( teamMember );

                    dUserBean.setIsOpen(!wrapper.getPeersDistributionUsers().get(0).getIsClosed());

                    responseDetails.add(getDistributedResponse (wrapper.getPeersDistributionUsers(),distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText( "upraise.peer.text" ))   );
                }

                if(wrapper.getDirectReportsDistributionUsers() != null && wrapper.getDirectReportsDistributionUsers().size() > 0) {
                    UserBean teamMember = userBeanBuilder.buildShort( wrapper.getDirectReportsDistributionUsers().get(0).getUser().getUsername(), null,
                            wrapper.getDirectReportsDistributionUsers().get(0).getUserDetails() );
                    dUserBean.setTeamMember( teamMember );

                    dUserBean.setIsOpen(!wrapper.getDirectReportsDistributionUsers().get(0).getIsClosed());

                    responseDetails.add(  getDistributedResponse (wrapper.getDirectReportsDistributionUsers(),distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText( "upraise.direct.report.text" ))  );
                }

                // Anonymous responders get their own group label, and getResponseDetails may still
                // mask individual reviewer names inside any group.
                if(wrapper.getAnonymousDistributionUsers() != null && wrapper.getAnonymousDistributionUsers().size() > 0) {
                    UserBean teamMember = userBeanBuilder.buildShort( wrapper.getAnonymousDistributionUsers().get(0).getUser().getUsername(), null,
                            wrapper.getAnonymousDistributionUsers().get(0).getUserDetails() );
                    dUserBean.setTeamMember( teamMember );

                    dUserBean.setIsOpen(!wrapper.getAnonymousDistributionUsers().get(0).getIsClosed());

                    responseDetails.add(  getDistributedResponse ( wrapper.getAnonymousDistributionUsers(),distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText( "upraise.anonymous.text" )));
                }

                // If every group was empty, the row has no team member, no open flag and an empty
                // response list.
                dUserBean.setResponseDetails( responseDetails );

                results.add( dUserBean );
            }
        } else {
            // Flat rows get the same detail bean as the single-user view, plus a link to that
            // user's responses keyed by the row id.
            for ( DistributionUser dUser : distributionUsers )
            {
                DistributionUserDetailsBean dUserBean = getDistributionUserDetails ( dUser, form, isSelfAppraisal,filterEnumMap );
                dUserBean.setGetDistributionUserResponseUrl( baseUrl
                        + "/rest/lantetia-upraise/1.0/form/getDistributionUserResponses/" + dUser.getId() );

                results.add( dUserBean );
            }
        }

        output.setResults( results );

        return output;

    }

    /**
     * Builds one response group for a responder type: the given label, then one detail entry per
     * distribution user in list order.
     */
    private DistributionUserResponseBean getDistributedResponse  ( List<DistributionUser> dUsers, Distribution distribution,User loggedInUserInfo, Boolean isUserManager,Map<Integer,DistributionUserStatusEnum> filterEnumMap, String responsetext ) {

        DistributionUserResponseBean response = new DistributionUserResponseBean();

        response.setResposeType( responsetext  );

        List<DistributionUserResponseDetailsBean> selfDetails = new ArrayList<DistributionUserResponseDetailsBean>();
        for ( DistributionUser dUser : dUsers ) {

            selfDetails.add(  getResponseDetails( distribution,dUser,loggedInUserInfo,isUserManager,filterEnumMap )   );

        }
        response.setDetails( selfDetails );

        return  response;
    }

    /**
     * Builds one responder entry: reviewer (masked when anonymous), localized status, assignee and
     * response link.
     */
    private DistributionUserResponseDetailsBean getResponseDetails ( Distribution distribution,DistributionUser dUser, User loggedInUserInfo, Boolean isUserManager,Map<Integer,DistributionUserStatusEnum> filterEnumMap ) {
        DistributionUserResponseDetailsBean details = new DistributionUserResponseDetailsBean();
        details.setId( dUser.getId() );

        UserBean reviewer = new UserBean( );
        // isReviewerAnonymous decides whether this viewer may see the reviewer. When it may, the
        // reviewer must be non-null because its username is read directly.
        if( dUser.isReviewerAnonymous( isUserManager,loggedInUserInfo,distribution, true )) {
            reviewer.setName( i18n.getText( "upraise.anonymous.text" ) );
        } else {
            reviewer = userBeanBuilder.buildShort( dUser.getReviewer().getUsername(), null,
                    dUser.getReviewerDetails() );
        }

        details.setReviewer( reviewer );


        // The label comes from the map entry for the user's own status, falls back to the entry
        // for key 1, and is empty when neither exists. For example, status 4 missing from a map
        // that holds 1 keeps id 4 but shows the label for status 1.
        IdNameBean status = new IdNameBean( (long) dUser
                .getStatus().intValue(),
                filterEnumMap.get(dUser.getStatus()) != null ? i18n
                        .getText( filterEnumMap.get(dUser.getStatus()).getStatusLabel() )
                        : filterEnumMap.get(1) != null ? i18n
                        .getText( filterEnumMap.get(1).getStatusLabel() ) : "" );
        details.setStatus( status );

        // The assignee is masked only when it is the reviewer itself (same key) and that reviewer
        // is anonymous to the viewer. Reviewer details must then be non-null for the key
        // comparison.
        if ( dUser.getAssignedTo() != null
                && dUser.getAssignedToDetails() != null )
        {
            UserBean assignedTo = new UserBean();
            if ( dUser.getReviewerDetails().getKey()
                    .equals( dUser
                            .getAssignedToDetails()
                            .getKey() )
                    && dUser.isReviewerAnonymous( isUserManager, loggedInUserInfo, distribution, true ) )
            {
                assignedTo
                        .setName( i18n
                                .getText( "upraise.anonymous.text" ) );
            }
            else
            {
                assignedTo = userBeanBuilder.buildShort( dUser
                        .getAssignedTo().getUsername(), null, dUser
                            .getAssignedToDetails() );
            }
            details.setAssignedTo( assignedTo );
        }
        // The base URL is read again for every entry instead of being passed in.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString( APKeys.JIRA_BASEURL );

        details.setGetDistributionUserResponseUrl( baseUrl
                + "/rest/lantetia-upraise/1.0/form/getDistributionUserResponses/" + dUser.getId() );
        return details;
    }


    /**
     * Builds the plain per-user bean shared by the flat list and the non-360 single-user view.
     * Reviewer names are not masked here.
     */
    private DistributionUserDetailsBean getDistributionUserDetails ( DistributionUser dUser, Form form, Boolean isSelfAppraisal,     Map<Integer,DistributionUserStatusEnum> filterEnumMap ) {

        DistributionUserDetailsBean dUserBean = new DistributionUserDetailsBean();
        dUserBean.setId( dUser.getId() );

        dUserBean.setIsOpen(!dUser.getIsClosed());

        // For self-appraisal forms the team member is left unset and only the reviewer is
        // reported.
        if ( !isSelfAppraisal && dUser.getUser() != null )
        {
            UserBean teamMember = userBeanBuilder.buildShort( dUser.getUser().getUsername(), null,
                    dUser.getUserDetails() );
            dUserBean.setTeamMember( teamMember );
        }

        if ( dUser.getReviewer() != null )
        {
            UserBean reviewer = userBeanBuilder.buildShort( dUser.getReviewer().getUsername(), null,
                    dUser.getReviewerDetails() );

            dUserBean.setReviewer( reviewer );
        }

        // The status label uses the same fallback as getResponseDetails: own status, then status
        // 1, then an empty string.
        IdNameBean status = new IdNameBean(
                (long) dUser.getStatus().intValue(),
                filterEnumMap.get(dUser.getStatus()) != null ? i18n.getText( filterEnumMap.get(dUser.getStatus()).getStatusLabel() ) : filterEnumMap.get(1) != null ? i18n.getText( filterEnumMap.get(1).getStatusLabel() ) : "");
        dUserBean.setStatus( status );

        // The HR user appears only for the raw appraisal template when the workflow name differs
        // from the one-on-one discussions name. Because of short-circuiting, the workflow is read
        // only for that template, and there it must be non-null; the form template is always
        // dereferenced.
        if ( form.getFormTemplate().getInternalName().equals( "raw_appraisal_template" ) && !"performance_review_one_on_one_discussions".equals( form.getWorkflow().getName() ) )
        {
            if ( dUser.getHr() != null && dUser.getHrDetails() != null )
            {
                UserBean hrDetails = userBeanBuilder.buildShort( dUser.getHr().getUsername(), null,
                        dUser.getHrDetails() );
                dUserBean.setHrUser( hrDetails );
            }
        }

        // The assignee is shown unmasked and only when both the user reference and its details are
        // present.
        if ( dUser.getAssignedTo() != null
                && dUser.getAssignedToDetails() != null )
        {
            UserBean assignTo = userBeanBuilder.buildShort( dUser.getAssignedTo().getUsername(), null,
                    dUser.getAssignedToDetails() );
            dUserBean.setAssignedTo( assignTo );
        }
        return dUserBean;
    }

    /**
     * The form used for self-appraisal, scoring and tabs comes from the distribution user's own
     * distribution. The is360Review check and the template-questions link use the distribution
     * argument instead. showSections sets which tabs appear and in what order.
     */
    public DistributionUserResponsesBean buildDistributionUsersResponse (
            DistributionUser distributionUser,
            Distribution distribution,
            User loggedInUserInfo,
            Boolean isUserManager,
            List<FormQuestionSectionsEnum> showSections )
    {

        DistributionUserResponsesBean output = new DistributionUserResponsesBean();

        output.setDistributionId( distribution.getId() );
        output.setDistributionName( distribution.getTitle() );
        output.setDistributionDescription( distribution.getDescription() );

        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString( APKeys.JIRA_BASEURL );

        output.setGetDistributionDetailsUrl( baseUrl + "/rest/lantetia-upraise/1.0/form"
            + "/getDistributions?id=" + distribution.getId() );

        output.setGetTemplateQuestionsUrl( baseUrl + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/"
            + distribution.getForm().getId() );

        DistributionUserDetailsBean distributionUserDetails = new DistributionUserDetailsBean();

        boolean isSelfAppraisal = false;

        Form form = distributionUser.getDistribution().getForm();
        if ( form.getFormTemplate() != null
                && FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals( form
                        .getFormTemplate().getResponderType() ) )
        {
            isSelfAppraisal = true;
        }

        FormTemplate template = form.getFormTemplate();
        Map<Integer,DistributionUserStatusEnum> filterEnumMap = com.lantetia.upraise.utils.Util.createFilterStatus(template,distribution);
        // Comparing from the literal makes a null internal name count as not 360, but the form
        // template itself must be non-null.
        boolean is360Review = "upraise_360_review".equals( distribution.getForm()
                .getFormTemplate().getInternalName() );

        // This instance is only passed down through every tab-building call.
        com.lantetia.upraise.utils.Util util = new com.lantetia.upraise.utils.Util();

        if ( is360Review == true ) {
            UserBean teamMember = userBeanBuilder.buildShort( distributionUser.getUser()
                    .getUsername(), null, distributionUser.getUserDetails() );
            distributionUserDetails.setId( distributionUser.getId() );
            distributionUserDetails.setTeamMember( teamMember );

            distributionUserDetails.setIsOpen(!distributionUser.getIsClosed());

            // Maps the responder type constant to its label; a type matching none of the five
            // constants leaves an empty label.
            String resposeType = "";

            if ( distributionUser.getResponderType() == Constants.DISTRI_USER_360_RESPONDER_SELF ) {
                resposeType = i18n.getText( "upraise.self.text" );
            }
            else if ( distributionUser.getResponderType() == Constants.DISTRI_USER_360_RESPONDER_MANAGER ) {
                resposeType = i18n.getText( "upraise.manager.text" );
            }
            else if ( distributionUser.getResponderType() == Constants.DISTRI_USER_360_RESPONDER_PEER ) {
                resposeType = i18n.getText( "upraise.peer.text" );
            }
            else if ( distributionUser.getResponderType() == Constants.DISTRI_USER_360_RESPONDER_DIRECTREPORT ) {
                resposeType = i18n.getText( "upraise.direct.report.text" );
            }
            else if ( distributionUser.getResponderType() == Constants.DISTRI_USER_360_RESPONDER_ANONYMOUS ) {
                resposeType = i18n.getText( "upraise.anonymous.text" );
            }

            distributionUserDetails.setResposeType( resposeType );

            // The reviewer is masked with the same rule used for 360 list entries, so this view
            // and the list agree on who is hidden.
            UserBean reviewer = new UserBean();
            if( distributionUser.isReviewerAnonymous( isUserManager,loggedInUserInfo,distribution, true ) ) {
                reviewer.setName( i18n.getText( "upraise.anonymous.text" ) );
            } else {
                reviewer = userBeanBuilder.buildShort( distributionUser.getReviewer().getUsername(), null,
                        distributionUser.getReviewerDetails() );
            }

            distributionUserDetails.setReviewer( reviewer );


            IdNameBean status = new IdNameBean( (long) distributionUser
                    .getStatus().intValue(),
                    filterEnumMap.get(distributionUser.getStatus()) != null ? i18n
                            .getText( filterEnumMap.get(distributionUser.getStatus()).getStatusLabel() )
                            : filterEnumMap.get(1) != null ? i18n
                            .getText( filterEnumMap.get(1).getStatusLabel() ) : "" );
            distributionUserDetails.setStatus( status );

            // The assignee is masked only when it equals the reviewer and the reviewer is
            // anonymous, as in getResponseDetails.
            if (   distributionUser.getAssignedTo() != null
                    && distributionUser.getAssignedToDetails() != null )
            {
                UserBean assignedTo = new UserBean();
                if ( distributionUser.getReviewerDetails().getKey()
                        .equals( distributionUser
                                .getAssignedToDetails()
                                .getKey() )
                        && distributionUser.isReviewerAnonymous( isUserManager, loggedInUserInfo, distribution, true ) )
                {
                    assignedTo
                            .setName( i18n
                                    .getText( "upraise.anonymous.text" ) );
                }
                else
                {
                    assignedTo = userBeanBuilder.buildShort( distributionUser
                            .getAssignedTo().getUsername(), null, distributionUser
                                .getAssignedToDetails() );
                }
                distributionUserDetails.setAssignedTo( assignedTo );
            }

            // Scores are listed only when all of these hold: the form has scoring fields; the
            // distribution has status counts; the filter map has a complete-status entry; that
            // entry's count is positive; this user's status is complete; and the response carries
            // section scores. The status counts are keyed by the enum entry, and a mapped entry
            // missing from them fails on unboxing.
            if( form.hasScoringFields() && distribution != null && distribution.getStatusCount() != null && distribution.getStatusCount().size() > 0 && filterEnumMap != null
                &&  filterEnumMap.get(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()) != null&&  distribution.getStatusCount().get( filterEnumMap.get( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus() ) ) > 0 &&            distributionUser.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus().intValue()
                && distributionUser.getResponse() != null
                    && distributionUser.getResponse().getSectionScores() != null && distributionUser.getResponse().getSectionScores().size() > 0){

                List<IdNameBean> scores = new ArrayList<IdNameBean>();

                for(SectionScore  sc : distributionUser.getResponse().getSectionScores()) {

                    // The total is the section's maximum as computed by the form with this user's
                    // imported objectives. Each row reads "score / total" after formatting; a
                    // score of 7 out of 10 shows the formatted 7, a slash, and the formatted 10.
                    double totalScore = form.getSectionScore( sc.getSectionId(),distributionUser.getImportedObjectives());
                    // isUserManager is unboxed here, so it must be non-null. Every 360 score row
                    // is titled with the reviewer text and either the reviewer's display name or
                    // the anonymous label.
                    String name = distributionUser.isReviewerAnonymous( isUserManager.booleanValue(), loggedInUserInfo, distribution, true ) ? i18n.getText( "upraise.anonymous.text" ) : distributionUser.getReviewerDetails().getDisplayName();

                    IdNameBean scoreBean = new IdNameBean( null,
                            i18n.getText("upraise.reviewer.text") + " - "  + name, com.lantetia.upraise.utils.Util.formatNumberTo(sc.getScore()) + " / "
                            + com.lantetia.upraise.utils.Util.formatNumberTo( totalScore ) );
                    scores.add( scoreBean );
                }

                distributionUserDetails.setScores( scores );
            }
        } else {
            // The non-360 path reuses the plain detail bean, so the reviewer is never masked here;
            // only the score rows are filtered, by section visibility.
            distributionUserDetails = getDistributionUserDetails( distributionUser, form, isSelfAppraisal, filterEnumMap );

            if( form.hasScoringFields() && distribution != null && distribution.getStatusCount() != null && distribution.getStatusCount().size() > 0 && filterEnumMap != null
                    &&  filterEnumMap.get(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()) != null&&  distribution.getStatusCount().get( filterEnumMap.get( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus() ) ) > 0 &&            distributionUser.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus().intValue()
                    && distributionUser.getResponse() != null
                    && distributionUser.getResponse().getSectionScores() != null && distributionUser.getResponse().getSectionScores().size() > 0){

                List<IdNameBean> scores = new ArrayList<IdNameBean>();



                for(SectionScore  sc : distributionUser.getResponse().getSectionScores()) {

                    // Sections this viewer may not see are skipped entirely, so the score list can
                    // be shorter than the stored scores.
                    if ( distributionUser.isSectionVisible( sc.getSectionId(), loggedInUserInfo) ) {

                        // The title pairs a section label with the person that section is about:
                        // the team member for ABOUT_ONLY, the reviewer for MANAGER_ONLY and
                        // HR_AND_MANAGER, and the HR user for HR_ONLY. Any other section keeps an
                        // empty title. The matching details object must be non-null.
                        String title = "";
                        if ( sc.getSectionId().intValue() == FormQuestionSectionsEnum.ABOUT_ONLY.getId() ) {
                            title = i18n.getText("upraise.form.section.about.only.title") + " - " + distributionUser.getUserDetails().getDisplayName();
                        } else if ( sc.getSectionId().intValue() == FormQuestionSectionsEnum.MANAGER_ONLY.getId() ) {
                            title = i18n.getText( "upraise.reviewer.text" ) + " - " + distributionUser.getReviewerDetails().getDisplayName() ;
                        } else if ( sc.getSectionId().intValue() == FormQuestionSectionsEnum.HR_AND_MANAGER.getId() ) {
                            title = i18n.getText("upraise.form.section.hr.and.manager.title") + " - " + distributionUser.getReviewerDetails().getDisplayName();
                        } else if ( sc.getSectionId().intValue() == FormQuestionSectionsEnum.HR_ONLY.getId() ) {
                            title = i18n.getText("upraise.hr.user") + " - " + distributionUser.getHrDetails().getDisplayName();
                        }

                        double score = form.getSectionScore( sc.getSectionId(),distributionUser.getImportedObjectives());

                        IdNameBean scoreBean = new IdNameBean( null,
                                title, com.lantetia.upraise.utils.Util.formatNumberTo(sc.getScore()) + " / "
                                + com.lantetia.upraise.utils.Util.formatNumberTo( score ) );
                        scores.add( scoreBean );
                    }
                }

                distributionUserDetails.setScores( scores );
            }

        }


        // The detail bean is attached before tabs are built, and tab building does not touch it.
        output.setDistributionUserDetails( distributionUserDetails );

        // Set tabs details

        List<FormTabDetailsBean> tabs = new ArrayList<FormTabDetailsBean>();


        // One tab per requested section, in the given order, except ABOUT_AND_MANAGER. Its fields
        // are merged into the ABOUT_ONLY and MANAGER_ONLY tabs instead. A section with no fields,
        // or one none of the four branches handles, still produces a tab with an empty field list.
        for ( FormQuestionSectionsEnum section : showSections )
        {

            if ( !section.equals( FormQuestionSectionsEnum.ABOUT_AND_MANAGER ) )
            {

                FormTabDetailsBean tab = new FormTabDetailsBean();
                tab.setTabName( i18n.getText( section.getTitleKey() ) );

                List<FormFieldBean> fieldsBean = new ArrayList<FormFieldBean>();
                List<Field> sectionFields = form.getSectionFields( section.getId() );

                // The shared fields are fetched on every pass, whether or not the current section
                // uses them.
                List<Field> aboutAndManagerFields = form.getSectionFields(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()); // 1 for about and manager only

                if ( sectionFields != null )
                {
                    // HR_AND_MANAGER answers are looked up under the reviewer's id with the
                    // manager role, so the HR user's entries under other keys are not read.
                    if ( section.equals(
                        FormQuestionSectionsEnum.HR_AND_MANAGER ) )
                    {

                        getHrManagerFormResponseDetails( sectionFields,
                            fieldsBean, form,
                            distributionUser.getReviewer().getId(),FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), distributionUser , loggedInUserInfo, util );

                    }
                    else if ( section.equals( FormQuestionSectionsEnum.ABOUT_ONLY ) )
                    {

                        // The shared fields come first, then the about-only fields, all answered
                        // under the team member's id. The ABOUT_ONLY section id is passed for both
                        // parts, so group scores for shared section starts are read for that
                        // section.
                        List<Field> newFields = new ArrayList<Field>();

                        if(aboutAndManagerFields != null) {
                            newFields.addAll(aboutAndManagerFields);
                        }

                        newFields.addAll(sectionFields);


                        getUserFormResponseDetails( newFields, fieldsBean,
                            form, "self", distributionUser.getUser().getId(), FormQuestionSectionsEnum.ABOUT_ONLY.getId(), distributionUser, loggedInUserInfo, util );

                    }
                    else if ( section.equals( FormQuestionSectionsEnum.MANAGER_ONLY ) )
                    {
                        // MANAGER_ONLY prepends the shared fields the same way but reads answers
                        // under the reviewer's id with the manager role.
                        List<Field> newFields = new ArrayList<Field>();

                        if(aboutAndManagerFields != null) {
                            newFields.addAll(aboutAndManagerFields);
                        }

                        newFields.addAll(sectionFields);

                        getUserFormResponseDetails( newFields, fieldsBean,
                            form, "manager",
                            distributionUser.getReviewer().getId(), FormQuestionSectionsEnum.MANAGER_ONLY.getId(), distributionUser , loggedInUserInfo, util);

                    }
                    else if ( section.equals( FormQuestionSectionsEnum.HR_ONLY ) )
                    {
                        // With the hr role, each field shows the first stored answer whatever its
                        // key. The logged-in user's id matters only for objective lookups on
                        // fields that have no stored answers.
                        getUserFormResponseDetails( sectionFields, fieldsBean,
                            form, "hr", loggedInUserInfo.getId(),FormQuestionSectionsEnum.HR_ONLY.getId(),  distributionUser , loggedInUserInfo, util );
                    }
                }
                tab.setFields( fieldsBean );
                tabs.add( tab );
            }
        }
        output.setTabs( tabs );

        return output;
    }

    /**
     * Reads HR-and-manager fields exactly as manager answers, under the given manager id and
     * section.
     */
    private void getHrManagerFormResponseDetails( List<Field> sectionFields,
            List<FormFieldBean> fieldsBean, Form form, Long managerId, int sectionId,  DistributionUser distributionUser, User loggedInUserInfo, Util util )
    {

        getUserFormResponseDetails( sectionFields, fieldsBean, form,
            "manager", managerId,sectionId, distributionUser , loggedInUserInfo, util);

    }

    /**
     * Appends to fieldsBean in field order. A field whose settings cannot be parsed is skipped,
     * and the remaining fields are still processed.
     */
    private void getUserFormResponseDetails( List<Field> sectionFields,
            List<FormFieldBean> fieldsBean, Form form, String editorRole,
            Long userId, int sectionId,  DistributionUser distributionUser, User loggedInUserInfo, Util util )
    {

        for ( Field field : sectionFields )
        {

            buildUserFormResponse( field, fieldsBean, form, editorRole,
                    userId,sectionId, distributionUser , loggedInUserInfo, util);

        }
    }

    /**
     * Appends at most one bean for the field, and only after every step succeeds. JSON errors are
     * logged and drop the field, while a NumberFormatException from a non-numeric id or value is
     * not caught and reaches the caller.
     */
    private void buildUserFormResponse(
            Field field,
            List<FormFieldBean> fieldsBean,
            Form form,
            String editorRole,
            Long userId,
            int sectionId,
            DistributionUser distributionUser, User loggedInUserInfo, com.lantetia.upraise.utils.Util util )
    {

        //
        // Build user form responses incrementaly
        //
        //

        try
        {

            // The settings must hold an "en" object; if it is missing, getJSONObject throws and
            // the field is dropped.
            JSONObject settingsJson = new JSONObject( field.getSettings() );

            JSONObject settingsData = settingsJson.getJSONObject( "en" );

            // The label is the default question text; section starts replace it with their own
            // text.
            String question = settingsData.has( "label" ) ? settingsData
                    .getString( "label" ) : "";

            // With the hr role, the first value the answer map yields is taken, so the choice
            // depends on that map's iteration order. Any other role looks up the user id as a
            // decimal string; user 42 reads key "42", and a missing key leaves the answer null.
            ResponseAnswer currentAnswer = null;
            if ( editorRole.equals( "hr" )
                    && field.getResponseAnswers() != null
                    && field.getResponseAnswers().size() > 0 )
            {
                currentAnswer = field.getResponseAnswers().values()
                        .iterator().next();
            }
            else if ( field.getResponseAnswers() != null
                    && field.getResponseAnswers().size() > 0 )
            {
                String key = userId + "";
                currentAnswer = field.getResponseAnswers().get( key );
            }

            FormFieldBean fieldBean = new FormFieldBean();
            FormFieldResponseBean response = new FormFieldResponseBean();
            List<IdNameBean> multiResponsevalue = new ArrayList<IdNameBean>();

            // Stays false for unrecognised field types, which are then left out of the output.
            Boolean isQuestion = false;

            // A section start is emitted as a question whose name is its "text" setting, or empty
            // when that is absent.
            if ( field.getType().equals( "SectionStart" ) )
            {
                isQuestion = true;
                String title = "";

                if ( settingsData.has( "text" ) )
                {
                    title = settingsData.getString( "text" );
                }

                if(field.isScorable()) {

                    // groupId defaults to 0 and weightage defaults to 5 when the settings omit
                    // them.
                    int groupId = settingsData.has( "groupId" ) ? settingsData
                            .getInt( "groupId" ) : 0;

                    int weightage = settingsData.has( "weightage" ) ? settingsData
                            .getInt( "weightage" ) : 5;


                    // The stored group score is divided by the weightage; a group score of 20 with
                    // weightage 5 yields 4.
                    Double sc = distributionUser.getGroupScore(
                            sectionId,
                            groupId
                    ) / weightage;


                    // A score is shown only when it is positive and this viewer may see group
                    // scores for the section; a score of 0 shows the NA label.
                    if(sc > 0 && distributionUser.isGroupScoreVisible( loggedInUserInfo, sectionId )) {
                        response.setScore( com.lantetia.upraise.utils.Util.formatNumberTo(sc) );
                    } else {
                        response.setScore( i18n.getText( "upraise.NA.text" ) );
                    }

                    fieldBean.setResponse( response );

                }



                question = title;
            }
            else if ( field.getType().equals( "SingleLineText" )
                    || field.getType().equals( "ParagraphText" )
                    || field.getType().equals( "Date" ) )
            {
                isQuestion = true;

                // Text and date answers are passed through as the raw stored string, or an empty
                // string when there is no answer.
                fieldBean.setResponseValue( currentAnswer != null ? currentAnswer
                        .getValue() : "" );
            }
            else if ( field.getType().equals( "MultipleChoice" )
                    || field.getType().equals( "StarRatings" )
                    || field.getType().equals( "DropDown" ) )
            {
                isQuestion = true;

                // Both helpers act only when the field has a comment box or is scorable. For
                // scorable fields, the score is the stored answer value itself.
                setCommentBox( field, response, currentAnswer );

                setScore( field, response, currentAnswer );

                // Without a choice list the response value stays an empty list, even when an
                // answer exists.
                ArrayNode choices = field.getChoices();

                if ( choices != null )
                {
                    for ( JsonNode choice : choices )
                    {

                        if ( currentAnswer != null
                                && currentAnswer.getValue() != null )
                        {
                            // toString gives the node's JSON text, so a numeric id 3 becomes "3"
                            // and matches a stored answer "3".
                            String choiceId = choice.get( "id" ) != null ? choice
                                    .get( "id" ).toString() : "";

                            if ( choiceId.equals( currentAnswer != null ? currentAnswer
                                    .getValue() : "" )
                                    && !StringUtils.isBlank( choiceId ) )
                            {
                                // The name's JSON text is stripped of one leading and one trailing
                                // double quote, turning a quoted string into its plain text.
                                String choiceName = choice.get( "name" ) != null ? choice
                                        .get( "name" ).toString() : "";
                                IdNameBean idName = new IdNameBean( Long
                                        .parseLong( choiceId ), null, choiceName
                                        .replaceAll( "^\"|\"$", "" ) );
                                multiResponsevalue.add( idName );
                                // Single-answer types keep only the first matching choice.
                                break;
                            }
                        }
                    }
                }

                response.setValue( multiResponsevalue );

                fieldBean.setResponse( response );
            }
            else if ( field.getType().equals( "CheckBox" ) )
            {
                isQuestion = true;

                setCommentBox( field, response, currentAnswer );

                ArrayNode choices = field.getChoices();

                if ( choices != null )
                {
                    for ( JsonNode choice : choices )
                    {

                        if ( currentAnswer != null
                                && currentAnswer.getValue() != null )
                        {

                            // The stored value is a comma-separated id list; "2,5" selects choices
                            // 2 and 5. Results follow the choice list's order, not the order in
                            // the answer.
                            String[] stringList = currentAnswer.getValue()
                                    .split( "," );

                            String choiceId = choice.get( "id" ) != null ? choice
                                    .get( "id" ).toString() : "";

                            // No break here, so an id repeated in the answer, as in "2,2", adds
                            // that choice more than once.
                            for ( String singleChoice : stringList )
                            {
                                if ( singleChoice.equals( choiceId )
                                        && !StringUtils.isBlank( choiceId ) )
                                {
                                    String choiceName = choice.get( "name" ) != null ? choice
                                            .get( "name" ).toString() : "";
                                    IdNameBean idName = new IdNameBean( Long
                                            .parseLong( choiceId ), null,
                                            choiceName.replaceAll( "^\"|\"$",
                                                "" ) );
                                    multiResponsevalue.add( idName );
                                }
                            }
                        }
                    }
                }

                response.setValue( multiResponsevalue );

                fieldBean.setResponse( response );
            }
            else if ( field.getType().equals( "YesNo" ) )
            {
                isQuestion = true;

                setCommentBox( field, response, currentAnswer );

                // Blank and missing answers leave the value list empty instead of choosing yes or
                // no.
                if ( currentAnswer != null
                        && currentAnswer.getValue() != null
                        && !StringUtils.isBlank( currentAnswer.getValue() ) )
                {

                    // The value is parsed before it is compared, so a non-numeric answer throws.
                    // "1" maps to the yes label, and any other number maps to the no label.
                    IdNameBean idName = new IdNameBean( Long
                            .parseLong( currentAnswer.getValue() ), null,
                            currentAnswer.getValue().equals( "1" ) ? i18n
                                    .getText( "upraise.yes.text" ) : i18n
                                    .getText( "upraise.no.text" ) );
                    multiResponsevalue.add( idName );
                }

                response.setValue( multiResponsevalue );

                fieldBean.setResponse( response );
            }
            else if ( field.getType().equals( "OpinionScale" ) )
            {
                isQuestion = true;

                setCommentBox( field, response, currentAnswer );

                setScore( field, response, currentAnswer );

                if ( currentAnswer != null
                        && currentAnswer.getValue() != null
                        && !StringUtils.isBlank( currentAnswer.getValue() ) )
                {
                    // The numeric answer serves as both id and name, so "7" becomes id 7 with name
                    // "7".
                    IdNameBean idName = new IdNameBean( Long
                            .parseLong( currentAnswer.getValue() ), null,
                            currentAnswer.getValue() );
                    multiResponsevalue.add( idName );
                }

                response.setValue( multiResponsevalue );

                fieldBean.setResponse( response );
            }
            else if ( field.getType().equals( "ImportObjectives" ) )
            {
                isQuestion = true;

                // Yields one entry per objective imported for this distribution user, each with
                // its own link and answer.
                List<FormObjectiveFieldResponseBean> objectivesBean = new ArrayList<FormObjectiveFieldResponseBean>();
                if ( distributionUser.getImportedObjectives() != null )
                {
                    for ( ImportedObjective obj : distributionUser
                            .getImportedObjectives() )
                    {

                        FormObjectiveFieldResponseBean objBean = new FormObjectiveFieldResponseBean();

                        // The objective id goes through intValue before widening to long.
                        objBean.setObjectiveId( (long) obj.getObjectiveId().intValue() );

                        String baseUrl = ComponentAccessor.getApplicationProperties()
                                .getString( APKeys.JIRA_BASEURL );

                        objBean.setGetObjectiveDetailsUrl( baseUrl
                                + "/rest/lantetia-upraise/1.0/okr/objective"
                                + "/" + obj.getObjectiveId() );



                        // With the hr role and stored answers, the answer chosen earlier is kept,
                        // so every objective shows that same answer.
                        if ( editorRole.equals( "hr" )
                                && field.getResponseAnswers() != null
                                && field.getResponseAnswers().size() > 0 )
                        {

                        }
                        else
                        {
                            // The key joins the user id and the imported-objective row id; user 42
                            // and row 9 read "42-9". The row id used here differs from the
                            // objective id used in the link.
                            String key = userId + "";
                            if ( field.getType().equals(
                                "ImportObjectives" ) )
                            {
                                key = userId + "-" + obj.getId();
                            }
                            // A field without an answer map yields a null answer, which the
                            // helpers turn into empty or NA values.
                            currentAnswer = field.getResponseAnswers() != null ? field
                                    .getResponseAnswers().get(
                                        key )
                                    : null;

                        }

                        FormFieldResponseBean objResponse = new FormFieldResponseBean();

                        setCommentBox( field, objResponse,
                            currentAnswer );

                        setScore( field, objResponse, currentAnswer );

                        List<IdNameBean> multiObjResponsevalue = new ArrayList<IdNameBean>();

                        // A non-blank objective answer must be numeric, because it is parsed into
                        // the entry's id.
                        if ( currentAnswer != null
                                && currentAnswer.getValue() != null
                                && !StringUtils
                                .isBlank( currentAnswer
                                        .getValue() ) )
                        {
                            IdNameBean idName = new IdNameBean( Long
                                    .parseLong( currentAnswer
                                            .getValue() ), null,
                                    currentAnswer.getValue() );
                            multiObjResponsevalue.add( idName );
                        }

                        objResponse.setValue( multiObjResponsevalue );

                        objBean.setResponse( objResponse );

                        objectivesBean.add( objBean );
                    }
                }
                fieldBean.setObjectives( objectivesBean );
            }

            // Id and question name are set only for recognised types, just before the bean is
            // appended.
            if ( isQuestion )
            {
                fieldBean.setId( field.getId() );
                fieldBean.setQuestionName( question );

                fieldsBean.add( fieldBean );
            }

        }
        catch (JSONException e)
        {
            // The field is omitted, but beans already appended for earlier fields stay in the
            // list.
            log.error( "JSONException in build user form respomse - " , e );
        }
    }

    /**
     * Leaves the comment unset for fields without a comment box; with a box and no answer, the
     * comment is an empty string.
     */
    private void setCommentBox( Field field, FormFieldResponseBean response,
            ResponseAnswer currentAnswer )
    {
        if ( field.isAddCommentBox() )
        {
            response.setCommentBox( currentAnswer != null ? currentAnswer
                    .getComment() : "" );
        }
    }

    /**
     * Leaves the score unset for non-scorable fields. Otherwise the score is the stored answer
     * text, so an answer "4" gives "4", and a missing or empty value gives the NA label.
     */
    private
    void setScore( Field field, FormFieldResponseBean response,
            ResponseAnswer currentAnswer )
    {
        if ( field.isScorable() )
        {
            if ( currentAnswer != null
                    && currentAnswer.getValue() != null
                    && currentAnswer.getValue().length() > 0 )
            {
                response.setScore( currentAnswer.getValue() );
            }
            else
            {
                response.setScore( i18n.getText( "upraise.NA.text" ) );
            }
        }
    }


}
