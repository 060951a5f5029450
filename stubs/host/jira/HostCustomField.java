// Stand-in for the Jira host: a custom field whose values the issues in the data file hold, searchable when the data file names its searcher. Only the members the plugin and the host call.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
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
    private final String searcherKey;
    private volatile BiFunction<CustomField, Issue, Object> typeValue;
    private volatile CustomFieldSearcher searcher;

    public HostCustomField(Long id, String name, final String typeKey, final String typeName, String searcherKey) {
        this.id = id;
        this.name = name;
        this.searcherKey = searcherKey;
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

    /** The complete key of the field's searcher (plugin key:module key), or null when the field is not searchable. */
    public String getSearcherKey() {
        return searcherKey;
    }

    /** For a field of a plugin's searcher the host hands an instance of the searcher here. */
    public void setSearcher(CustomFieldSearcher searcher) {
        this.searcher = searcher;
    }

    /**
     * The field's searcher, or null; initialised again with the field each time the host asks for it, so that it
     * follows the field's configuration as the searchers of Jira's refreshed fields do.
     */
    public CustomFieldSearcher getSearcher() {
        final CustomFieldSearcher current = searcher;
        if (current != null) {
            current.init(this);
        }
        return current;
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
