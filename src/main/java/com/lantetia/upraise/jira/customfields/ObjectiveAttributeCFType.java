/*
 * Plugs objectives into a Jira multi-value custom field whose shown attribute is chosen per field.
 * The setting "OBJ_ATTR_CONFIG_<field id>" is read from SettingsService in two places: when an
 * issue's values are fetched through ObjectiveService, and when the view parameters are built.
 * Both paths therefore agree on which attribute is displayed. Submitted and stored strings become
 * ObjectiveTransport objects through ObjectiveConverter, and storage writes each value back as the
 * objective id and attribute name joined by "###". All ordering defers to
 * ObjectiveTransport.compareTo, with nulls placed first.
 */
package com.lantetia.upraise.jira.customfields;

import com.lantetia.upraise.jira.customfields.config.LevelOptions;
import com.lantetia.upraise.jira.customfields.config.ObjectiveAttributeConfigItem;
import com.lantetia.upraise.jira.customfields.config.ObjectiveAttributeConfigItemOptions;
import com.lantetia.upraise.jira.customfields.config.ObjectiveCycleStatusOptions;
import com.lantetia.upraise.jira.customfields.config.ObjectiveStatusOptions;
import com.lantetia.upraise.jira.customfields.converters.ObjectiveConverter;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.SortableCustomField;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveAttributeCFType extends AbstractMultiCFType<ObjectiveTransport>
		implements SortableCustomField<ObjectiveTransport> {

	private static Logger logger = LoggerFactory.getLogger(ObjectiveAttributeCFType.class);

	/**
	 * Separator placed between the objective id and the attribute name in the stored text written
	 * by convertTypeToDbValue.
	 */
	public static final String VAL_SEPARATOR = "###";

	private final ObjectiveService objService;
	private final SettingsService settingsService;
	private final I18nHelper i18n;
	private final ObjectiveAttributeConfigItemOptions itemOptions;
	private final JiraAuthenticationContext authenticationContext;
	private final UserService userService;
	private final ObjectiveConverter objConverter;
	private final LevelOptions levelOptions;
	private final ObjectiveStatusOptions statusOptions;
	private final ObjectiveCycleStatusOptions cycleStatusOptions;

	protected ObjectiveAttributeCFType(CustomFieldValuePersister customFieldValuePersister,
			GenericConfigManager genericConfigManager, ObjectiveService objService, SettingsService settingsService,
			I18nHelper i18n, ObjectiveAttributeConfigItemOptions itemOptions,
			JiraAuthenticationContext authenticationContext, UserService userService, ObjectiveConverter objConverter,
			LevelOptions levelOptions, ObjectiveStatusOptions statusOptions,
			ObjectiveCycleStatusOptions cycleStatusOptions) {
		super(customFieldValuePersister, genericConfigManager);
		this.objService = objService;
		this.settingsService = settingsService;
		this.i18n = i18n;
		this.itemOptions = itemOptions;
		this.authenticationContext = authenticationContext;
		this.userService = userService;
		this.objConverter = objConverter;
		this.levelOptions = levelOptions;
		this.statusOptions = statusOptions;
		this.cycleStatusOptions = cycleStatusOptions;
	}

	/**
	 * Adds the configured attribute under attributeName. showObjLink is true only when that
	 * attribute is "name" in any letter case, matching ObjectiveTransport.showLink, so a missing
	 * or null setting gives false. The attribute_* entries expose the same keys ObjectiveTransport
	 * switches on, so templates can compare against them.
	 */
	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
		String settingName = "OBJ_ATTR_CONFIG_" + field.getId();
		String key = settingsService.get(settingName);
		map.put("showObjLink", "name".equalsIgnoreCase(key));
		map.put("attribute_name", "name");
		map.put("attribute_id", "id");
		map.put("attribute_level", "level");
		map.put("attribute_status", "status");
		map.put("attribute_start_date", "startDate");
		map.put("attribute_end_date", "endDate");
		map.put("attribute_progress", "progress");
		map.put("attribute_cycle_name", "cycleName");
		map.put("attribute_cycle_id", "cycleId");
		map.put("attribute_cycle_status", "cycleStatus");
		map.put("attributeName", key);
		map.put("levelOptions", levelOptions);
		map.put("statusOptions", statusOptions);
		map.put("cycleStatusOptions", cycleStatusOptions);
		return map;
	}

	/**
	 * Delegates parsing entirely to ObjectiveConverter, the same call convertDbValueToType makes,
	 * with TimeLogger entry and exit bracketing it for timing.
	 */
	@Override
	public ObjectiveTransport getSingularObjectFromString(String value) throws FieldValidationException {
		TimeLogger.logEntry("ObjectiveAttributeCFType.getSingularObjectFromString");
		// the value passed into the method is a string value that is stored in the
		// database
		ObjectiveTransport objTrans = objConverter.getObjectiveTransport(value);
		TimeLogger.logExit("ObjectiveAttributeCFType.getSingularObjectFromString");
		return objTrans;
	}

	/**
	 * Yields only the display text of the selected attribute, not the id###attribute form written
	 * by convertTypeToDbValue; for example, progress 40.0 becomes "40.0%".
	 */
	@Override
	public String getStringFromSingularObject(ObjectiveTransport value) {
		return value.toString();
	}

	/**
	 * Hands back the raw collection submitted under the null key, without any conversion.
	 */
	@Override
	public Object getStringValueFromCustomFieldParams(CustomFieldParams parameters) {
		return parameters.getValuesForNullKey();
	}

	/**
	 * One submitted string may expand to several objectives through ObjectiveConverter. All of
	 * them are gathered into one set, then copied to a list and sorted by compareTo. Each
	 * submitted value is cast to String, so any other type throws ClassCastException. A null or
	 * empty submission returns null rather than an empty collection.
	 */
	@Override
	public Collection<ObjectiveTransport> getValueFromCustomFieldParams(CustomFieldParams parameters)
			throws FieldValidationException {
		TimeLogger.logEntry("ObjectiveAttributeCFType.getValueFromCustomFieldParams");
		Collection values = parameters.getValuesForNullKey();
		if (values != null && !values.isEmpty()) {
			Collection<ObjectiveTransport> objSet = new HashSet<>();
			for (Object value : values) {
				objSet.addAll(objConverter.getObjectiveTransportFromString((String) value));
			}
			List<ObjectiveTransport> l = new ArrayList<>(objSet);
			Collections.sort(l);
			TimeLogger.logExit("ObjectiveAttributeCFType.getValueFromCustomFieldParams");
			return l;
		}
		return null;
	}

	/**
	 * Records no errors, so no submitted value is rejected at this step.
	 */
	@Override
	public void validateFromParams(CustomFieldParams parameters, ErrorCollection errorCollection,
			FieldConfig fieldConfig) {
	}

	/**
	 * The cast relies on the persister handing back text, as declared by the limited-text type in
	 * getDatabaseType.
	 */
	@Override
	protected ObjectiveTransport convertDbValueToType(Object value) {
		TimeLogger.logEntry("ObjectiveAttributeCFType.convertDbValueToType");
		// value here is the string from the database
		String dbValue = (String) value;
		ObjectiveTransport objTrans = objConverter.getObjectiveTransport(dbValue);
		TimeLogger.logExit("ObjectiveAttributeCFType.convertDbValueToType");
		return objTrans;
	}

	/**
	 * For id 17 with selected attribute "status", this writes "17###status". A null id becomes the
	 * text "null" through string concatenation.
	 */
	@Override
	protected Object convertTypeToDbValue(ObjectiveTransport value) {
		// inverse of convertDbValueToType
		return value.getId() + VAL_SEPARATOR + value.getSelectedAttribute();
	}

	/**
	 * Stored values are short id###attribute strings, so Jira's limited-text column holds them.
	 */
	@Override
	protected PersistenceFieldType getDatabaseType() {
		return PersistenceFieldType.TYPE_LIMITED_TEXT;
	}

	@Override
	protected Comparator<ObjectiveTransport> getTypeComparator() {
		// Compare custom field values in a consistent way, nulls first.
		return new Comparator<ObjectiveTransport>() {
			@Override
			public int compare(ObjectiveTransport o1, ObjectiveTransport o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 != null && o2 == null) {
					return 1;
				} else if (o1 == null && o2 != null) {
					return -1;
				} else if (o1 != null && o2 != null) {
					return o1.compareTo(o2);
				} else {
					return 0;
				}
			}
		};

	}

	/**
	 * Values are read live from ObjectiveService rather than from stored field values. They are
	 * scoped to the logged-in user (null when nobody is logged in) and to the attribute configured
	 * for this field. Any exception is logged and swallowed so rendering continues; both a failure
	 * and an empty result return null.
	 */
	@Override
	public Collection<ObjectiveTransport> getValueFromIssue(CustomField customField, Issue issue) {
		TimeLogger.logEntry("ObjectiveAttributeCFType.getValueFromIssueNew");
		Collection<ObjectiveTransport> values = null;
		try {
			ApplicationUser loggedInAppUser = authenticationContext.getLoggedInUser();
			User loggedInUser = loggedInAppUser != null ? userService.findByUsername(null, loggedInAppUser.getKey())
					: null;
			String settingName = "OBJ_ATTR_CONFIG_" + customField.getId();
			String key = settingsService.get(settingName);
			values = objService.findObjForIssueCustomFields(loggedInUser, issue.getId(), key);
		} catch (Exception e) {
			logger.error("Exception in getting custom field value from okrs", e);
		}
		TimeLogger.logExit("ObjectiveAttributeCFType.getValueFromIssueNew");
		return values != null && !values.isEmpty() ? values : null;
	}

	/**
	 * Appends an ObjectiveAttributeConfigItem to the parent's configuration items. It is built
	 * with the same settingsService that getValueFromIssue and getVelocityParameters read.
	 */
	@Override
	public List<FieldConfigItemType> getConfigurationItemTypes() {
		// Overrides the getConfigurationItemTypes in the parent class
		List<FieldConfigItemType> configurationItemTypes = super.getConfigurationItemTypes();
		configurationItemTypes.add(new ObjectiveAttributeConfigItem(settingsService, itemOptions, i18n));
		return configurationItemTypes;
	}

	/**
	 * Sort hook for SortableCustomField: compare(null, x) is -1, compare(x, null) is 1, and two
	 * non-null values use the first one's compareTo.
	 */
	@Override
	public int compare(ObjectiveTransport o1, ObjectiveTransport o2, FieldConfig fieldConfig) {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 != null && o2 == null) {
			return 1;
		} else if (o1 == null && o2 != null) {
			return -1;
		} else if (o1 != null && o2 != null) {
			return o1.compareTo(o2);
		} else {
			return 0;
		}
	}

}
