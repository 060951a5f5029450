// Stand-in for the Jira host: an issue as the managers hand it out (a copy; IssueManager.updateIssue stores changes). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The issue's own fields are held in the object; project, type, status and sub-tasks are looked up in the host's data
 * when asked for. Issues are equal when their ids are. The public setters beyond {@link #setDescription} are for
 * tests, which change an issue and hand it to {@link HostIssueManager#updateIssue}.
 */
public final class HostIssue implements MutableIssue {

    private final JiraData data;
    private final Long id;
    private final String key;
    private final Long projectId;
    private final String issueTypeId;
    private final Long parentId;
    private String summary;
    private String description;
    private String statusId;
    private String assigneeId;
    private String resolutionId;
    private Timestamp dueDate;
    private Long estimate;
    private Long originalEstimate;
    private Long timeSpent;
    private final Map<Long, Object> customFieldValues = new HashMap<>();

    HostIssue(JiraData data, Long id, String key, Long projectId, String issueTypeId, Long parentId) {
        this.data = data;
        this.id = id;
        this.key = key;
        this.projectId = projectId;
        this.issueTypeId = issueTypeId;
        this.parentId = parentId;
    }

    /** A copy of the issue, with its own field values. */
    HostIssue copy() {
        HostIssue copy = new HostIssue(data, id, key, projectId, issueTypeId, parentId);
        copy.summary = summary;
        copy.description = description;
        copy.statusId = statusId;
        copy.assigneeId = assigneeId;
        copy.resolutionId = resolutionId;
        copy.dueDate = dueDate;
        copy.estimate = estimate;
        copy.originalEstimate = originalEstimate;
        copy.timeSpent = timeSpent;
        copy.customFieldValues.putAll(customFieldValues);
        return copy;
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
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getAssigneeId() {
        return assigneeId;
    }

    @Override
    public Long getProjectId() {
        return projectId;
    }

    @Override
    public Project getProjectObject() {
        return data.getProject(projectId);
    }

    @Override
    public String getIssueTypeId() {
        return issueTypeId;
    }

    @Override
    public IssueType getIssueType() {
        return data.getIssueType(issueTypeId);
    }

    @Override
    public Status getStatus() {
        return data.getStatus(statusId);
    }

    /** The id of the issue's status. */
    public String getStatusId() {
        return statusId;
    }

    @Override
    public String getResolutionId() {
        return resolutionId;
    }

    @Override
    public Timestamp getDueDate() {
        return dueDate;
    }

    @Override
    public Long getEstimate() {
        return estimate;
    }

    @Override
    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    @Override
    public Long getTimeSpent() {
        return timeSpent;
    }

    @Override
    public Collection<Issue> getSubTaskObjects() {
        return data.getSubTasks(id);
    }

    /** The id of the parent issue of a sub-task, else null. */
    public Long getParentId() {
        return parentId;
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return customField == null ? null : customFieldValues.get(customField.getIdAsLong());
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    void setSummary(String summary) {
        this.summary = summary;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    /** The assignee's user key, or null for unassigned. */
    void setAssigneeId(String assigneeId) {
        this.assigneeId = assigneeId;
    }

    /** The resolution's id, or null for unresolved. */
    public void setResolutionId(String resolutionId) {
        this.resolutionId = resolutionId;
    }

    /** Sets (or with null clears) the value of the custom field with this numeric id. */
    void setCustomFieldValue(Long customFieldId, Object value) {
        if (value == null) {
            customFieldValues.remove(customFieldId);
        } else {
            customFieldValues.put(customFieldId, value);
        }
    }

    void setDueDate(Timestamp dueDate) {
        this.dueDate = dueDate;
    }

    void setTimeTracking(Long originalEstimate, Long estimate, Long timeSpent) {
        this.originalEstimate = originalEstimate;
        this.estimate = estimate;
        this.timeSpent = timeSpent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostIssue && Objects.equals(id, ((HostIssue) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return key;
    }
}
