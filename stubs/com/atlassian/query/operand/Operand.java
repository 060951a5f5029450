// Stand-in for the Jira host: the value side of a terminal clause. Only the members the plugin calls.
package com.atlassian.query.operand;

public interface Operand {

    String getName();

    /** The operand as JQL text. */
    String getDisplayString();
}
