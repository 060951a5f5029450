// Stand-in for the Jira host: looks the projects of the data file up. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

public class HostProjectManager implements ProjectManager {

    private final JiraData data;

    HostProjectManager(JiraData data) {
        this.data = data;
    }

    @Override
    public Project getProjectObj(Long id) {
        return data.getProject(id);
    }

    /** The project with this key (case matters), or null. */
    @Override
    public Project getProjectObjByKey(String projectKey) {
        return data.projectByKey(projectKey);
    }
}
