/*
 * Implements FormService as a thin layer over one FormDAO. Almost every method forwards its
 * arguments unchanged and returns the DAO's result, so all queries and state changes live in the
 * DAO. Only copyCreateForm combines calls: it reads a form and then creates it again through this
 * class's own createForm. Three methods share the DAO's three-argument setDistributionStatus, and
 * each supplies a different status or message. The class keeps no state beyond the DAO reference.
 */
package com.lantetia.upraise.services.tx.form;

import com.lantetia.upraise.dao.form.FormDAO;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.DistributionFilter;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UpraiseSearchResults;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FormServiceImpl implements FormService {


    /**
     * Set once by the constructor and never reassigned. Every method reads it, so constructing
     * with a null DAO makes every later call throw NullPointerException.
     */
    private final FormDAO formDAO;

    /**
     * The only place the DAO is supplied; the class has no setter for it.
     */
    public FormServiceImpl(FormDAO formDAO) {
        this.formDAO = formDAO;
    }

    @Override
    public Form createForm(Form form) {
        return formDAO.createForm(form);
    }

    @Override
    public Form copyCreateForm(Long id) {
        // Loads the source form; the object returned here is modified in place on the next line.
        // If the DAO returns null for an unknown id, that next line throws NullPointerException.
        Form existingForm = formDAO.findById(id);
        // Clearing the id means createForm receives a form with no id rather than the source's id.
        // For example, copying form 12 passes a form whose id is null, not 12.
        existingForm.setId(null);
        // Goes through this class's createForm rather than calling the DAO directly, so anything
        // added to createForm also applies to copies.
        return createForm(existingForm);
    }

    @Override
    public Form updateForm(Form form) {
        return formDAO.updateForm(form);
    }

    @Override
    public boolean deleteForm(Long id) {
        return formDAO.deleteForm(id);
    }

    @Override
    public Form findById(Long id) {
        return formDAO.findById(id);
    }

    @Override
    public Form findFormById(Long id) {
        // findById and findFormById reach two different DAO methods; copyCreateForm relies on
        // findById.
        return formDAO.findFormById(id);
    }

    @Override
    public List<Form> findAll(Long companyId, boolean setFields) {
        return formDAO.findAll(companyId, setFields);
    }




    @Override
    public Distribution createDistribution(Distribution distribution) {
        return formDAO.createDistribution(distribution);
    }

    @Override
    public Distribution updateDistribution(Distribution distribution) {
        return formDAO.updateDistribution(distribution);
    }

    @Override
    public void distributeForm(Long id) {
        // The id argument fills the same slot of the DAO call that setDistributionStatus uses,
        // with status 1 and a null message. So distributeForm(5) makes the same DAO call as
        // setDistributionStatus(5, 1).
        formDAO.setDistributionStatus(id, Constants.DISTRIBUTION_ACTIVE, null);
    }

    @Override
    public UpraiseSearchResults<Form> search(Long companyId, FormFilter filter) {
        return formDAO.search(companyId, filter);
    }

    @Override
    public DistributionUser updateDistributionUser(DistributionUser distributionUser) {
        return formDAO.updateDistributionUser(distributionUser);
    }

    @Override
    public void setDistributionUserStatus(Long distributionUserId, int status) {
        // Uses the DAO's two-argument method, whereas setDistributionStatus uses the
        // three-argument one with a message slot.
        formDAO.setDistributionUserStatus(distributionUserId, status);
    }

    @Override
    public DistributionUser assignToReviewer(Long distributionUserId) {
        return formDAO.assignToReviewer(distributionUserId);
    }

    @Override
    public DistributionUser assignToCreator(Long distributionUserId) {
        return formDAO.assignToCreator(distributionUserId);
    }

    @Override
    public DistributionUser assignToReviewerManager(Long distributionUserId) {
        return formDAO.assignToReviewerManager(distributionUserId);
    }

    @Override
    public void setDistributionStatus(Long distributionId, int status) {
        // Passes a null message; of the three callers of this DAO method, only archiveDistribution
        // supplies one.
        formDAO.setDistributionStatus(distributionId, status, null);
    }
    @Override
    public void archiveDistribution(Long distributionId, String archiveMessage){
        // Fixes the status at 3 and forwards the message, so archiveDistribution(7, "done")
        // becomes setDistributionStatus(7, 3, "done") on the DAO.
        formDAO.setDistributionStatus(distributionId, Constants.DISTRIBUTION_ARCHIVED, archiveMessage  );
    }

    @Override
    public List<Distribution> findAllArchivedDistributions(){
        return formDAO.findAllArchivedDistributions();
    }
    @Override
    public Distribution closeDistribution(Long distributionId, String modifiedBy) {
        return formDAO.closeDistribution(distributionId, modifiedBy);
    }

    @Override
    public Distribution openDistribution(Long distributionId, Date date, String userName) {
        return formDAO.openDistribution(distributionId, date, userName);
    }

    @Override
    public Distribution extendDistribution(Long distributionId, Date date, String userName) {
        return formDAO.extendDistribution(distributionId, date, userName);
    }

    @Override
    public void closeOpenedForms() throws Exception {
        // Nothing here catches exceptions, so whatever the DAO throws reaches the caller
        // unchanged.
        formDAO.closeOpenedForms();
    }

    @Override
    public boolean deleteDistribution(Long distributionId) {
        return formDAO.deleteDistribution(distributionId);
    }

    @Override
    public Distribution findDistribution(Long distributionId) {
        return formDAO.findDistribution(distributionId);
    }

    @Override
    public UpraiseSearchResults<DistributionUser> findDistributionUsers(Long id, Filter filter) {
        return formDAO.findDistributionUsers(id, filter);
    }

    @Override
    public UpraiseSearchResults<DistributionUserWrapper> findDistributionUsers360(Long id, Filter filter) {
        return formDAO.findDistributionUsers360(id, filter);
    }

    @Override
    public ResponseResult findFilterDistributionUsers(Long id, ResponseFilter filter) {
        return formDAO.findFilterDistributionUsers(id, filter);
    }

    @Override
    public ResponseResult findFilterDistributionUsers360(Long id, ResponseFilter filter) {
        return formDAO.findFilterDistributionUsers360(id, filter);
    }

    @Override
    public List<DistributionUser> findRespondentsOfForm360(Long distributionId, Long userId, int responderType) {
        return formDAO.findRespondentsOfForm360(distributionId, userId, responderType);
    }

    @Override
    public FormTemplate createFormTemplate(FormTemplate formTemplate) {
        return formDAO.createFormTemplate(formTemplate);
    }

    @Override
    public List<FormTemplate> getAllFormTemplates() {
        return formDAO.getAllFormTemplates();
    }

    @Override
    public FormTemplate findFormTemplate(Long id) {
        return formDAO.findFormTemplate(id);
    }

    @Override
    public FormTemplate findFormTemplateByName(String name) {
        return formDAO.findFormTemplateByName(name);
    }

    @Override
    public void setAboutUserStatus(Long id, int status) {
        formDAO.setAboutUserStatus(id, status);
    }

    @Override
    public void setReviewerStatus(Long id, int status) {
        formDAO.setReviewerStatus(id, status);
    }

    @Override
    public void assignToAboutUser(Long distributionUserId) {
        // The interface gives this method no return value, so unlike the other assign methods
        // nothing is handed back to the caller.
        formDAO.assignToAboutUser(distributionUserId);
    }

    @Override
    public void reviewFormsUpgradeMigration() {
        formDAO.reviewFormsUpgradeMigration();
    }

    @Override
    public void updateTemplateAndWorkflowIds(Form form) {
        formDAO.updateTemplateAndWorkflowIds(form);
    }

    @Override
    public void resetDistributionToConfigured(Long id) {
        formDAO.resetDistributionToConfigured(id);
    }

    @Override
    public List<Distribution> findScheduledDistributions() {
        return formDAO.findScheduledDistributions();
    }

    @Override
    public int dashboardDistributionCount() {
        return formDAO.dashboardDistributionCount();
    }

    @Override
    public UpraiseSearchResults<Distribution> filterDistributions(DistributionFilter distributionFilter) {
        return formDAO.filterDistributions(distributionFilter);
    }

    @Override
    public List<Form> suggestForm(FormFilter filter) {
        return formDAO.suggestForm(filter);
    }

    @Override
    public Field generateFieldReportsData(Map<String, Object> parametersMap) {
        return formDAO.generateFieldReportsData(parametersMap);
    }

    @Override
    public List<Distribution> findDistributions(String query, Long userId, int max, User loggedInUser, boolean forFraming360ReportWizard) {
        return  formDAO.findDistributions(query, userId, max, loggedInUser, forFraming360ReportWizard);
    }

    @Override
    public void markDistributed(long id) {
        // The interface declares a primitive long, so the value forwarded to the DAO is never
        // null.
        formDAO.markDistributed(id);
    }

    @Override
    public Workflow findDefaultWorkflowForMigration(Long formId) {
        return formDAO.findDefaultWorkflowForMigration(formId);
    }

    @Override
    public boolean hasForms(Long companyId) {
        return formDAO.hasForms(companyId);
    }

    @Override
    public DistributionUser assignToHr(Long id) {
        return formDAO.assignToHr(id);
    }

    @Override
    public void createReportTestData(Long formId, Long distId) {
        formDAO.createReportTestData(formId,distId);
    }

    @Override
    public List<DistributionUser> findAllDistributionUsers(Long distributionId) {
        return formDAO.findAllDistributionUsers(distributionId);
    }

    @Override
    public DistributionUserWrapper findDistributionUsersWrapper(Long distributionId, Long userId) {
        return formDAO.findDistributionUsersWrapper(distributionId, userId);
    }

    @Override
    public void updateResponseScoreMigration() {
        formDAO.updateResponseScoreMigration();
    }

    @Override
    public boolean isUserManagerInDistribution(Long distributionId, Long loggedInUserId) {
        return formDAO.isUserManagerInDistribution(distributionId, loggedInUserId);
    }

    @Override
    public List<Distribution> findActiveAndScheduledDistributions() {
        return formDAO.findActiveAndScheduledDistributions();
    }

    @Override
    public void sectionAndResponseScoreMigration() {
        formDAO.sectionAndResponseScoreMigration();
    }

    @Override
    public List<String> getNavigationUsers(ResponseFilter filter, Boolean is360Review, boolean forManager,
                                           Distribution distribution,User loggedIn) {
        // is360Review stays a boxed Boolean and may still be null when it is forwarded.
        return formDAO.getNavigationUsers(filter, is360Review, forManager, distribution,loggedIn);
    }

    @Override
    public void updateDistributionReminderSend(Long distributionId,Date date){
        formDAO.updateDistributionReminderSend(distributionId, date);
    }

}
