/*
 * Lists the kinds of form template, each with a numeric id, a display text and an internal name. A
 * static map keyed by id is filled from values() when the enum class loads.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

public enum FormTemplateTypeEnum {
	/**
	 * Ids go up in steps of 10, and the third argument is the internal name, not a message key.
	 */
	REVIEW_SELF_AND_MANAGER(10,"Self & Manager Review","raw_appraisal_template"),
	REVIEW_360_DEGREE(20,"360 Degree Review","upraise_360_review"),
	CONFIDENTIAL_REVIEW(30,"Confidential Review","raw_single_other_reviewer"),
	SURVEY(40,"Survey","raw_single_self_reviewer");

	private final int id;
	private final String text;
	private final String internalName;
	
	private static final Map<Integer,FormTemplateTypeEnum> enumMap;
	static {
		enumMap = new HashMap<Integer,FormTemplateTypeEnum>();
		for(FormTemplateTypeEnum objEnum : FormTemplateTypeEnum.values()) {
			enumMap.put(objEnum.getId(), objEnum );
		}
	}
	
	/**
	 * The label argument is stored as text and returned by getText.
	 */
	private FormTemplateTypeEnum(int id,String label,String internalName) {
		this.id = id;
		this.text = label;
		this.internalName = internalName;
	}
	
	public int getId() {
		return id;
	}
	
	public String getText() {
		return text;
	}
	
	public String getInternalName() {
		return internalName;
	}
}
