/*
 * Marker base for form actions; adds nothing beyond AjaxWebAction except a serialization id.
 */
package com.lantetia.upraise.jira.webwork.form;

import com.lantetia.upraise.jira.webwork.AjaxWebAction;

public class FormBaseAction extends AjaxWebAction
{

    private static final long serialVersionUID = -2783953816704225233L;
}
