/*
 * Stores one answer in RESPONSE_ANSWER: the value and comment entered for a field of a response.
 * Each row needs a response, and ResponseMapping.getAnswers gathers the rows through that link.
 * The author, field and imported-objective links are all optional, and value and comment are
 * unlimited text.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "RESPONSE_ANSWER")
@Preload
public interface ResponseAnswerMapping extends EntityLong {

    /**
     * Response
     *
     * @return
     */
    @NotNull
    ResponseMapping getResponse();

    void setResponse(ResponseMapping response);

    /**
     * Response By
     *
     * @return
     */
    UserMapping getResponseBy();

    void setResponseBy(UserMapping responseBy);

    /**
     * Field
     *
     * @return
     */
    FieldMapping getField();

    void setField(FieldMapping field);

    /**
     * Value
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);

    /**
     * Comment
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getComment();

    void setComment(String comment);

    /**
     * Imported Objective
     *
     * @return
     */
    ImportedObjectivesMapping getImportedObjective();
    void setImportedObjective(ImportedObjectivesMapping importedObjective);

    /**
     * The default false applies at insert, but without NOT NULL this Boolean can still be set to
     * null or read back as null.
     */
    @Default("false")
    Boolean getIsDraft();
    void setIsDraft(Boolean isDraft);

}
