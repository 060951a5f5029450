// Stand-in for the Jira host: looks issues up, and stores or deletes them publishing the issue events. Only the members the plugin calls.
package host.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;

/**
 * Each lookup hands out a copy of the issue; a change to it counts once {@link #updateIssue} stores it.
 */
public class HostIssueManager implements IssueManager {

    private final JiraData data;
    private final EventPublisher events;
    private final HostIssueIndex index;

    HostIssueManager(JiraData data, EventPublisher events, HostIssueIndex index) {
        this.data = data;
        this.events = events;
        this.index = index;
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        return data.getIssue(id);
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        return key == null ? null : data.issueByKey(key);
    }

    @Override
    public Issue getIssueByCurrentKey(String key) {
        return key == null ? null : data.issueByKey(key);
    }

    /**
     * Stores the changed issue (one handed out by this manager), indexes it again and publishes an {@link IssueEvent}
     * of type ISSUE_UPDATED.
     *
     * @return the issue as stored
     */
    public Issue updateIssue(ApplicationUser user, MutableIssue issue) {
        final HostIssue changed = (HostIssue) issue;
        data.putIssue(changed);
        final HostIssue stored = data.getIssue(changed.getId());
        try {
            index.reindex(Collections.singletonList(stored));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        events.publish(new IssueEvent(stored, EventType.ISSUE_UPDATED_ID));
        return stored;
    }
}
