/*
 * Serves the admin page that lists feedback tags. doListAll first asks licenseChecker to check the
 * licence and possibly redirect, returning null with no view when the check fails. It then returns
 * "unauthorisedaccess" for users who are not authorised admins, and otherwise marks the page as
 * "configure_tags" and returns "listview".
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.services.tx.user.UserService;

import java.io.IOException;

public class URTagAction extends BaseWebAction {
	/**
	 * tagId and feedbackTag are exposed only through their accessors; doListAll does not read
	 * them.
	 */
	private Long tagId;
	private FeedbackTag feedbackTag;

	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private static final long serialVersionUID = -1028346116586721509L;

	public URTagAction(UserService userService, LicenseChecker licenseChecker) {
		this.userService = userService;
		this.licenseChecker = licenseChecker;
		this.licenseChecker.setAction(this);
	}

	public Long getTagId() {
		return tagId;
	}

	public void setTagId(Long tagId) {
		this.tagId = tagId;
	}

	public FeedbackTag getFeedbackTag() {
		return feedbackTag;
	}

	public void setFeedbackTag(FeedbackTag feedbackTag) {
		this.feedbackTag = feedbackTag;
	}

	public String doListAll() throws IOException {
		// The licence check runs before the admin check, so an invalid licence redirects even
		// users who are authorised admins.
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}

		if (!isAuthorizedAdmin(userService)) {
			return "unauthorisedaccess";
		}
		
		setPage("configure_tags");
		return "listview";
	}


}
