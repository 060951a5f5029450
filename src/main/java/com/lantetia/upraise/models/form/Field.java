package com.lantetia.upraise.models.form;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * One question (or section marker) of a form. The question itself lives in the settings JSON:
 * "required" at the top level, and under "en" the label, the choices ({id, name}), the scale
 * (start, end), the scoring flags (score, weightage, groupId) and addCommentBox. An answer to a
 * choice question holds the choice id (comma separated ids for CheckBox), an answer to an
 * OpinionScale the chosen number, an answer to YesNo 1 or 0.
 * Report pages and exports hang the answers of one field on it (responseAnswers, reportAnswers*).
 */
public class Field implements Comparable<Field> {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Long id;
	private String name;
	private Integer sequenceNo;
	private String type;
	private String settings;
	/**
	 * Id of the FormQuestionSectionsEnum the field belongs to.
	 */
	private Integer section;

	/**
	 * Set on the copies an ImportObjectives field is expanded into, one per imported objective.
	 */
	private ImportedObjective importedObjective;

	/**
	 * Answers of one distribution user, keyed by responder id (plus "-" and the imported objective
	 * id for ImportObjectives).
	 */
	private Map<String, ResponseAnswer> responseAnswers;

	private List<ResponseAnswer> reportAnswers;
	private List<ResponseAnswer> reportAnswersForTeamMember;
	private List<ResponseAnswer> reportAnswersForReviewer;
	private List<ResponseAnswer> reportAnswersForPeer;
	private List<ResponseAnswer> reportAnswersForDirectReport;

	public Field() {
	}

	/**
	 * Copies the stored properties of another field; answers and the imported objective are not
	 * copied.
	 */
	public Field(Field field) {
		this.id = field.id;
		this.name = field.name;
		this.sequenceNo = field.sequenceNo;
		this.type = field.type;
		this.settings = field.settings;
		this.section = field.section;
	}

	public Field(Long id, Form form, String name, Integer sequenceNo, String type, String settings, Integer section) {
		this.id = id;
		this.name = name;
		this.sequenceNo = sequenceNo;
		this.type = type;
		this.settings = settings;
		this.section = section;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSequenceNo() {
		return sequenceNo;
	}

	public void setSequenceNo(Integer sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public Integer getSection() {
		return section;
	}

	public void setSection(Integer section) {
		this.section = section;
	}

	public ImportedObjective getImportedObjective() {
		return importedObjective;
	}

	public void setImportedObjective(ImportedObjective importedObjective) {
		this.importedObjective = importedObjective;
	}

	public Map<String, ResponseAnswer> getResponseAnswers() {
		return responseAnswers;
	}

	public void setResponseAnswers(Map<String, ResponseAnswer> responseAnswers) {
		this.responseAnswers = responseAnswers;
	}

	public List<ResponseAnswer> getReportAnswers() {
		return reportAnswers;
	}

	public void setReportAnswers(List<ResponseAnswer> reportAnswers) {
		this.reportAnswers = reportAnswers;
	}

	public List<ResponseAnswer> getReportAnswersForTeamMember() {
		return reportAnswersForTeamMember;
	}

	public void setReportAnswersForTeamMember(List<ResponseAnswer> reportAnswersForTeamMember) {
		this.reportAnswersForTeamMember = reportAnswersForTeamMember;
	}

	public List<ResponseAnswer> getReportAnswersForReviewer() {
		return reportAnswersForReviewer;
	}

	public void setReportAnswersForReviewer(List<ResponseAnswer> reportAnswersForReviewer) {
		this.reportAnswersForReviewer = reportAnswersForReviewer;
	}

	public List<ResponseAnswer> getReportAnswersForPeer() {
		return reportAnswersForPeer;
	}

	public void setReportAnswersForPeer(List<ResponseAnswer> reportAnswersForPeer) {
		this.reportAnswersForPeer = reportAnswersForPeer;
	}

	public List<ResponseAnswer> getReportAnswersForDirectReport() {
		return reportAnswersForDirectReport;
	}

	public void setReportAnswersForDirectReport(List<ResponseAnswer> reportAnswersForDirectReport) {
		this.reportAnswersForDirectReport = reportAnswersForDirectReport;
	}

	/**
	 * The parsed settings JSON, or null when there are none or they do not parse.
	 */
	JsonNode getSettingsJson() {
		if (StringUtils.isBlank(settings)) {
			return null;
		}
		try {
			return MAPPER.readTree(settings);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The "en" object of the settings, or null.
	 */
	JsonNode getSettingsData() {
		JsonNode json = getSettingsJson();
		if (json == null || !json.has("en")) {
			return null;
		}
		return json.get("en");
	}

	/**
	 * Whether the settings mark the field as required ("required" at the top level).
	 */
	boolean isRequired() {
		JsonNode json = getSettingsJson();
		return json != null && json.has("required") && json.get("required").asBoolean();
	}

	/**
	 * Group id of the settings, 0 when the field belongs to no group.
	 */
	int getGroupId() {
		JsonNode en = getSettingsData();
		return (en != null && en.has("groupId")) ? en.get("groupId").asInt() : 0;
	}

	public boolean isScorable() {
		JsonNode en = getSettingsData();
		return en != null && en.has("score") && en.get("score").asBoolean();
	}

	public boolean isAddCommentBox() {
		JsonNode en = getSettingsData();
		return en != null && en.has("addCommentBox") && en.get("addCommentBox").asBoolean();
	}

	/**
	 * An OpinionScale starts at one (instead of zero) when its start is 1.
	 */
	public boolean isStartScaleOne() {
		JsonNode en = getSettingsData();
		return en != null && en.has("start") && en.get("start").asInt() == 1;
	}

	/**
	 * The answer options as {id, name} objects. For an OpinionScale these are the numbers from
	 * start to end (its "choices" are only the labels of both ends); for a YesNo without choices
	 * they are 1 (Yes) and 0 (No). Null when the field offers no options.
	 */
	public ArrayNode getChoices() {
		JsonNode en = getSettingsData();
		if (en == null) {
			return null;
		}
		if ("OpinionScale".equals(type)) {
			if (!en.has("end")) {
				return null;
			}
			int start = en.has("start") ? en.get("start").asInt() : 0;
			int end = en.get("end").asInt();
			ArrayNode points = JsonNodeFactory.instance.arrayNode();
			for (int i = start; i <= end; i++) {
				ObjectNode point = points.addObject();
				point.put("id", i);
				point.put("name", String.valueOf(i));
			}
			return points;
		}
		JsonNode choices = en.get("choices");
		if (choices != null && choices.isArray()) {
			return (ArrayNode) choices;
		}
		if ("YesNo".equals(type)) {
			ArrayNode yesNo = JsonNodeFactory.instance.arrayNode();
			ObjectNode yes = yesNo.addObject();
			yes.put("id", 1);
			yes.put("name", "Yes");
			ObjectNode no = yesNo.addObject();
			no.put("id", 0);
			no.put("name", "No");
			return yesNo;
		}
		return null;
	}

	/**
	 * Counts the given answers per option: the key is the option name (the option id for
	 * StarRatings), the value the number of answers that chose it.
	 */
	public Map<String, Object> getReportAnswersChartData(List<ResponseAnswer> answers) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		ArrayNode choices = getChoices();
		if (choices == null) {
			return data;
		}
		boolean isStarRatings = "StarRatings".equals(type);
		for (JsonNode choice : choices) {
			String choiceId = choice.has("id") ? choice.get("id").asText() : "";
			String key = isStarRatings ? choiceId : (choice.has("name") ? choice.get("name").asText() : "");
			int count = 0;
			if (answers != null && StringUtils.isNotBlank(choiceId)) {
				for (ResponseAnswer answer : answers) {
					if (answer != null && answer.getValue() != null) {
						for (String value : answer.getValue().split(",")) {
							if (choiceId.equals(value.trim())) {
								count++;
								break;
							}
						}
					}
				}
			}
			data.put(key, count);
		}
		return data;
	}

	/**
	 * The field as JSON, its settings parsed under "settingsJson".
	 */
	public ObjectNode toJson() {
		ObjectNode json = JsonNodeFactory.instance.objectNode();
		json.put("id", id);
		json.put("name", name);
		json.put("type", type);
		json.put("sequenceNo", sequenceNo);
		json.put("section", section);
		JsonNode settingsJson = getSettingsJson();
		if (settingsJson != null) {
			json.put("settingsJson", settingsJson);
		}
		return json;
	}

	/**
	 * Orders fields by sequence number; fields without one go last.
	 */
	public static Comparator<Field> sequenceComparator = new Comparator<Field>() {
		@Override
		public int compare(Field f1, Field f2) {
			return compareSequence(f1.getSequenceNo(), f2.getSequenceNo());
		}
	};

	@Override
	public int compareTo(Field other) {
		return compareSequence(this.sequenceNo, other.getSequenceNo());
	}

	private static int compareSequence(Integer s1, Integer s2) {
		if (s1 == null) {
			return (s2 == null) ? 0 : 1;
		}
		if (s2 == null) {
			return -1;
		}
		return s1.compareTo(s2);
	}
}
