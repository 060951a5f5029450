package com.lantetia.upraise.vos;

/**
 * An option of a select list: the stored value and the text shown for it.
 *
 * @param <T> type of the value
 */
public class StringOption<T> {

	private final T value;
	private final String display;

	public StringOption(T value, String display) {
		this.value = value;
		this.display = display;
	}

	public T getValue() {
		return value;
	}

	public String getDisplay() {
		return display;
	}
}
