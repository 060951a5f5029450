/*
 * Extends the shared Filter with criteria for a question bank: skillset ids parsed from a comma
 * list, text filters on question and instructions, and a score mode. The constructor sends paging
 * and sorting to Filter and keeps the other filters as raw strings. The three constants name the
 * score-mode values that callers compare with getSearchByScore, but the constructor does not check
 * the value.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.Util;

public class QuestionFilter extends Filter{

	private long[] searchBySkillsets;
	private String searchByQuestions;
	private String searchByInstructions;
	private String searchByScore;

	public static final String SCORE_BOTH = "both";
	public static final String SCORE_WITH_ASSIGN = "withScore";
	public static final String SCORE_WITHOUT_ASSIGN = "withoutScore";

	public QuestionFilter(String questionFilter, String instructionFilter, String assignScoreFilter, String skillsets, String searchBy, int page, int pageSize, String sortBy,
			String sortOrder)  {
		
		super(searchBy,page,pageSize,sortBy,sortOrder);
	
		String separator = ",";
		// Skillsets is the only input parsed into numbers here; the parsing rules belong to
		// Util.splitToLong.
		searchBySkillsets = Util.splitToLong(skillsets, separator);
		searchByQuestions = questionFilter;
		searchByInstructions = instructionFilter;
		searchByScore = assignScoreFilter;
		
	}

	public long[] getSearchBySkillsets() {
		return searchBySkillsets;
	}
	
	public String getSearchByQuestions() {
		return searchByQuestions;
	}

	public String getSearchByInstructions() {
		return searchByInstructions;
	}

	public String getSearchByScore() {
		return searchByScore;
	}
	
	

}
