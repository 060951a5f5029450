/*
 * Maps a form response's numeric status to a label: 0 is a draft, 1 is a submitted response, shown
 * as "Active". A static map keyed by status code lets getStatusLabel turn a stored code back into
 * its label.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

public enum ResponseStatusEnum {
	RESPONSE_DRAFT(0,"Draft"),
	RESPONSE_SUBMIT(1,"Active");

	private final Integer status;
	private final String statusLabel;
	
	private static final Map<Integer,ResponseStatusEnum> enumMap;
	static {
		enumMap = new HashMap<Integer,ResponseStatusEnum>();
		for(ResponseStatusEnum objEnum : ResponseStatusEnum.values()) {
			enumMap.put(objEnum.getStatus(), objEnum );
		}
	}
	
	private ResponseStatusEnum(Integer status,String statusLabel) {
		this.status = status;
		this.statusLabel = statusLabel;
	}
	
	public Integer getStatus() {
		return status;
	}
	
	public String getStatusLabel() {
		return statusLabel;
	}

	/**
	 * getStatusLabel(1) gives "Active"; a code with no constant, or null, gives null.
	 */
	public static String getStatusLabel(Integer status) {
		String label = null;
		ResponseStatusEnum responseStatus = enumMap.get(status);
		if(responseStatus != null) {
			label = responseStatus.statusLabel;
		}
		return label;
	}
	
}
