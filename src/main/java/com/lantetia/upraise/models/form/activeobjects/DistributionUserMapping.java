/*
 * Persists one participant row of a distribution in DISTRIBUTION_USER, linking up to four users
 * (user, reviewer, assigned-to, HR) with per-row statuses, an open-till date and a closed flag.
 * ActiveObjects builds the table from these accessor pairs, and @Preload makes it fetch all
 * columns when a row is loaded. Related response, score and imported-objective rows are not stored
 * here: they point back through their own getDistributionUser links, and the read-only array
 * getters collect them.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;

import java.sql.Timestamp;
import java.util.Date;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "DISTRIBUTION_USER")
@Preload
public interface DistributionUserMapping extends EntityLong {

    /**
     * Distribution
     *
     * @return
     */
    @NotNull
    DistributionMapping getDistribution();

    /**
     * Required, because the column is NOT NULL. This link is also what puts the row into
     * DistributionMapping.getDistributionUsers.
     */
    void setDistribution(DistributionMapping distribution);

    /**
     * User
     *
     * @return
     */
    @Nullable
    UserMapping getUser();

    /**
     * May stay null; the reviewer also has a separate nullable string column, getReviewerEmail,
     * kept apart from this user link.
     */
    void setUser(UserMapping user);

    /**
     * Reviewer User
     *
     * @return
     */
    @Nullable
    UserMapping getReviewer();

    void setReviewer(UserMapping reviewer);

    /**
     * Assigned To
     *
     * @return
     */
    @Nullable
    UserMapping getAssignedTo();

    void setAssignedTo(UserMapping assignedTo);

    /**
     * Reviewer Email
     *
     * @return
     */
    @Nullable
    String getReviewerEmail();

    void setReviewerEmail(String reviewerEmail);

    /**
     * Workflow Entry
     *
     * @return
     */
    @Nullable
    WorkflowEntryMapping getWorkflowEntry();

    void setWorkflowEntry(WorkflowEntryMapping workflowEntry);

    /**
     * Review Status
     *
     * @return
     */
    int getStatus();

    void setStatus(int status);

    /**
     * Open Till
     *
     * @return
     */
    @Nullable
    Date getFormOpenTill();

    /**
     * Per-row nullable date, separate from the distribution's own getOpenTill.
     */
    void setFormOpenTill(Date formOpenTill);

    /**
     * Is Closed
     *
     * @return
     */
    @NotNull
    @Default("false")
    Boolean getIsClosed();

    /**
     * NOT NULL with default false, so a new row reads as not closed unless set otherwise.
     */
    void setIsClosed(Boolean isClosed);

    /**
     * Share With About
     *
     * @return
     */
    Boolean getShareWithAbout();

    /**
     * Has no NOT NULL or default, so unlike getIsClosed this Boolean can read back as null.
     */
    void setShareWithAbout(Boolean shareWithAbout);

    /**
     * Response
     *
     * @return
     */
    @OneToOne(reverse = "getDistributionUser")
    ResponseMapping getResponse();

    /**
     * About User Status
     *
     * @return
     */
    int getAboutUserStatus();

    void setAboutUserStatus(int aboutUserStatus);

    /**
     * Reviewer Status
     *
     * @return
     */
    int getReviewerStatus();

    void setReviewerStatus(int reviewerStatus);

    /**
     * Responder Type
     *
     * @return
     */
    @Nullable
    int getResponderType();

    void setResponderType(int responderType);

    /**
     * Optional fourth user link, alongside user, reviewer and assigned-to.
     */
    @Nullable
    UserMapping getHr();

    void setHr(UserMapping hr);

    /**
     * Read-only: ResponseScoreMapping rows point here through getDistributionUser, and
     * ActiveObjects collects them; there is no setter.
     */
    @OneToMany(reverse = "getDistributionUser")
    ResponseScoreMapping[] getResponseScores();

    /**
     * Read-only, like getResponseScores: filled from ImportedObjectivesMapping rows whose
     * getDistributionUser is this row.
     */
    @OneToMany(reverse = "getDistributionUser")
    ImportedObjectivesMapping[] getImportedObjectives();

    /**
     * Created By
     *
     * @return
     */
    String getCreatedBy();

    void setCreatedBy(String createdBy);

    /**
     * Created Date
     *
     * @return
     */
    Timestamp getCreated();

    void setCreated(Timestamp created);

    /**
     * Modified By
     *
     * @return
     */
    String getModifiedBy();

    void setModifiedBy(String modifiedBy);

    /**
     * Modified Date
     *
     * @return
     */
    Timestamp getModified();

    void setModified(Timestamp modified);

    /**
     * Form
     *
     * @return
     */
    FormMapping getForm();

    /**
     * Unlike getDistribution, this form link is not NOT NULL, so it can be left empty even though
     * the distribution itself requires a form.
     */
    void setForm(FormMapping form);

    /**
     * Is Deleted
     *
     * @return
     */
    @Default("false")
    boolean isDeleted();

    /**
     * ActiveObjects takes the column name from the accessor name, so isDeleted and setDeleted must
     * stay a matched pair. This differs from the getIsDeleted naming on DistributionMapping and
     * FormMapping.
     */
    void setDeleted(boolean deleted);

    /**
     * Old About User Status
     *
     * @return
     */
    int getOldAboutUserStatus();

    void setOldAboutUserStatus(int oldAboutUserStatus);

    /**
     * Old Reviewer Status
     *
     * @return
     */
    int getOldReviewerStatus();

    void setOldReviewerStatus(int oldReviewerStatus);

    /**
     * Old Status
     *
     * @return
     */
    int getOldStatus();

    /**
     * Each Old* int has its own column, and nothing in this interface copies the current value
     * into it; callers must set both themselves.
     */
    void setOldStatus(int oldStatus);

    /**
     * Old Responder Type
     *
     * @return
     */
    int getOldResponderType();

    void setOldResponderType(int oldResponderType);
}
