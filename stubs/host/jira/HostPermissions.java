// Stand-in for the Jira host: project and global permissions (browse: the project's browse groups; administer: jira-administrators). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * Only active users hold permissions; BROWSE_PROJECTS and ADMINISTER are the only permissions there are.
 */
public class HostPermissions implements PermissionManager, GlobalPermissionManager {

    private final JiraData data;

    HostPermissions(JiraData data) {
        this.data = data;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        if (!ProjectPermissions.BROWSE_PROJECTS.equals(permissionKey) || project == null) {
            return false;
        }
        final HostProject hostProject = data.getProject(project.getId());
        final List<String> groups = groupsOfActive(user);
        if (hostProject == null || groups == null) {
            return false;
        }
        for (String group : hostProject.getBrowseGroups()) {
            if (groups.contains(group)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permissionKey, data.getProject(issue.getProjectId()), user);
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        final List<String> groups = groupsOfActive(user);
        return GlobalPermissionKey.ADMINISTER.equals(permissionKey) && groups != null && groups.contains(JiraData.ADMIN_GROUP);
    }

    /** The groups of the user if they exist and are active, else null. */
    private List<String> groupsOfActive(ApplicationUser user) {
        final HostUser hostUser = user == null ? null : data.userByKey(user.getKey());
        return hostUser == null || !hostUser.isActive() ? null : data.groupsOf(hostUser);
    }
}
