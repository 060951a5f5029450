/*
 * Lists the ways users can be picked for a form, each with a Long id and an English label. A
 * static map keyed by id lets getSelectionLabel turn a stored id back into its label.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

public enum FormUserSelectionEnum {
	ALL_USERS(0L,"All Users"),
	/**
	 * The ids don't follow declaration order, so lookups must go by id and not by ordinal.
	 */
	USERS_WITH_TEAM(4L,"Users with team"),
	USER_WITH_DESIGNATIONS(1L,"Users with designation"),
	USERS_MANAGERS(2L,"User who are Managers"),
	CUSTOM(3L,"Custom");
	
	private final Long id;
	private final String label;
	
	private static final Map<Long,FormUserSelectionEnum> enumMap;
	static {
		enumMap = new HashMap<Long,FormUserSelectionEnum>();
		for(FormUserSelectionEnum objEnum : FormUserSelectionEnum.values()) {
			enumMap.put(objEnum.getId(), objEnum );
		}
	}
	
	private FormUserSelectionEnum(Long id,String label) {
		this.id = id;
		this.label = label;
	}
	
	public Long getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}

	/**
	 * getSelectionLabel(4L) gives "Users with team"; a Long with no constant, or null, gives null.
	 */
	public static String getSelectionLabel(Long id) {
		String label = null;
		FormUserSelectionEnum formUserSelection = enumMap.get(id);
		if(formUserSelection != null) {
			label = formUserSelection.label;
		}
		return label;
	}
	
}
