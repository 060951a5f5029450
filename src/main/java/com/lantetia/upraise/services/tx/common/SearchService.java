/*
 * Declares a single search that turns query text and the logged-in Jira user into a list of
 * results, inside a transaction.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.common.JsonSearchResults;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

@Transactional
public interface SearchService {

	List<JsonSearchResults> findResults(String query,ApplicationUser loggedIn);
}
