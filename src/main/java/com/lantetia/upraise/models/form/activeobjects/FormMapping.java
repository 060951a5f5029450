package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;

import java.sql.Timestamp;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "FORM")
@Preload
public interface FormMapping extends EntityLong {

    /**
     * Name
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getName();

    void setName(String name);

    /**
     * Description
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String description);

    /**
     * Archive Message
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getArchiveMessage();

    void setArchiveMessage(String archiveMessage);

    /**
     * Status
     *
     * @return
     */
    int getStatus();

    void setStatus(int status);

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
     * Fields (Don't need to populate fields manually.)
     *
     * @return
     */
    @OneToMany(reverse = "getForm")
    FieldMapping[] getFields();

    /**
     * Distributions (Don't need to populate distributions manually.)
     *
     * @return
     */
    @OneToMany(reverse = "getForm")
    DistributionMapping[] getDistributions();

    /**
     * Settings
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getSettings();

    void setSettings(String settings);

    /**
     * Form Template
     *
     * @return
     */
    FormTemplateMapping getFormTemplate();

    void setFormTemplate(FormTemplateMapping formTemplate);

    /**
     * Workflow
     *
     * @return
     */
    WorkflowMapping getWorkflow();

    void setWorkflow(WorkflowMapping workflow);

    /**
     * Is Deleted
     *
     * @return
     */
    @NotNull
    @Default("false")
    boolean getIsDeleted();

    void setIsDeleted(final boolean isDeleted);

    /**
     * Form Labels (Don't need to populate labels manually.)
     *
     * @return
     */
    @ManyToMany(FormLabelMapping.class)
    LabelMapping[] getLabels();

    /**
     * Modified By User
     *
     * @return
     */
    UserMapping getModifiedByUser();

    void setModifiedByUser(UserMapping modifiedByUser);

    /**
     * Old Modified By
     *
     * @return
     */
    String getOldModifiedBy();

    void setOldModifiedBy(String oldModifiedBy);

    /**
     * Old Status
     *
     * @return
     */
    int getOldStatus();

    void setOldStatus(int oldStatus);
}
