package com.lantetia.upraise.jira.customfields.converters;

import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The concrete implementation of an Objective Converter
 */
public class ObjectiveConverterImpl implements ObjectiveConverter {
	private final ObjectiveService objService;
	private final I18nHelper i18nHelper;
	
	private static final String COMMA_REPLACEMENT = "&#44;";
	
	/**
	 * Concrete constructor using the objectives service and i18n helper
	 * @param objService the objectives service to use to get objs from ID
	 * @param i18nHelper the I18n Helper Transformer to use for translations
	 */
	public ObjectiveConverterImpl(ObjectiveService objService, I18nHelper i18nHelper) {
		this.objService = objService;
		this.i18nHelper = i18nHelper;
	}
	
	@Override
	/**
	 * {@inheritDoc}
	 */
	public ObjectiveTransport getObjectiveTransport(String dbValue) {
		if (StringUtils.isBlank(dbValue)) {
			return null;
		}
		
		ObjectiveTransport objTra = null;
		try {
			String idStr = dbValue.substring(0, dbValue.indexOf("###"));
			String key = dbValue.substring(dbValue.indexOf("###") + "###".length());
			Long id = NumberUtils.toLong(idStr);
			Objective obj = objService.retrieveObjectiveWithoutLinks(id);
			
			if (obj == null) {
				throw new FieldValidationException(i18nHelper.getText(
					"upraise.custom.field.obj.picker.errors.objnotfound", id));
			}
			
			String level = i18nHelper.getText("upraise.obj.level." + obj.getType());
			Long cycleId = null;
			String cycleName = "";
			Integer cycleStatus = null;
			// Link up the objective to the cycle
			if (obj.getObjectiveCycle() != null) {
				cycleId = obj.getObjectiveCycle().getId();
				cycleName = obj.getObjectiveCycle().getTitle();
				cycleStatus = obj.getObjectiveCycle().getStatus();
			}
			objTra = new ObjectiveTransport(obj.getID(), obj.getTitle(), obj.getType(), 
				level, obj.getStartDate(), obj.getStartDateFormatted(), obj.getDueDate(), 
				obj.getDueDateFormatted(), obj.getProgressPercent(), obj.getStatus(),
				cycleId, cycleName, cycleStatus, key);
		} catch (Exception e) {
			throw new FieldValidationException(i18nHelper.getText(
				"upraise.custom.field.obj.picker.errors.objnotfound"));
		}
		
		return objTra;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public String getValue(ObjectiveTransport obj) {
		return null;
	}
	
	@Override
	/**
	 * {@inheritDoc}
	 */
	public Collection<ObjectiveTransport> getObjectiveTransportFromString(String value) {
		Collection<String> valuesToAdd = null;
		String[] parts = StringUtils.split(StringUtils.replace(value, "\\,", COMMA_REPLACEMENT), ",");
		if (parts != null) {
			valuesToAdd = new ArrayList<String>(parts.length);
			for (String s : parts) {
				String idStr = StringUtils.replace(s, COMMA_REPLACEMENT, ",").trim();
				valuesToAdd.add(idStr);
			}
		}
		return convertStringToObjectiveTransport(valuesToAdd);
	}
	
	/**
	 * Converts each objective value into its transport object, skipping values that can't be resolved
	 * @param ids the values to convert
	 * @return the resolved transport objects, or null if no values were given
	 */
	private Collection<ObjectiveTransport> convertStringToObjectiveTransport(Collection<String> ids) {
		if (ids == null) {
			return null;
		}
		
		Set<ObjectiveTransport> result = new HashSet<ObjectiveTransport>();
		for (String id : ids) {
			try {
				ObjectiveTransport obj = getObjectiveTransport(id);
				if (obj != null) {
					result.add(obj);
				}
			} catch(FieldValidationException e) {
				; //do nothing since we don't want to put in the error text
			}
		}
		
		return result;
	}
}
