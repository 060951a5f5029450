package com.lantetia.upraise.models.common;

import java.util.ArrayList;
import java.util.List;

public class TodoSearchResults {
 /**
  * Starts as an empty list, so the no-argument constructor never leaves it null; the other
  * constructor and the setter store whatever is passed, null included.
  */
 List todos =new ArrayList();
 boolean showMore;
 int startIndex;
 public TodoSearchResults() {
}
public TodoSearchResults(List todos, boolean showMore, int startIndex) {
	super();
	this.todos = todos;
	this.showMore = showMore;
	this.startIndex = startIndex;
}
public List getTodos() {
	return todos;
}
public void setTodos(List todos) {
	this.todos = todos;
}
public boolean isShowMore() {
	return showMore;
}
public void setShowMore(boolean showMore) {
	this.showMore = showMore;
}
public int getStartIndex() {
	return startIndex;
}
public void setStartIndex(int startIndex) {
	this.startIndex = startIndex;
}
@Override
public String toString() {
	return "TodoSearchResults [todos=" + todos + ", showMore=" + showMore
			+ ", startIndex=" + startIndex + "]";
}
 
}
