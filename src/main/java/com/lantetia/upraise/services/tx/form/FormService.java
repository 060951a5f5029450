/*
 * Declares the service contract for forms, their distributions, the DistributionUser rows that
 * each distribution sends out, and form templates. It also declares a set of migration, reporting
 * and test-data entry points. Callers create and update Form and Distribution records, change
 * status values and move DistributionUser rows between assignees. Reads come back as plain lists,
 * UpraiseSearchResults pages or ResponseResult objects, built from the Filter value objects passed
 * in. The Active Objects Transactional annotation on the type applies to every method declared
 * here.
 */
package com.lantetia.upraise.services.tx.form;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.vos.DistributionFilter;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Sits on the interface itself, so it covers every declared method: finders, status setters and
 * the migration methods alike.
 */
@Transactional
public interface FormService  {

    Form createForm(Form form);

    /**
     * Takes only the id of the source form and returns the new Form that is built from it.
     */
    Form copyCreateForm(Long id);

    Form updateForm(Form form);

    boolean deleteForm(Long id);

    Form findById(Long id);

    Form findFormById(Long id);

    List<Form> findAll(Long companyId, boolean setFields);

    List<Distribution> findAllArchivedDistributions();

    Distribution createDistribution(Distribution distribution);

    Distribution updateDistribution(Distribution distribution);

    /**
     * Takes a primitive long, unlike the other id parameters, so a caller holding a null Long
     * fails with NullPointerException when the value is unboxed.
     */
    void markDistributed(long distributionId);

    void archiveDistribution(Long distributionId, String archiveMessage);

    void distributeForm(Long formId);

    UpraiseSearchResults<Form> search(Long companyId, FormFilter filter);

    DistributionUser updateDistributionUser(DistributionUser distributionUser);

    /**
     * The status is a raw int passed straight through. archiveDistribution and distributeForm fix
     * their own status values instead of taking one.
     */
    void setDistributionStatus(Long distributionId, int status);

    void setDistributionUserStatus(Long distributionUserId, int status);

    /**
     * The assign methods take a DistributionUser id, not a distribution id, and return the updated
     * DistributionUser; assignToAboutUser returns nothing.
     */
    DistributionUser assignToReviewer(Long distributionUserId);

    DistributionUser assignToCreator(Long distributionUserId);

    DistributionUser assignToReviewerManager(Long distributionUserId);

    Distribution closeDistribution(Long distributionId, String modifiedBy);

    Distribution openDistribution(Long distributionId, Date date, String userName);

    Distribution extendDistribution(Long distributionId, Date date, String userName);

    /**
     * Declared to throw Exception, so every caller must catch it or propagate it.
     */
    void closeOpenedForms() throws Exception;

    boolean deleteDistribution(Long distributionId);

    Distribution findDistribution(Long distributionId);

    UpraiseSearchResults<DistributionUser> findDistributionUsers(Long distributionId, Filter filter);

    UpraiseSearchResults<DistributionUserWrapper> findDistributionUsers360(Long distributionId, Filter filter);

    DistributionUserWrapper findDistributionUsersWrapper(Long distributionId, Long userId);

    ResponseResult findFilterDistributionUsers(Long distributionId, ResponseFilter filter);

    ResponseResult findFilterDistributionUsers360(Long distributionId, ResponseFilter filter);

    List<DistributionUser> findRespondentsOfForm360(Long distributionId, Long userId, int responderType);

    FormTemplate createFormTemplate(FormTemplate formTemplate);

    List<FormTemplate> getAllFormTemplates();

    FormTemplate findFormTemplate(Long id);

    void setAboutUserStatus(Long id, int status);

    void setReviewerStatus(Long id, int status);

    void assignToAboutUser(Long distributionUserId);

    void reviewFormsUpgradeMigration();

    void updateTemplateAndWorkflowIds(Form form);

    void resetDistributionToConfigured(Long id);

    List<Distribution> findScheduledDistributions();

    int dashboardDistributionCount();

    UpraiseSearchResults<Distribution> filterDistributions(DistributionFilter filter);

    List<Form> suggestForm(FormFilter filter);

    Field generateFieldReportsData(Map<String, Object> parametersMap);

    List<Distribution> findDistributions(String query, Long userId, int max, User loggedInUser, boolean forFraming360ReportWizard);

    Workflow findDefaultWorkflowForMigration(Long formId);

    boolean hasForms(Long companyId);

    DistributionUser assignToHr(Long distributionUserId);

    void createReportTestData(Long formId, Long distId);

    List<DistributionUser> findAllDistributionUsers(Long distributionId);

    void updateResponseScoreMigration();

    boolean isUserManagerInDistribution(Long distributionId, Long loggedInUser);

    List<Distribution> findActiveAndScheduledDistributions();

    void sectionAndResponseScoreMigration();

    /**
     * is360Review is a boxed Boolean and may be null, while forManager is a primitive and cannot
     * be.
     */
    List<String> getNavigationUsers(ResponseFilter filter, Boolean is360Review, boolean forManager,
                                    Distribution distribution,User loggedIn);

    FormTemplate findFormTemplateByName(String name);

    void updateDistributionReminderSend(Long distributionId, Date date);

}
