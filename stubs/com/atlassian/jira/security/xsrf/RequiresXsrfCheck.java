// Stand-in for the Jira host: marks an action command or REST method whose requests must carry the XSRF token. Only the members the plugin uses.
package com.atlassian.jira.security.xsrf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RequiresXsrfCheck {
}
