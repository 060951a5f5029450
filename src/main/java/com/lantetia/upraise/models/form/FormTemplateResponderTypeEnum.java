/*
 * Lists who answers a form template, self or another reviewer, each with a lower-case key and
 * message keys for title and description. A static map built when the enum class loads, keyed by
 * that string, lets getTitleKey turn a stored key back into its title message key.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

public enum FormTemplateResponderTypeEnum {
	SELF_REVIEWER("self_reviewer","upraise.form.template.responder.self.reviewer.title","upraise.form.template.responder.self.reviewer.desc"),
	OTHER_REVIEWER("other_reviewer","upraise.form.template.responder.other.reviewer.title","upraise.form.template.responder.other.reviewer.desc");

	private final String key;
	private final String titleKey;
	private final String descKey;
	
	private static final Map<String, FormTemplateResponderTypeEnum> enumMap;
	static {
		enumMap = new HashMap<String, FormTemplateResponderTypeEnum>();
		for(FormTemplateResponderTypeEnum objEnum : FormTemplateResponderTypeEnum.values()) {
			enumMap.put(objEnum.getKey(),objEnum);
		}
	}
	private FormTemplateResponderTypeEnum(String key,String titleKey,String descKey) {
		this.key = key;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getTitleKey() {
		return titleKey;
	}
	
	public String getDescKey() {
		return descKey;
	}
	
	/**
	 * The match is exact: getTitleKey("self_reviewer") gives
	 * "upraise.form.template.responder.self.reviewer.title", and "SELF_REVIEWER" or null gives
	 * null.
	 */
	public static String getTitleKey(String key) {
		String label = null;
		FormTemplateResponderTypeEnum formType = enumMap.get(key);
		if(formType != null) {
			label = formType.titleKey;
		}
		return label;
	}
	
}
