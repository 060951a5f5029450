/*
 * Turns failed validation of an action into an HTTP 400 reply with a JSON body. validate runs the
 * checks, and on invalid input it has setErrors write the body before the error result is raised.
 */
package com.lantetia.upraise.jira.webwork;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import webwork.action.ResultException;

public class AjaxWebAction extends BaseWebAction
{
	private static final long serialVersionUID = 8113186558781974411L;

	@Override
	protected void validate() throws ResultException
	{
		doValidation();
		if (invalidInput())
		{
			setErrors();
			// Thrown only after setErrors has written the body, so the response already holds the
			// JSON when the error result takes over.
			throw new ResultException("error");
		}
	}

	protected void setErrors()
	{
		JSONObject result = new JSONObject();
		getHttpResponse().setStatus(400);
		try
		{
			Collection<String> errorMessages = getErrorMessages();
			// The errorMessages key is left out when there are no messages, but errors is written
			// even when the map is empty, as an empty object.
			if (errorMessages != null && errorMessages.size() > 0)
			{
				result.put("errorMessages", errorMessages);
			}
			JSONObject errorsJson = new JSONObject();
			Map<String, String> errorsMap = getErrors();
			for (String key : errorsMap.keySet())
			{
				errorsJson.put(key, errorsMap.get(key));
			}
			result.put("errors", errorsJson);
			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(result.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
