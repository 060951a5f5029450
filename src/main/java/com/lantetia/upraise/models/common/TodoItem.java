package com.lantetia.upraise.models.common;

/**
 * One entry of a to-do list; the type ("Feedback", "Form") tells what the item is.
 *
 * @param <T> class of the item, such as FeedbackRequest or DistributionUser
 */
public class TodoItem<T> {

	private final String type;
	private final T item;

	public TodoItem(String type, T item) {
		this.type = type;
		this.item = item;
	}

	public String getType() {
		return type;
	}

	public T getItem() {
		return item;
	}
}
