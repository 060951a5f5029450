/*
 * Builds the template context for an issue view panel. After a license check, it loads the issue's
 * feedback summary, linked feedbacks and feedback requests, and the objective and key-result
 * links. User keys from all of these go into one set and are resolved in a single lookup, and the
 * details are attached back onto each item. Display settings, feature flags and project
 * restriction flags are then added. Both getContextMap overloads delegate to one builder that
 * never throws: license read errors and any other throwable are logged and turned into error keys
 * in the returned map.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.IssueFeedbackSummary;
import com.lantetia.upraise.vos.IssueFeedbacks;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewIssueContextProvider extends AbstractJiraContextProvider {

	private final JiraAuthenticationContext jiraAuthContext;
	private final UserService userService;
	private final FeedbackService feedbackService;
	private final FeedbackRequestService feedbackRequestService;
	private final ContinuousFeedbackConfigService configService;
	private final ObjectiveService objectiveService;
	private final LicenseChecker licenseChecker;
	private final FeedbackHelper feedbackHelper;
	private final I18nResolver i18n;

	private final static Logger log = LoggerFactory.getLogger(ViewIssueContextProvider.class);

	public ViewIssueContextProvider(UserService userService,
			FeedbackService feedbackService,
			FeedbackRequestService feedbackRequestService,
			ContinuousFeedbackConfigService configService,
			LicenseChecker licenseChecker,
			JiraAuthenticationContext jiraAuthContext,
			ObjectiveService objectiveService,
			I18nResolver i18n,
			FeedbackHelper feedbackHelper) {
		this.userService = userService;
		this.feedbackService = feedbackService;
		this.feedbackRequestService = feedbackRequestService;
		this.configService = configService;
		this.licenseChecker = licenseChecker;
		this.licenseChecker.setAction(null);

		this.jiraAuthContext = jiraAuthContext;
		this.objectiveService = objectiveService;
		this.i18n = i18n;
		this.feedbackHelper = feedbackHelper;
	}

	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		// Both overloads ignore the user argument; the current user is read from the
		// authentication context inside buildContextMap.
		return buildContextMap(jiraHelper);
	}

	public Map<String, Object> getContextMap(User user, JiraHelper jiraHelper) {
		return buildContextMap(jiraHelper);
	}

	/**
	 * The result is one of three shapes: a map with only license_error keys, a map with
	 * error_message (plus any entries put before the failure), or the fully populated map.
	 */
	private Map<String, Object> buildContextMap(JiraHelper jiraHelper) {

		Map<String, Object> context = new HashMap<>();
		try {
			//Check for valid license.
			if (!licenseChecker.checkValidLicense()) {
				context.put("license_error", true);
				context.put("license_error_msg", licenseChecker.getErrorMessage());
			} else {
				//Get current issue.
				Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");
				// A missing issue in the context params, or an anonymous user below, raises
				// NullPointerException, which the Throwable handler turns into error_message.
				String issueKey = currentIssue.getKey();
				
				//Get logged-in user details.
				ApplicationUser loggedInAppUser = jiraAuthContext.getLoggedInUser();
				
				//Fetch summary data.
				IssueFeedbackSummary issueFeedbackSummary = feedbackService.getIssueFeedbackSummary(null, loggedInAppUser.getKey(), issueKey);

				
				// The filter selects feedbacks linked to this issue, newest modification first.
				// The same filter object is also passed to the feedback-request query, so the
				// resource type set next applies to both.
				FeedbackSearchFilter filter = new FeedbackSearchFilter("linked-feedbacks", true, "MODIFIED", "DESC", null, null, issueKey, null, null, null, null);
				filter.setResourceType("ISSUE");
				FeedbackSearchResults issueFeedbacks = feedbackService.searchFeedback(filter);
				
				
				//Fetch feedback request data.
				FeedbackSearchResults issueFeedbackRequests = feedbackRequestService.getFeedbackRequests(null, loggedInAppUser.getKey(), filter);
				// A single set collects user keys from feedbacks, requests and objective and
				// key-result owners, so every user is resolved in one findJiraUsers call. The set
				// drops duplicates, so an owner who also gave feedback is looked up once.
				Set<String> users = new HashSet<>();
				// A null feedback list is skipped here and again when user details are attached.
				if(issueFeedbacks.getFeedbacks() != null){
					feedbackHelper.setUsers(true, true, issueFeedbacks.getFeedbacks(), users);
					feedbackHelper.setTaggedFeedbackMessages(true, true, issueFeedbacks.getFeedbacks());
					feedbackHelper.setResourceObject(issueFeedbacks.getFeedbacks());
				}

				if(issueFeedbackRequests.getFeedbackRequests() != null){
					feedbackHelper.setRequestUsers(true, true, issueFeedbackRequests.getFeedbackRequests(), users);
					feedbackHelper.setTaggedFeedbackRequestMessages(true, true, issueFeedbackRequests.getFeedbackRequests());
					feedbackHelper.setRequestResourceObject(issueFeedbackRequests.getFeedbackRequests());
				}

				//Add linked objectives and owners
				List<ObjectiveLink> objectiveLinks = objectiveService.findObjectiveLinksByLinkedId(currentIssue.getId(), 1);
				// Links of kinds 1 and 6 are merged into one list, and every source object in it
				// is cast to Objective, both here and when owner details are set.
				objectiveLinks.addAll(objectiveService.findObjectiveLinksByLinkedId(currentIssue.getId(), 6));
				for (ObjectiveLink objectiveLink : objectiveLinks) {
					String objOwner = ((Objective)objectiveLink.getSourceObject()).getOwner();
					users.add(objOwner);
				}

				// Kind 7 links are kept in a separate list, and their source objects are cast to
				// ObjectiveKeyResult.
				List<ObjectiveLink> krLinks = objectiveService.findObjectiveLinksByLinkedId(currentIssue.getId(), 7);
				for (ObjectiveLink objectiveLink : krLinks) {
					String krOwner = ((ObjectiveKeyResult)objectiveLink.getSourceObject()).getOwner();
					users.add(krOwner);
				}

				//Fetch users and their details if users are available.
				Map<String, UserDetails> userDetails =  userService.findJiraUsers(loggedInAppUser.getKey(), users);

				// Details can only be attached after the single lookup above, which is why
				// collecting users and attaching details are two separate passes.
				if(issueFeedbacks.getFeedbacks() != null){
					feedbackHelper.setUserDetails(true, true, issueFeedbacks.getFeedbacks(), userDetails);
				}

				if(issueFeedbackRequests.getFeedbackRequests() != null){
					feedbackHelper.setRequestUserDetails(true, true, issueFeedbackRequests.getFeedbackRequests(), userDetails);
				}

				// An owner missing from the lookup map gets null details. Each link's linked
				// object is set to the current issue.
				for(ObjectiveLink objectiveLink : objectiveLinks) {
					Objective objective = (Objective)objectiveLink.getSourceObject();
					objective.setOwnerDetails(userDetails.get(objective.getOwner()));
					objectiveLink.setLinkedObject(currentIssue);
				}

				for (ObjectiveLink objectiveLink : krLinks) {
					ObjectiveKeyResult kr = (ObjectiveKeyResult)objectiveLink.getSourceObject();
					kr.setOwnerDetails(userDetails.get(kr.getOwner()));
					objectiveLink.setLinkedObject(currentIssue);
				}

				//Temporary object to hold both information.
				IssueFeedbacks results = new IssueFeedbacks(issueFeedbackSummary,
						issueFeedbacks.getFeedbacks(), issueFeedbackRequests);

				//Project can be restricted in the project settings
				Project projectObject = currentIssue.getProjectObject();
				// Restriction is checked per project id, under separate exception keys for
				// feedback and OKRs.
				boolean projectRestricted_cf = configService.isProjectRestricted(projectObject.getId(), "cf_enabled_exceptions");
				boolean projectRestricted_okr = configService.isProjectRestricted(projectObject.getId(), "okr_enabled_exceptions");

				//Add the current request attribute to enable XSRF protection.
				context.put("req", jiraHelper.getRequest());
				// The token comes from the current request, and the request itself is also exposed
				// as req.
				context.put("atl_token", Util.getXsrfToken(jiraHelper.getRequest()));
				context.put("userId", loggedInAppUser.getKey());
				// The datePattern and tz values put here are replaced by later puts of the same
				// keys, so the template sees dd/MMM/yy h:mm a and the user's own time zone.
				context.put("datePattern", "dd/MMM/yyyy");
				context.put("tz", "GMT");
				context.put("showIssueLink", Boolean.FALSE);
				context.put("results", results);
				context.put("dummyFeedbackObj", new Feedback());
				context.put("resourceType", "ISSUE");
				context.put("issueFeedbackSummary", issueFeedbackSummary);
				context.put("searchBy", "feedbacks-shared"); //default searchBy
				// These numeric sharing levels are exposed for comparison in the template.
				context.put("SHARED_WITH_ALL", 1);
				context.put("SHARED_WITH_NONE", 2);
				context.put("SHARED_WITH_SELECTED", 3);
				context.put("datePattern", "dd/MMM/yy h:mm a");
				
				UserDetails loggedInUserDetails = userService.findJiraUser(loggedInAppUser, loggedInAppUser.getKey());
				// A failure from this point on leaves the entries already put in the map alongside
				// error_message.
				context.put("tz", loggedInUserDetails.getTimeZone());
				
				//Provides small avatars.
				int smallSize = Avatar.Size.SMALL.getPixels();
				// For a size of n pixels the key is "nxn"; for example, 16 gives "16x16".
				context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
				context.put("constants", Constants.getConstantsMap());
				context.put("objectiveLinks", objectiveLinks);
				context.put("krLinks", krLinks);
				com.lantetia.upraise.models.user.User loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
				context.put("loggedIn", loggedIn);
				context.put("loggedInUserDetails", loggedInUserDetails);
				//Add the OKR & Feedback enable info.
				SettingsService settingsService = StaticAccessor.getSettingsService();
				IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
				context.put("okrsEnabled", featureEnabled.shouldDisplay("okr_enabled"));
				// Feedback shows only when the global flag is on and the user also has the
				// feedback menu permission.
				context.put("feedbacksEnabled", featureEnabled.shouldDisplay("feedback_enabled")
						&& FeedbackPermission.hasShowFeedbackMenu(loggedIn));
				context.put("formsEnabled", featureEnabled.shouldDisplay("form_enabled"));
				context.put("projectRestricted_cf", projectRestricted_cf);
				context.put("projectRestricted_okr", projectRestricted_okr);
				context.put("krEnabled", featureEnabled.shouldDisplay("KR_ENABLED"));
				context.put("issueAsKrEnabled", featureEnabled.shouldDisplay("ISSUE_AS_KR_ENABLED"));
				context.put("linkIssueAsActionMetric", featureEnabled.shouldDisplay("LINK_ISSUE_ACTION_METRIC"));
				context.put("linkIssueAsActionTodo", featureEnabled.shouldDisplay("LINK_ISSUE_ACTION_TODO"));
				context.put("issueId", currentIssue.getId());
				context.put("teamTypeAsObjLevelEnabled", featureEnabled.shouldDisplay("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED"));
				context.put("okrTypeCompanyName", settingsService.get("OKR_TYPE_COMPANY_NAME"));
				context.put("okrTypeTeamName", settingsService.get("OKR_TYPE_TEAM_NAME"));
				context.put("okrTypeIndividualName", settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
				// The key is added only when the issue has a due date, so the template may find it
				// absent.
				if(currentIssue.getDueDate() != null) {
					context.put("issueDueDate", currentIssue.getDueDate().toString());
				}
				
			}
		} catch (IOException e) {
			// A license read failure sets only the flag; unlike the invalid-license branch, no
			// message is added.
			log.error("IOException while reading license for UpRaise - ", e);
			context.put("license_error", true);
		} catch (Throwable e) {
			//Log exception if any.
			log.error("Exception while retrieving issue specific feedbacks - ", e);
			// Any other failure is reported to the template as a localized generic message.
			context.put("error_message", i18n.getText("upraise.view.issue.feedbacks.unknown.error"));
		}

		return context;
	}
}
