/*
 * Declares the persistence operations for forms, the distributions that carry a form, the per-user
 * DistributionUser entries within a distribution, and form templates. It also declares filtered,
 * paged searches that return UpraiseSearchResults or ResponseResult, along with several migration
 * routines. Ids are passed mostly as boxed Long values and statuses as plain int codes, so the
 * types themselves enforce neither non-null ids nor valid status values.
 */
package com.lantetia.upraise.dao.form;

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

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface FormDAO {

    // For managing forms
    public Form createForm(Form form);

    public Form updateForm(Form form);

    public boolean deleteForm(Long formId);

    public Form findById(Long id);

    public Form findFormById(Long formId);

    public List<Form> findAll(Long companyId, boolean setFields);

    public List<Distribution> findAllArchivedDistributions();

    public Distribution createDistribution(Distribution distribution);

    public Distribution updateDistribution(Distribution distribution);

    /**
     * Unlike most methods here it takes a primitive long, so a null id cannot be passed.
     */
    public void markDistributed(long distributionId);

    /**
     * Status is a bare int, as in the other status setters, and comes with a free-text message
     * stored alongside it.
     */
    public void setDistributionStatus(Long distributionId, int status, String message);

    // searching on forms
    public UpraiseSearchResults<Form> search(Long companyId, FormFilter filter);

    // For managing distributions    
    public DistributionUser updateDistributionUser(DistributionUser distributionUser);

    public void setDistributionUserStatus(Long distributionUserId, int status);

    public DistributionUser assignToReviewer(Long distributionUserId);

    public DistributionUser assignToCreator(Long distributionUserId);

    public DistributionUser assignToReviewerManager(Long distributionUserId);

    public DistributionUser assignToHr(Long distributionUserId);

    /**
     * The only method in this interface that declares a checked exception, so every caller must
     * catch or rethrow Exception.
     */
    public void closeOpenedForms() throws Exception;

    public boolean deleteDistribution(Long distributionId);

    public Distribution findDistribution(Long distributionId);

    public UpraiseSearchResults<DistributionUser> findDistributionUsers(Long distributionId, Filter filter);

    /**
     * The 360 variant returns DistributionUserWrapper rather than DistributionUser, in the same
     * UpraiseSearchResults envelope.
     */
    public UpraiseSearchResults<DistributionUserWrapper> findDistributionUsers360(Long distributionId, Filter filter);

    public DistributionUserWrapper findDistributionUsersWrapper(Long distributionId, Long userId);

    public ResponseResult findFilterDistributionUsers(Long distributionId, ResponseFilter filter);

    public ResponseResult findFilterDistributionUsers360(Long distributionId, ResponseFilter filter);

    public List<DistributionUser> findRespondentsOfForm360(Long distributionId, Long userId, int responderType);

    /**
     * These three each take the acting user as a name string, unlike findDistributions and
     * getNavigationUsers, which take a User.
     */
    public Distribution closeDistribution(Long distributionId, String modifiedBy);

    public Distribution openDistribution(Long distributionId, Date tillDate, String modifiedBy);

    public Distribution extendDistribution(Long distributionId, Date tillDate, String modifiedBy);

    public FormTemplate createFormTemplate(FormTemplate formTemplate);

    public List<FormTemplate> getAllFormTemplates();

    public FormTemplate findFormTemplate(Long formTemplateId);

    public void setAboutUserStatus(Long distributionUserId, int status);

    public void setReviewerStatus(Long distributionUserId, int status);

    public void assignToAboutUser(Long distributionUserId);

    public void reviewFormsUpgradeMigration();

    public void updateTemplateAndWorkflowIds(Form form);

    public void resetDistributionToConfigured(Long distributionId);

    public List<Distribution> findScheduledDistributions();

    public UpraiseSearchResults<Distribution> filterDistributions(DistributionFilter filter);

    public int dashboardDistributionCount();

    public List<Form> suggestForm(FormFilter filter);

    public Field generateFieldReportsData(Map<String, Object> parameters);

    /**
     * maxResults is a primitive int, so every call must give a limit.
     */
    public List<Distribution> findDistributions(String searchStr, Long formId, int maxResults, User user, boolean is360Report);

    public Workflow findDefaultWorkflowForMigration(Long formId);

    public boolean hasForms(Long companyId);

    public void createReportTestData(Long formId, Long distId);

    public List<DistributionUser> findAllDistributionUsers(Long distributionId);

    public void updateResponseScoreMigration();

    public List<Distribution> findActiveAndScheduledDistributions();

    /**
     * Declared without public, which changes nothing, since interface methods are implicitly
     * public and abstract.
     */
    FormTemplate findFormTemplateByName(String templateName);

    public void updateDistributionReminderSend(Long distributionId, Date currentdate);
    
    /**
     * is360Review is a boxed Boolean, unlike the primitive flag next to it, so implementations may
     * receive null.
     */
    public List<String> getNavigationUsers(ResponseFilter filter, Boolean is360Review, boolean userManager, Distribution distribution, User loggedIn);

    public boolean isUserManagerInDistribution(Long distributionId, Long userId);

    void sectionAndResponseScoreMigration();

}
