// Stand-in for the Jira host: a link from one issue to another; the ends are looked up when asked for. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;

public final class HostIssueLink implements IssueLink {

    private final JiraData data;
    private final Long sourceId;
    private final Long destinationId;
    private final IssueLinkType issueLinkType;

    HostIssueLink(JiraData data, Long sourceId, Long destinationId, IssueLinkType issueLinkType) {
        this.data = data;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.issueLinkType = issueLinkType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getDestinationId() {
        return destinationId;
    }

    /** The source issue, or null once it is deleted. */
    @Override
    public Issue getSourceObject() {
        return data.getIssue(sourceId);
    }

    /** The destination issue, or null once it is deleted. */
    @Override
    public Issue getDestinationObject() {
        return data.getIssue(destinationId);
    }

    @Override
    public IssueLinkType getIssueLinkType() {
        return issueLinkType;
    }

    @Override
    public String toString() {
        return sourceId + " -" + issueLinkType.getName() + "-> " + destinationId;
    }
}
