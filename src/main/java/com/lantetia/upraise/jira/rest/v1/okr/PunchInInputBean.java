/*
 * Receives the JSON body of a check-in request: the new progress percent, an optional comment and
 * a confidence score. Unknown properties in the request are ignored rather than failing the parse.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PunchInInputBean
{
	/**
	 * Each field stays null when the request omits it; the check-in endpoint passes these values
	 * on to its validator.
	 */
	@JsonProperty
	private Double progressPercent;
	
	@JsonProperty
	private CommentInputBean comment;
	
	@JsonProperty
	private Double confidenceScore;

	public Double getProgressPercent()
	{
		return progressPercent;
	}

	public void setProgressPercent(Double progress)
	{
		this.progressPercent = progress;
	}

	public CommentInputBean getComment()
	{
		return comment;
	}

	public void setComment(CommentInputBean comment)
	{
		this.comment = comment;
	}

	public Double getConfidenceScore()
	{
		return confidenceScore;
	}

	public void setConfidenceScore(Double confidenceScore)
	{
		this.confidenceScore = confidenceScore;
	}
}
