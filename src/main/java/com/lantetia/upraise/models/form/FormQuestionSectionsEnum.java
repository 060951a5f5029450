/*
 * Lists the question sections a form can hold, each with a numeric id and message keys for its
 * title and description. Jackson writes a section as its bare id via getId and reads it back
 * through getForId, which looks the id up in a static map built when the enum class loads.
 * getJsonString gives a fuller object form with the id and both keys.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public enum FormQuestionSectionsEnum {
	ABOUT_AND_MANAGER(1,"upraise.form.section.about.and.manager.title","upraise.form.section.about.and.manager.desc"),
	ABOUT_ONLY(2,"upraise.form.section.about.only.title","upraise.form.section.about.only.desc"),
	MANAGER_ONLY(3,"upraise.form.section.manager.only.title","upraise.form.section.manager.only.desc"),
	HR_AND_MANAGER(4,"upraise.form.section.hr.and.manager.title","upraise.form.section.hr.and.manager.desc"),
	HR_ONLY(5,"upraise.form.section.hr.only.title","upraise.form.section.hr.only.desc"),;
	

	private int id;
	private String titleKey;
	private String descKey;
	
	private static final Map<Integer, FormQuestionSectionsEnum> enumMap;
	static {
		enumMap = new HashMap<Integer, FormQuestionSectionsEnum>();
		for(FormQuestionSectionsEnum objEnum : FormQuestionSectionsEnum.values()) {
			enumMap.put(objEnum.getId(),objEnum);
		}
	}
	private FormQuestionSectionsEnum(int id,String titleKey,String descKey) {
		this.id = id;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}
	
	/**
	 * Jackson serializes a constant as this int alone, so HR_ONLY is written as 5, and getForId
	 * must accept the same number to read it back.
	 */
	@JsonValue
	public int getId() {
		return id;
	}
	public String getTitleKey() {
		return titleKey;
	}
	
	public String getDescKey() {
		return descKey;
	}
	
	/**
	 * Looks up by id, not by ordinal: getTitleKey(3) gives the MANAGER_ONLY title key, and an id
	 * with no section gives null.
	 */
	public static String getTitleKey(int id) {
		String label = null;
		FormQuestionSectionsEnum formSection = enumMap.get(id);
		if(formSection != null) {
			label = formSection.titleKey;
		}
		return label;
	}
	
	public static String getDescKey(int id) {
		String label = null;
		FormQuestionSectionsEnum formSection = enumMap.get(id);
		if(formSection != null) {
			label = formSection.descKey;
		}
		return label;
	}
	
	/**
	 * The section must be non-null. HR_ONLY gives
	 * {"id":5,"titleKey":"upraise.form.section.hr.only.title","descKey":"upraise.form.section.hr.only.desc"}.
	 */
	public static String getJsonString(FormQuestionSectionsEnum section) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("id", section.getId());
		node.put("titleKey", section.getTitleKey());
		node.put("descKey", section.getDescKey());
		String jsonString = "";
		if(node != null) {
			jsonString = node.toString();
		}
		return jsonString;
	}
	/**
	 * Jackson's reverse of getId; an id that matches no section yields null rather than an
	 * exception.
	 */
	@JsonCreator
	public static FormQuestionSectionsEnum getForId(int id) {
		return enumMap.get(id);
	}
	public Map<Integer, FormQuestionSectionsEnum> getEnumMap() {
		return enumMap;
	}

}
