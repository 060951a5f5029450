// Stand-in for the Jira host: why a licence is not valid. Only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
