// Stand-in for the Jira host: a custom field whose values the issues in the data file hold. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;

import java.util.function.BiFunction;

/**
 * Applies to every project and issue type.
 */
public final class HostCustomField implements CustomField {

    private final Long id;
    private final String name;
    private final CustomFieldType type;
    private volatile BiFunction<CustomField, Issue, Object> typeValue;

    public HostCustomField(Long id, String name, final String typeKey, final String typeName) {
        this.id = id;
        this.name = name;
        this.type = new CustomFieldType() {
            @Override
            public String getKey() {
                return typeKey;
            }

            @Override
            public String getName() {
                return typeName;
            }
        };
    }

    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getIdAsLong() {
        return id;
    }

    @Override
    public String getNameKey() {
        return name;
    }

    @Override
    public CustomFieldType getCustomFieldType() {
        return type;
    }

    @Override
    public ClauseNames getClauseNames() {
        return new ClauseNames("cf[" + id + "]", name);
    }

    /**
     * For a field of a plugin's type the host hands the type's value reader here; the field's value then comes from
     * the type (its getValueFromIssue), as in Jira, instead of from the data file.
     */
    public void setTypeValue(BiFunction<CustomField, Issue, Object> typeValue) {
        this.typeValue = typeValue;
    }

    @Override
    public Object getValue(Issue issue) {
        if (issue == null) {
            return null;
        }
        return typeValue != null ? typeValue.apply(this, issue) : issue.getCustomFieldValue(this);
    }

    @Override
    public boolean isInScope(Long projectId, String issueTypeId) {
        return true;
    }

    @Override
    public String toString() {
        return getId();
    }
}
