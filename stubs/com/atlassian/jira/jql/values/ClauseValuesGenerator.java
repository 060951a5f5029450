// Stand-in for the Jira host: offers the values a clause may take (JQL auto-complete). Only the members the plugin calls or implements.
package com.atlassian.jira.jql.values;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;

public interface ClauseValuesGenerator {

    Results getPossibleValues(ApplicationUser searcher, String jqlClauseName, String valuePrefix, int maxNumResults);

    class Result {
        private final String value;

        public Result(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    class Results {
        private final List<Result> results;

        public Results(final List<Result> results) {
            this.results = Collections.unmodifiableList(results);
        }

        public List<Result> getResults() {
            return results;
        }
    }
}
