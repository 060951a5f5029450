// Stand-in for the Jira host: marks a type or method as public API. Only the members the plugin calls.
package com.atlassian.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PublicApi {
}
