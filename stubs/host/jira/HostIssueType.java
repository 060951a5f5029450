// Stand-in for the Jira host: an issue type and its avatar. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.issuetype.IssueType;

public final class HostIssueType implements IssueType {

    private final String id;
    private final String name;
    private final String description;
    private final boolean subTask;
    private final Avatar avatar;
    private final String iconUrl;

    /**
     * @param iconUrl the icon's URL, absolute under the host's base URL
     */
    public HostIssueType(String id, String name, String description, boolean subTask, final Long avatarId, String iconUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.subTask = subTask;
        this.avatar = avatarId == null ? null : new Avatar() {
            @Override
            public Long getId() {
                return avatarId;
            }
        };
        this.iconUrl = iconUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Name and description come back untranslated here, whereas Jira's getNameTranslation and
     * getDescTranslation give translations for the user's locale.
     */
    @Override
    public String getNameTranslation() {
        return name;
    }

    @Override
    public String getDescTranslation() {
        return description;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public Avatar getAvatar() {
        return avatar;
    }

    @Override
    public boolean isSubTask() {
        return subTask;
    }

    @Override
    public String toString() {
        return name;
    }
}
