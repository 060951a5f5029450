// Stand-in for the Jira host: a component told when the application has started and when it stops. Only the members the plugin implements.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

    void onStart();

    void onStop();
}
