package com.lantetia.upraise.dao.common;

/**
 * Interface for generic settings access.
 * 
 */
public interface SettingsDAO {

	/**
	 * Retrieves an object from the SettingsMapping table, using the key.
	 * 
	 * @param key
	 */
	public String get(String key);

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public String put(String key, String value);

	/**
	 * Removes a row in the SettingsMapping table.
	 * 
	 * @param key
	 * @return
	 */
	public String remove(String key);

	/**
	 * Updates the key of an object in SettingsMapping table.
	 * 
	 * @param oldKey
	 * @param newKey
	 */
	public void updateKey(String oldKey, String newKey);

}
