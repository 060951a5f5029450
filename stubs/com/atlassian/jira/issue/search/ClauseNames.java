// Stand-in for the Jira host: the names a JQL clause on a field can be written with. Only the members the plugin calls.
package com.atlassian.jira.issue.search;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ClauseNames {

    private final String primaryName;
    private final Set<String> jqlFieldNames;

    /**
     * @param primaryName the name clauses are written with by default, e.g. "cf[10000]"
     * @param otherNames further names that are accepted, e.g. the field's name
     */
    public ClauseNames(String primaryName, String... otherNames) {
        this.primaryName = primaryName;
        Set<String> names = new LinkedHashSet<String>();
        names.add(primaryName);
        Collections.addAll(names, otherNames);
        this.jqlFieldNames = Collections.unmodifiableSet(names);
    }

    public String getPrimaryName() {
        return primaryName;
    }

    /** All the names, the primary name first. */
    public Set<String> getJqlFieldNames() {
        return jqlFieldNames;
    }
}
