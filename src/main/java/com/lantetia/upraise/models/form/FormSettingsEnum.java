/*
 * Names the display settings a form template can switch on, each with a string key and message
 * keys for its title and description. Jackson writes a setting as its key string via getKey and
 * reads it back through getForKey, which uses a static map built when the enum class loads.
 * getJsonString gives a fuller object form with all three keys.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public enum FormSettingsEnum {
	/**
	 * Each key repeats its constant name, so the serialized form matches name() for these four
	 * settings.
	 */
	INCLUDE_OBJECTIVES("INCLUDE_OBJECTIVES","upraise.form.settings.include.objectives.title","upraise.form.settings.include.objectives.desc"),
	SHOW_FEEDBACK_TAB("SHOW_FEEDBACK_TAB","upraise.form.settings.show.feedback.tab.title","upraise.form.settings.show.feedback.tab.desc"),
	SHOW_ISSUES_TAB("SHOW_ISSUES_TAB","upraise.form.settings.show.issues.tab.title","upraise.form.settings.show.issues.tab.desc"),
	SHOW_NOTES_TAB("SHOW_NOTES_TAB","upraise.form.settings.show.notes.tab.title","upraise.form.settings.show.notes.tab.desc");

	private String key;
	private String titleKey;
	private String descKey;
	
	private static final Map<String, FormSettingsEnum> enumMap;
	static {
		enumMap = new HashMap<String, FormSettingsEnum>();
		for(FormSettingsEnum objEnum : FormSettingsEnum.values()) {
			enumMap.put(objEnum.getKey(),objEnum);
		}
	}
	private FormSettingsEnum(String key,String titleKey,String descKey) {
		this.key = key;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}
	
	/**
	 * Used as the JSON form, so SHOW_NOTES_TAB is written as "SHOW_NOTES_TAB" and must be read
	 * back by getForKey.
	 */
	@JsonValue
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
	 * The match is exact and case-sensitive: "show_notes_tab" or null gives null, and
	 * "SHOW_NOTES_TAB" gives its title key.
	 */
	public static String getTitleKey(String key) {
		String label = null;
		FormSettingsEnum formSection = enumMap.get(key);
		if(formSection != null) {
			label = formSection.titleKey;
		}
		return label;
	}
	
	public static String getDescKey(String key) {
		String label = null;
		FormSettingsEnum formSection = enumMap.get(key);
		if(formSection != null) {
			label = formSection.descKey;
		}
		return label;
	}
	
	/**
	 * The setting must be non-null; the result is an object string with "key", "titleKey" and
	 * "descKey".
	 */
	public static String getJsonString(FormSettingsEnum setting) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("key", setting.getKey());
		node.put("titleKey", setting.getTitleKey());
		node.put("descKey", setting.getDescKey());
		String jsonString = "";
		if(node != null) {
			jsonString = node.toString();
		}
		return jsonString;
	}
	/**
	 * Jackson's reverse of getKey; an unknown key yields null, not an exception.
	 */
	@JsonCreator
	public static FormSettingsEnum getForKey(String key) {
		return enumMap.get(key);
	}
}
