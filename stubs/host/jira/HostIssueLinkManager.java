// Stand-in for the Jira host: the links between issues; creating or removing one publishes the issue-link events. Only the members the plugin calls.
package host.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

public class HostIssueLinkManager implements IssueLinkManager {

    private final JiraData data;
    private final EventPublisher events;

    HostIssueLinkManager(JiraData data, EventPublisher events) {
        this.data = data;
        this.events = events;
    }

    @Override
    public List<IssueLink> getOutwardLinks(Long sourceIssueId) {
        return new ArrayList<IssueLink>(data.outwardLinks(sourceIssueId));
    }

    /**
     * Links the source issue to the destination issue (e.g. an epic to a story with "Epic-Story Link") and
     * publishes {@link IssueLinkCreatedEvent}.
     */
    public IssueLink createIssueLink(Long sourceIssueId, Long destinationIssueId, String linkTypeName, ApplicationUser user) {
        final HostIssueLink link = data.addLink(sourceIssueId, destinationIssueId, linkTypeName);
        events.publish(new IssueLinkCreatedEvent(link));
        return link;
    }

    /** Removes the link (one handed out by this manager) and publishes {@link IssueLinkDeletedEvent}. */
    public void removeIssueLink(IssueLink issueLink, ApplicationUser user) {
        if (issueLink instanceof HostIssueLink && data.removeLink((HostIssueLink) issueLink)) {
            events.publish(new IssueLinkDeletedEvent(issueLink));
        }
    }
}
