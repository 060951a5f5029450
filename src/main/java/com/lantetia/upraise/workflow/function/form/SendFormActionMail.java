/*
 * Workflow post-function that picks who receives a form notification mail from the numeric
 * "mail.action" argument and sends it through the notifications service. The distribution user,
 * logged-in user and response come from the transient variables, and the "responder" argument is
 * only read for action 14. Either one resolved receiver gets a mail, or, for the SHARED action,
 * every user the response is shared with gets one. Nothing is sent when the distribution user is
 * absent or no receiver is found.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.FormMailActionEnum;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.notifications.NotificationsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class SendFormActionMail implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		
		DistributionUser distUser  	= (DistributionUser) transientVars.get("distributionUser");
		ApplicationUser loggedInUser = (ApplicationUser)transientVars.get("loggedInUser");
		String 			mailActionStr 	= (String) args.get("mail.action");
		Response 		response 		= (Response)transientVars.get("response");
		String 			responder 		= (String)args.get("responder");
		
		
		// NumberUtils.toInt gives 0 for a null or non-numeric string, so a missing "mail.action"
		// becomes 0, matches no case, and no mail is sent. The boxed Integer is what the equals
		// check on the SHARED code below compares against.
		Integer mailAction = NumberUtils.toInt(mailActionStr);
		FormMailActionEnum mailActionEnum = FormMailActionEnum.getByAction(mailAction);
		
		NotificationsService notificationsService = StaticAccessor.getNotificationsService();
		UserService userService = StaticAccessor.getUserService();
		
		
		
		User receiver = null;
		List<User> sharedUsersList = new ArrayList<User>();
		
		if (distUser != null) {
			switch (mailAction) {
			case 1: //Send mail to Reviewer
				receiver = distUser.getReviewer();
				break;
				
			case 2: // Send mail to DistCreator
				
				if(distUser.getDistribution() != null) {
					// The creator is held as a username, so it is resolved to a User through the
					// user service; receiver stays null when the distribution is missing.
					receiver = userService.findByUsername(null, distUser.getDistribution().getCreatedBy());
				}
				break;
				
			case 3 : // Send mail to ResponseSharedUser
				
				// Sharing users are collected in sharing order without filtering. This list is
				// only filled here, so the shared-send branch below can only find users for this
				// action.
				if(response != null && response.getSharings()!=null) {
					for (ResponseShare rs : response.getSharings()) {
						sharedUsersList.add(rs.getUser());
					}
				}
				break;
				
			case 4 : // Send mail to ReviewerPair
				
				receiver = distUser.getReviewer();
				break;
	
			case 5 : // Send mail to ReviewedPair
				
				receiver = distUser.getUser();
				break;
				
			case 6 :
				receiver = distUser.getReviewer();
				break;
				
			case 7 : 
				receiver = distUser.getUser();
				break;
				
			case 8 :
				receiver = distUser.getReviewer();
				break;
				
			case 9 : 
				// The HR user is looked up again by username, and the lookup is skipped unless
				// both the distribution and the HR user are present.
				if(distUser.getDistribution() != null && distUser.getHr() != null)
					receiver = userService.findByUsername(null, distUser.getHr().getUsername());
				break;
				
			case 10 : 
				// Sends to the reviewer's manager; a null reviewer leaves receiver null.
				if(distUser.getReviewer() != null)
					receiver = distUser.getReviewer().getManager();
				break;
				
			case 11 : 
				receiver = distUser.getUser();
				break;
				
			case 13 :
				receiver = distUser.getReviewer();
				break;
			case 14 :
				// The mail goes to the other party of the pair, and the comparison is
				// case-sensitive: any other responder value, including null, leaves receiver null.
				if("REVIEWER".equals(responder)) {
					receiver = distUser.getUser();
				} else if("REVIEWEE".equals(responder)) {
					receiver = distUser.getReviewer();
				}
			}
		
			
			// Send mail to user
			if(FormMailActionEnum.SHARED.getAction().equals(mailAction) && sharedUsersList!=null && sharedUsersList.size()>0) {
				for (User user : sharedUsersList) {
					notificationsService.sendFormNotificationMail(distUser, loggedInUser, user,mailActionEnum);
				}
			}
			else if(receiver != null){
				notificationsService.sendFormNotificationMail(distUser, loggedInUser, receiver, mailActionEnum);
			}
		}

	}

}
