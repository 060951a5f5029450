// Stand-in for the Jira host: the organisation a licence is for. Only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

public interface Organization {

    String getName();
}
