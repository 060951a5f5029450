// Stand-in for the Jira host: the host's home directory (the "home" setting, created when missing).
package host;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

public final class HostJiraHome implements JiraHome {

    private final File home;

    public HostJiraHome(final File home) {
        this.home = home.getAbsoluteFile();
        if (!this.home.isDirectory() && !this.home.mkdirs()) {
            throw new IllegalStateException("Cannot create the home directory " + this.home);
        }
    }

    @Override
    public String getHomePath() {
        return home.getPath();
    }
}
