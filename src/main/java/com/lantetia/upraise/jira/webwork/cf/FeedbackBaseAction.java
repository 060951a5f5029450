/*
 * Adds nothing to AjaxWebAction except a fixed serialization version id.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.upraise.jira.webwork.AjaxWebAction;

public class FeedbackBaseAction extends AjaxWebAction {
	private static final long serialVersionUID = 9125410030422806133L;

}
