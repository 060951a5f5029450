// Stand-in for the Jira host: the issue fields, system and custom (CustomFieldManager, FieldManager). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostFields implements CustomFieldManager, FieldManager {

    /** The system fields, id to name. */
    private static final Map<String, String> SYSTEM_FIELDS = new LinkedHashMap<>();

    static {
        SYSTEM_FIELDS.put("summary", "Summary");
        SYSTEM_FIELDS.put("description", "Description");
        SYSTEM_FIELDS.put("project", "Project");
        SYSTEM_FIELDS.put("issuetype", "Issue Type");
        SYSTEM_FIELDS.put("status", "Status");
        SYSTEM_FIELDS.put("assignee", "Assignee");
        SYSTEM_FIELDS.put("resolution", "Resolution");
        SYSTEM_FIELDS.put("duedate", "Due Date");
        SYSTEM_FIELDS.put("timeoriginalestimate", "Original Estimate");
        SYSTEM_FIELDS.put("timeestimate", "Remaining Estimate");
        SYSTEM_FIELDS.put("timespent", "Time Spent");
        SYSTEM_FIELDS.put("workratio", "Work Ratio");
    }

    private final JiraData data;

    HostFields(JiraData data) {
        this.data = data;
    }

    @Override
    public CustomField getCustomFieldObject(Long id) {
        return data.getCustomField(id);
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<CustomField>(data.allCustomFields());
    }

    /** Every custom field applies to every issue. */
    @Override
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return getCustomFieldObjects();
    }

    /** A system field by id (e.g. "timespent") or a custom field by "customfield_N"; null if there is none. */
    @Override
    public Field getField(String id) {
        if (id == null) {
            return null;
        }
        if (id.startsWith("customfield_")) {
            try {
                return data.getCustomField(Long.valueOf(id.substring("customfield_".length())));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        final String name = SYSTEM_FIELDS.get(id);
        return name == null ? null : new Field() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
