package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;

import java.sql.Timestamp;
import java.util.Date;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "DISTRIBUTION")
@Preload
public interface DistributionMapping extends EntityLong {

    /**
     * Form
     *
     * @return
     */
    @NotNull
    FormMapping getForm();

    void setForm(FormMapping form);

    /**
     * Review For
     *
     * @return
     */
    int getReviewFor();

    void setReviewFor(int reviewFor);

    /**
     * Title
     *
     * @return
     */
    @NotNull
    @Default("Distribution 1")
    String getTitle();

    void setTitle(String title);

    /**
     * Description
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String description);

    /**
     * Review For Topic
     *
     * @return
     */
    String getReviewForTopic();

    void setReviewForTopic(String reviewForTopic);

    /**
     * Workflow
     *
     * @return
     */
    WorkflowMapping getWorkflow();

    void setWorkflow(WorkflowMapping workflow);

    /**
     * Start Date
     *
     * @return
     */
    Date getStartDate();

    void setStartDate(Date startDate);

    /**
     * End Date
     *
     * @return
     */
    Date getEndDate();

    void setEndDate(Date endDate);

    /**
     * Review Period Start
     *
     * @return
     */
    Date getReviewPeriodStart();

    void setReviewPeriodStart(Date reviewPeriodStart);

    /**
     * Review Period End
     *
     * @return
     */
    Date getReviewPeriodEnd();

    void setReviewPeriodEnd(Date reviewPeriodEnd);

    /**
     * Distribution Status
     *
     * @return
     */
    int getStatus();

    void setStatus(int status);

    /**
     * Review Form Type
     *
     * @return
     */
    int getFormType();

    void setFormType(int formType);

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
     * Scheduled By
     *
     * @return
     */
    String getScheduledBy();

    void setScheduledBy(String scheduledBy);

    /**
     * Scheduled DateTime
     *
     * @return
     */
    Date getScheduled();

    void setScheduled(Date scheduled);

    /**
     * Archive Message
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getArchiveMessage();

    void setArchiveMessage(String archiveMessage);

    /**
     * Auto Close
     *
     * @return
     */
    @NotNull
    @Default("false")
    Boolean getAutoClose();

    void setAutoClose(Boolean autoClose);

    /**
     * Open Till
     *
     * @return
     */
    @Nullable
    Date getOpenTill();

    void setOpenTill(Date openTill);

    /**
     * Anonymity
     *
     * @return
     */
    @Nullable
    int getAnonymity();

    void setAnonymity(int anonymity);

    /**
     * Distribution Users (Don't need to populate users manually.)
     *
     * @return
     */
    @OneToMany(reverse = "getDistribution")
    DistributionUserMapping[] getDistributionUsers();

    /**
     * Objective Cycle (Don't need to populate cycle manually.)
     *
     * @return
     */
    @OneToMany(reverse = "getDistribution")
    DistributionObjectiveCycleMapping[] getDistributionObjectiveCycles();

    /**
     * Is Distribution Deleted
     *
     * @return
     */
    @NotNull
    @Default("false")
    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);

    /**
     * Reminders
     *
     * @return
     */
    String getReminders();

    void setReminders(String reminders);

    /**
     * Anonymity Settings
     *
     * @return
     */
    String getAnonymitySetting();

    void setAnonymitySetting(String anonymitySetting);

    @OneToMany(reverse = "getDistribution")
    DistributionReminderMapping[] getDistributionReminder();

    /**
     * Old Status
     *
     * @return
     */
    int getOldStatus();

    void setOldStatus(int oldStatus);
}
