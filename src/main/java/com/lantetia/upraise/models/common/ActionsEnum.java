/*
 * Names five kinds of change: add, edit, delete, moved in, moved out.
 */
package com.lantetia.upraise.models.common;

public enum ActionsEnum {
	ADD,
	EDIT,
	DELETE,
	MOVED_IN,
	MOVED_OUT;
}
