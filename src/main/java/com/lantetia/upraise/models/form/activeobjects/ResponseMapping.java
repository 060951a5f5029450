package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "RESPONSE")
@Preload
public interface ResponseMapping extends EntityLong {

    /**
     * Form
     *
     * @return
     */
    @NotNull
    FormMapping getForm();

    void setForm(FormMapping form);

    /**
     * Distribution User
     *
     * @return
     */
    @Nullable
    DistributionUserMapping getDistributionUser();

    void setDistributionUser(DistributionUserMapping distributionUser);

    /**
     * Response Status
     *
     * @return
     */
    int getStatus();

    void setStatus(int status);

    /**
     * Created Date
     *
     * @return
     */
    Timestamp getCreated();

    void setCreated(Timestamp created);

    /**
     * Modified Date
     *
     * @return
     */
    Timestamp getModified();

    void setModified(Timestamp modified);

    /**
     * Answers (Don't need to populate answers manually.)
     *
     * @return
     */
    @OneToMany(reverse = "getResponse")
    ResponseAnswerMapping[] getAnswers();

    /**
     * Sharing (Optional)
     *
     * @return
     */
    @OneToMany(reverse = "getResponse")
    ResponseShareMapping[] getSharings();

    /**
     * Section Scores (Optional)
     *
     * @return
     */
    @OneToMany(reverse = "getResponse")
    SectionScoreMapping[] getSectionScores();

    /**
     * Created By
     *
     * @return
     */
    String getCreatedBy();
    void setCreatedBy(String createdBy);

    /**
     * Modified By
     *
     * @return
     */
    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

}
