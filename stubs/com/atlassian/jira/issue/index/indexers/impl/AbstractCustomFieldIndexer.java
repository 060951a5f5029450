// Stand-in for the Jira host: base class of indexers that put a custom field's values into issues' index documents. Only the members the plugin and the host call.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer {

    protected final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.customField = customField;
    }

    /** Whether the field is visible on the issue and applies to it: the host hides no field, so when it is in scope. */
    public boolean isFieldVisibleAndInScope(Issue issue) {
        return customField.isInScope(issue.getProjectId(), issue.getIssueTypeId());
    }

    /** The name of the index document field the values go in: the custom field's id. */
    public String getDocumentFieldId() {
        return customField.getId();
    }

    /** Adds the issue's values so that they can be searched (the field is visible on the issue). */
    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    /** Adds the issue's values stored only (the field is hidden on the issue). */
    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
}
