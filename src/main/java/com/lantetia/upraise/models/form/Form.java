package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.UserDetails;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A review form (template of questions) with its fields. Status 0 is draft and 2 finalised. The
 * settings JSON holds under "en" the name and description and an "otherSettings" object: one
 * boolean per FormSettingsEnum key (which tabs the response page shows) and, written by the DAO,
 * the maximum scores per section ("scores": section, score, weightage, groupScores with group
 * and groupWeightage) plus impObjMaxScore and impObjGroupId of an ImportObjectives field.
 * Forms created by "System" are the default forms.
 */
public class Form {

	/**
	 * Key of a required question left unanswered, as returned by validateResponse.
	 */
	private static final String FIELD_REQUIRED_ERROR = "upraise.form.field.required";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Long id;
	private String name;
	private String description;
	private int status;
	private String createdBy;
	private String modifiedBy;
	private Timestamp modified;
	private String settings;
	private FormTemplate formTemplate;
	private Workflow workflow;
	private boolean isDeleted;

	private String archiveMessage;
	private UserDetails modifiedByDetails;
	private List<Field> fields;
	private List<Label> labels;
	private List<Distribution> distributions;
	private int questionCount;
	private boolean canEditDesign;
	/**
	 * Set when only the categories (labels) of the form are being updated.
	 */
	private boolean categoryUpdate;

	public Form() {
	}

	public Form(Long id, String name, String description, int status, String createdBy, Timestamp created,
			String modifiedBy, Timestamp modified, String settings, FormTemplate formTemplate, Workflow workflow,
			boolean isDeleted) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.status = status;
		this.createdBy = createdBy;
		this.modifiedBy = modifiedBy;
		this.modified = modified;
		this.settings = settings;
		this.formTemplate = formTemplate;
		this.workflow = workflow;
		this.isDeleted = isDeleted;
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

	public String getDescription() {
		return description;
	}

	public int getStatus() {
		return status;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Timestamp getModified() {
		return modified;
	}

	public void setModified(Timestamp modified) {
		this.modified = modified;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public FormTemplate getFormTemplate() {
		return formTemplate;
	}

	public void setFormTemplate(FormTemplate formTemplate) {
		this.formTemplate = formTemplate;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setArchiveMessage(String archiveMessage) {
		this.archiveMessage = archiveMessage;
	}

	public UserDetails getModifiedByDetails() {
		return modifiedByDetails;
	}

	public void setModifiedByDetails(UserDetails modifiedByDetails) {
		this.modifiedByDetails = modifiedByDetails;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public List<Label> getLabels() {
		return labels;
	}

	public void setLabels(List<Label> labels) {
		this.labels = labels;
	}

	public List<Distribution> getDistributions() {
		return distributions;
	}

	public void setDistributions(List<Distribution> distributions) {
		this.distributions = distributions;
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}

	public boolean isCanEditDesign() {
		return canEditDesign;
	}

	public void setCanEditDesign(boolean canEditDesign) {
		this.canEditDesign = canEditDesign;
	}

	public boolean isCategoryUpdate() {
		return categoryUpdate;
	}

	public void setCategoryUpdate(boolean categoryUpdate) {
		this.categoryUpdate = categoryUpdate;
	}

	/**
	 * Number of the form's distributions that are distributed (status 1).
	 */
	public int getActiveDistributionsCount() {
		int count = 0;
		if (distributions != null) {
			for (Distribution d : distributions) {
				if (d != null && d.getStatus() == Constants.DISTRIBUTION_ACTIVE) {
					count++;
				}
			}
		}
		return count;
	}

	public boolean isDefaultForm() {
		return "System".equals(createdBy);
	}

	public boolean canUserViewTemplate(User user) {
		return FormPermission.hasViewTemlatePermission(user, this);
	}

	/**
	 * The fields of one section, in the order of the field list; never null.
	 */
	public List<Field> getSectionFields(int sectionId) {
		List<Field> sectionFields = new ArrayList<Field>();
		if (fields != null) {
			for (Field field : fields) {
				if (field.getSection() != null && field.getSection().intValue() == sectionId) {
					sectionFields.add(field);
				}
			}
		}
		return sectionFields;
	}

	/**
	 * Whether any question (other than a section start) is scored.
	 */
	public boolean hasScoringFields() {
		if (fields != null) {
			for (Field field : fields) {
				if (!"SectionStart".equals(field.getType()) && field.isScorable()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether any scored section start opens a group (groupId above 0).
	 */
	public boolean hasScoringGroups() {
		if (fields != null) {
			for (Field field : fields) {
				if ("SectionStart".equals(field.getType()) && field.isScorable() && field.getGroupId() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The highest score a response can reach in a section, on the same scale as the stored section
	 * score (weighted average): the section's maximum score from otherSettings.scores divided by
	 * its weightage. In sections 2 and 3 the imported objectives add their maximum
	 * (impObjMaxScore): weighted by the weight of their group, or, outside a group, by their own
	 * weightages.
	 */
	public double getSectionScore(Integer sectionId, List<ImportedObjective> importedObjectives) {
		JsonNode otherSettings = getOtherSettings();
		if (sectionId == null || otherSettings == null || !otherSettings.has("scores")) {
			return 0;
		}
		JsonNode sectionEntry = null;
		for (JsonNode entry : otherSettings.get("scores")) {
			if (entry.has("section") && entry.get("section").asInt() == sectionId.intValue()) {
				sectionEntry = entry;
				break;
			}
		}
		if (sectionEntry == null) {
			return 0;
		}
		double score = sectionEntry.has("score") ? sectionEntry.get("score").asDouble() : 0;
		double weightage = sectionEntry.has("weightage") ? sectionEntry.get("weightage").asDouble() : 0;

		int impObjMaxScore = otherSettings.has("impObjMaxScore") ? otherSettings.get("impObjMaxScore").asInt() : 0;
		if (impObjMaxScore > 0 && (sectionId.intValue() == FormQuestionSectionsEnum.ABOUT_ONLY.getId() || sectionId.intValue() == FormQuestionSectionsEnum.MANAGER_ONLY.getId())
				&& importedObjectives != null && importedObjectives.size() > 0) {
			int impObjGroupId = otherSettings.has("impObjGroupId") ? otherSettings.get("impObjGroupId").asInt() : 0;
			if (impObjGroupId > 0) {
				if (sectionEntry.has("groupScores")) {
					for (JsonNode group : sectionEntry.get("groupScores")) {
						if (group.has("group") && group.get("group").asInt() == impObjGroupId) {
							score += impObjMaxScore * group.get("groupWeightage").asDouble();
							break;
						}
					}
				}
			} else {
				for (ImportedObjective obj : importedObjectives) {
					int objWeightage = (obj.getWeightage() != null) ? obj.getWeightage().intValue() : 0;
					score += objWeightage * impObjMaxScore;
					weightage += objWeightage;
				}
			}
		}
		return (weightage > 0) ? score / weightage : 0;
	}

	public boolean showObjectivesTab() {
		return isOtherSettingOn(FormSettingsEnum.INCLUDE_OBJECTIVES);
	}

	public boolean showFeedbackTab() {
		return isOtherSettingOn(FormSettingsEnum.SHOW_FEEDBACK_TAB);
	}

	public boolean showIssuesTab() {
		return isOtherSettingOn(FormSettingsEnum.SHOW_ISSUES_TAB);
	}

	public boolean showNotesTab() {
		return isOtherSettingOn(FormSettingsEnum.SHOW_NOTES_TAB);
	}

	private boolean isOtherSettingOn(FormSettingsEnum setting) {
		JsonNode otherSettings = getOtherSettings();
		return otherSettings != null && otherSettings.has(setting.getKey())
				&& otherSettings.get(setting.getKey()).asBoolean();
	}

	/**
	 * The "en.otherSettings" object of the settings, or null.
	 */
	private JsonNode getOtherSettings() {
		if (StringUtils.isBlank(settings)) {
			return null;
		}
		try {
			JsonNode json = MAPPER.readTree(settings);
			if (json == null || !json.has("en") || !json.get("en").has("otherSettings")) {
				return null;
			}
			return json.get("en").get("otherSettings");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Checks that every required question of the given sections has an answer with a value in the
	 * response. Returns the unanswered fields with the i18n key of the error; empty when all are
	 * answered.
	 */
	public Map<Field, String> validateResponse(Response response, FormQuestionSectionsEnum[] sections) {
		Map<Field, String> errors = new LinkedHashMap<Field, String>();
		if (sections == null) {
			return errors;
		}
		for (FormQuestionSectionsEnum section : sections) {
			if (section == null) {
				continue;
			}
			for (Field field : getSectionFields(section.getId())) {
				if (field.isRequired() && !isAnswered(field, response.getAnswers())) {
					errors.put(field, FIELD_REQUIRED_ERROR);
				}
			}
		}
		return errors;
	}

	private static boolean isAnswered(Field field, List<ResponseAnswer> answers) {
		if (answers == null) {
			return false;
		}
		Long importedObjectiveId = (field.getImportedObjective() != null) ? field.getImportedObjective().getId() : null;
		for (ResponseAnswer answer : answers) {
			Field answered = answer.getField();
			if (answered == null || answered.getId() == null || !answered.getId().equals(field.getId())) {
				continue;
			}
			if (importedObjectiveId != null && !importedObjectiveId.equals(answer.getImportedObjectiveId())) {
				continue;
			}
			return StringUtils.isNotBlank(answer.getValue());
		}
		return false;
	}

	/**
	 * The form as JSON for pickers: id, name, description and status.
	 */
	public ObjectNode toJson() {
		ObjectNode json = JsonNodeFactory.instance.objectNode();
		json.put("id", id);
		json.put("name", name);
		json.put("description", description);
		json.put("status", status);
		return json;
	}

	/**
	 * Orders forms by status: drafts (0) before finalised (2).
	 */
	public static Comparator<Form> statusComparator = new Comparator<Form>() {
		@Override
		public int compare(Form f1, Form f2) {
			return Integer.compare(f1.getStatus(), f2.getStatus());
		}
	};
}
