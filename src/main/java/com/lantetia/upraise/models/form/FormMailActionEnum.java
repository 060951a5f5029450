/*
 * Maps each numeric form mail action code to the message key for its email subject. A static map
 * built from values() when the enum class loads lets callers go from a stored action number to the
 * constant or its subject key, with null for codes that aren't mapped. Several actions share one
 * subject key, so the key alone doesn't tell which action happened.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

public enum FormMailActionEnum {
	ASSIGNED(1,"upraise.assigned.form.subject"),
	COMPLETED(2,"upraise.completed.form.subject"),
	SHARED(3,"upraise.shared.form.subject"),
	REOPENED_AND_ASSIGNED_TO_REVIEWER(4,"upraise.reopened.form.subject"),
	ASSIGNED_TO_SELF(5,"upraise.assigned.form.subject"),
	SELF_APRAISAL_SHARED(6,"upraise.shared.form.subject"),
	MANAGER_APRAISAL_SHARED(7,"upraise.shared.form.subject"),
	REVIEWEE_SIGNED_OFF(8,"upraise.signed.off.subject"),
	REVIEWER_SIGNED_OFF(9,"upraise.signed.off.subject"),
	SUBMITTED(10,"upraise.shared.form.subject"),
	REOPENED_AND_ASSIGNED_TO_SELF(11,"upraise.reopened.form.subject"),
	ASSIGNED_TO_REVIEWER_IMPORT_OBJECTIVE(12,"upraise.assigned.form.subject"),
	USER_UPDATED_FORM(13,"upraise.form.updated.subject"),
	TEAM_MEMBER_STARTED_ONE_ON_ON(14,"upraise.form.updated.subject");
	
	private final Integer action;
	private final String actionLabel;
	
	/**
	 * Filled once in the static block; it is keyed by action code, so each code must stay unique
	 * or a later constant would replace an earlier one.
	 */
	private static final Map<Integer,FormMailActionEnum> enumMap;
	static {
		enumMap = new HashMap<Integer,FormMailActionEnum>();
		for(FormMailActionEnum objEnum : FormMailActionEnum.values()) {
			enumMap.put(objEnum.getAction(), objEnum );
		}
	}
	
	private FormMailActionEnum(Integer action,String actionLabel) {
		this.action = action;
		this.actionLabel = actionLabel;
	}
	
	public Integer getAction() {
		return action;
	}
	
	public String getActionLabel() {
		return actionLabel;
	}

	/**
	 * Resolves through enumMap rather than ordinal, so getActionLabel(4) gives
	 * "upraise.reopened.form.subject" and an unknown or null code gives null.
	 */
	public static String getActionLabel(Integer action) {
		String label = null;
		FormMailActionEnum mailAction = enumMap.get(action);
		if(mailAction != null) {
			label = mailAction.actionLabel;
		}
		return label;
	}

	public static FormMailActionEnum getByAction(Integer action) {
		return enumMap.get(action);
	}
	
	public Map<Integer,FormMailActionEnum> getEnumMap() {
		return enumMap;
	}
	
}
