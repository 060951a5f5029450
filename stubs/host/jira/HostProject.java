// Stand-in for the Jira host: a Jira project and the groups that may browse it. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.project.Project;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class HostProject implements Project {

    private final Long id;
    private final String key;
    private final String name;
    private final Set<String> browseGroups;

    public HostProject(Long id, String key, String name, Set<String> browseGroups) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.browseGroups = Collections.unmodifiableSet(new LinkedHashSet<>(browseGroups));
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
    public String getName() {
        return name;
    }

    /** The groups whose members have the browse permission. */
    public Set<String> getBrowseGroups() {
        return browseGroups;
    }

    @Override
    public String toString() {
        return key;
    }
}
