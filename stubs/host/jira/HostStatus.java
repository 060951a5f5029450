// Stand-in for the Jira host: an issue status with its category. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

public final class HostStatus implements Status {

    private final String id;
    private final String name;
    private final String iconUrl;
    private final StatusCategory statusCategory;

    public HostStatus(String id, String name, String iconUrl, StatusCategory statusCategory) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
        this.statusCategory = statusCategory;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameTranslation() {
        // Untranslated here; Jira translates the name for the user's locale.
        return name;
    }

    @Override
    public String getDescTranslation() {
        // Always empty here, unlike Jira.
        return "";
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public StatusCategory getStatusCategory() {
        return statusCategory;
    }

    @Override
    public String toString() {
        return name;
    }
}
