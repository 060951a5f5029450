// Stand-in for the Jira host: a status category (new, indeterminate, done). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.status.category.StatusCategory;

public final class HostStatusCategory implements StatusCategory {

    private final Long id;
    private final String key;
    private final String name;
    private final String colorName;

    public HostStatusCategory(Long id, String key, String name, String colorName) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.colorName = colorName;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTranslatedName() {
        // The name as loaded, untranslated; Jira translates it for the user's locale.
        return name;
    }

    @Override
    public String getColorName() {
        return colorName;
    }

    @Override
    public String toString() {
        return key;
    }
}
