package com.lantetia.upraise.jira.customfields.converters;

import com.lantetia.upraise.jira.customfields.ObjectiveTransport;

import java.util.Collection;

/**
 * Interface for converting a custom fields database value to and from its transport object to display
 */
public interface ObjectiveConverter {
	/**
	 * Retrieves the transport object for this objective
	 * @param id the Objective ID
	 * @return retrieves the transport object for this ID
	 */
	ObjectiveTransport getObjectiveTransport(String id);
	
	/**
	 * Converts a string (which is the Objective IDs separated by comma
	 * into the associated objective transport objects to use in search requests
	 * @param value the string value with Objective IDs separated by comma
	 * @return a collection of objective transports (or null)
	 */
	Collection<ObjectiveTransport> getObjectiveTransportFromString(String value);
	/**
	 * Converts the Objective Transport to a database value
	 * @param obj the objective
	 * @return the database value (which may be null)
	 */
	String getValue(ObjectiveTransport obj);
}
