// Stand-in for the Jira host: the version of the Jira the host stands in for.
package host;

import com.atlassian.jira.util.BuildUtilsInfo;

public final class HostBuildUtilsInfo implements BuildUtilsInfo {

    @Override
    public String getVersion() {
        return "8.20.0";
    }
}
