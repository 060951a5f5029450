/*
 * Holds one page of users together with the UserFilter that selected them, returning that filter
 * through the overridden getFilter.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.user.User;

import java.util.List;

public class UserSearchResult extends UpraiseSearchResults<User> {

	List<User> users;
	UserFilter filter;
	
	/**
	 * Page and page size come from the arguments, not the filter, so the caller must keep them
	 * consistent with it.
	 */
	public UserSearchResult(UserFilter filter,int page,int pageSize,int totalRows, List<User> users) {
		super(page, pageSize, totalRows, users);
		this.users = users;
		this.filter = filter;
	}
	
	public List<User> getUsers() {
		return users;
	}
	
	/**
	 * Replaces only this field; it does not touch the list given to the superclass constructor.
	 */
	public void setUsers(List<User> users) {
		this.users = users;
	}
	
	@Override
	public UserFilter getFilter() {
		return filter;
	}
	
	public void setFilter(UserFilter filter) {
		this.filter = filter;
	}
}
