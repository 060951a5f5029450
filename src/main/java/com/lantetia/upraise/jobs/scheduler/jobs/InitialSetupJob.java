/*
 * Brings the Upraise plugin's stored data up to date when the scheduler runs this job. processJob
 * calls initializeUpraise, which reads the MODEL_VERSION setting and runs, in ascending order,
 * each versioned block whose version is above the stored one. Each block calls private helpers
 * that read and rewrite ActiveObjects rows through the shared ao field, most of them in pages of
 * 100 or 200 rows. Several blocks depend on data an earlier block created, such as the roles,
 * workflows, templates and confidence statuses. After each block the new version is written back,
 * so an interrupted run resumes at the first unfinished block.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.tx.Permission.PermissionModulesService;
import com.lantetia.upraise.services.tx.Permission.PermissionOptionService;
import com.lantetia.upraise.services.tx.Permission.PermissionsService;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackLabelMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.StoredFilterMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLabelMapping;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.DesignationMapping;
import com.lantetia.upraise.models.user.activeobjects.HistoryAction;
import com.lantetia.upraise.models.user.activeobjects.HistoryRevisionMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.user.activeobjects.UsrHistoryMapping;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.FormTemplateTypeEnum;
import com.lantetia.upraise.models.form.activeobjects.FieldMapping;
import com.lantetia.upraise.models.form.activeobjects.FormLabelMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;
import com.lantetia.upraise.models.form.activeobjects.FormTemplateMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.atlassian.jira.project.Project;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormSettingsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.FormTemplateResponderTypeEnum;
import com.lantetia.upraise.models.form.activeobjects.DistributionReminderMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveGradeMapping;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.utils.DateFormatter;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.templaterenderer.RenderingException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.IOUtils;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.activeobjects.SectionScoreMapping;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.activeobjects.ConfidenceStatusMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryGroupMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryItemMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.utils.Util;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.TimeZone;
import org.apache.commons.lang3.math.NumberUtils;
import com.lantetia.upraise.exception.DesignationExistsException;
import com.lantetia.upraise.exception.FeedbackTagExistsException;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.permission.PermissionModules;
import com.lantetia.upraise.models.permission.PermissionOption;
import com.lantetia.upraise.models.permission.Permissions;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.utils.Constants;

/**
 * Scheduled job that runs the initial Upraise setup.
 */
public class InitialSetupJob extends UpraiseBaseJobRunner {
    private static final Logger log = LoggerFactory.getLogger(InitialSetupJob.class);

    /**
     * Collaborators come in through the constructor and stay for the whole run. The services carry
     * out the higher-level creates and updates, while ao is used for direct row work in the
     * migrations.
     */
    private final PluginSettingsFactory pluginSettingsFactory;
    private final FeedbackTagService tagService;

    private final DesignationService desService;
    private final UserService userService;
    private final I18nResolver i18n;


    private final WorkflowService workflowService;
    private final FormService formService;
    private final TeamService teamService;

    private final FeedbackRequestService feedbackRequestService;

    private final ObjectiveService objectiveService;
    /**
     * Direct table access shared by the migration helpers. Most of them page through one table
     * with it and save each row back, and some create rows in new tables from old ones.
     */
    private final ActiveObjects ao;
    private final SettingsService settingsService;

    private final ObjectiveCycleService objectiveCycleService;
    private final TemplateRenderer templateRenderer;
    private final EmailNotificationService notificationService;
    private final WatcherService watcherService;

    private final IssueManager issueManager;

    private final ResponseService responseService;
    private final LabelService labelService;
    private final FilterService filterService;
    private final PermissionModulesService permissionModulesService;
    private final PermissionOptionService permissionOptionService;
    private final PermissionsService permissionsService;
    private final RoleService roleService;
    private final ProjectManager projectManager;


    /**
     * I18n keys of the permission sub-modules. They fill the third column of the permission table
     * in initializeUpraise and become the sub-module of the PermissionModules rows built from it.
     */
    String genericSubModule = "upraise.sub.module.generic.text";
    String companyLevelSubModule = "upraise.sub.module.company.level.text";
    String teamLevelSubModule = "upraise.sub.module.team.level.text";
    String individualLevelSubModule = "upraise.sub.module.individual.level.text";
    String feedbackSubModule = "upraise.feedback";
    String feedbackRequestSubModule = "upraise.sub.module.feedback.requests.text";
    String templatesSubModule = "upraise.sub.module.templates.text";
    String distributionsSubModule = "upraise.distributions";
    String userManagementSubModule = "upraise.sub.module.user.management.text";
    String teamManagementSubModule = "upraise.sub.module.team.management.text";

    /**
     * I18n keys of two features, used in the second column of that table. The feedback, company
     * directory and reports features are local variables in initializeUpraise instead.
     */
    String okrFeature = "upraise.features.okr.title";
    String formFeature = "upraise.forms.text";

    /**
     * Receives every collaborator by injection and only stores it. No data is read or written
     * until processJob runs.
     */
    public InitialSetupJob(PluginSettingsFactory pluginSettingsFactory, FeedbackTagService tagService, DesignationService desService, UserService userService, I18nResolver i18n, WorkflowService workflowService, FormService formService, TeamService teamService, FeedbackRequestService feedbackRequestService, ObjectiveService objectiveService, ActiveObjects ao, SettingsService settingsService, ObjectiveCycleService objectiveCycleService, TemplateRenderer templateRenderer, EmailNotificationService notificationService, WatcherService watcherService, IssueManager issueManager, ResponseService responseService, LabelService labelService, FilterService filterService, PermissionModulesService permissionModulesService, PermissionOptionService permissionOptionService, PermissionsService permissionsService, RoleService roleService, ProjectManager projectManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.tagService = tagService;
        this.desService = desService;
        this.userService = userService;
        this.i18n = i18n;

        this.workflowService = workflowService;
        this.formService = formService;
        this.teamService = teamService;
        this.feedbackRequestService = feedbackRequestService;
        this.objectiveService = objectiveService;
        this.ao = ao;
        this.settingsService = settingsService;
        this.objectiveCycleService = objectiveCycleService;
        this.templateRenderer = templateRenderer;
        this.notificationService = notificationService;
        this.watcherService = watcherService;
        this.issueManager = issueManager;
        this.responseService = responseService;
        this.labelService = labelService;
        this.filterService = filterService;
        this.permissionModulesService = permissionModulesService;
        this.permissionOptionService = permissionOptionService;
        this.permissionsService = permissionsService;
        this.roleService = roleService;
        this.projectManager = projectManager;

    }

    /**
     * Scheduler entry point. It ignores the request and runs the whole setup. initializeUpraise
     * catches and logs its own failures, so a failed migration does not reach the scheduler as an
     * exception.
     */
    @Override
    public void processJob(final JobRunnerRequest request) {
        log.info("in InitialSetUpjob:processJob method");
        initializeUpraise();
        log.info("out InitialSetUpjob:processJob method");
    }

    /**
     * Creates the default data of a new installation and upgrades the data of an older one. The
     * setting MODEL_VERSION holds the version the data is at: each block below runs for data older
     * than its version and then stores that version, so every step runs once and a second run of the
     * job finds the latest version and changes nothing. A new installation (no MODEL_VERSION yet)
     * gets its defaults and then passes through every block, whose upgrades find nothing to change.
     * INITIAL_SETUP_DONE is left to the setup wizard.
     */
    private void initializeUpraise() {
        log.info("in InitialSetUpjob:initializeUpraise method");
        try {
            // When the job runs in a user's context, that user becomes the creator and modifier of
            // the rows written below. With no user, the literal "System" is used instead.
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
            String loggedInUser = user != null ? user.getKey() : "System";
            Calendar cal = Calendar.getInstance();
            // A missing or non-numeric MODEL_VERSION parses to 0 and selects the
            // first-installation block. Each later block compares with the updated local copy
            // rather than the stored setting, so all of them then run in the same pass.
            int modelVersion = NumberUtils.toInt(settingsService.get("MODEL_VERSION"), 0);
            log.info("InitialSetUpjob: MODEL_VERSION : " + modelVersion);

            // first installation: default tags, designations and objective cycle, welcome mail
            if (modelVersion == 0) {
                // Default tags are made only when no tag exists at all, so a site that already has
                // tags keeps exactly its own. Each entry holds a name, a description and a colour
                // code, and the fourth constructor argument is 0 for all three.
                if (tagService.findAll(null).isEmpty()) {
                    log.info("InitialSetUpjob: creating the default feedback tags");
                    String[][] defaultTags = new String[][] {
                        {"Appreciation", "Recognition of good work", "#14892c"},
                        {"Suggestion", "An idea to do better", "#f6c342"},
                        {"Improvement", "Something that needs to change", "#d04437"}};
                    for (String[] tag : defaultTags) {
                        // A tag whose name already exists makes createTag throw. The exception is
                        // logged and the loop goes on with the next tag, so one clash does not
                        // stop the rest.
                        try {
                            tagService.createTag(new FeedbackTag(null, tag[0], tag[1], 0, tag[2]));
                        } catch (FeedbackTagExistsException e) {
                            log.info("InitialSetUpjob: feedback tag exists : " + tag[0]);
                        }
                    }
                }
                // Designations follow the same rule. They are created only when the table is
                // empty, one at a time, and a DesignationExistsException for a single name is
                // logged and skipped.
                if (desService.findAll(null).isEmpty()) {
                    log.info("InitialSetUpjob: creating the default designations");
                    String[] defaultDesignations = new String[] {"CEO", "HR Manager", "Manager", "Team Lead", "Engineer"};
                    for (String designation : defaultDesignations) {
                        try {
                            desService.createDesignation(new Designation(null, designation));
                        } catch (DesignationExistsException e) {
                            log.info("InitialSetUpjob: designation exists : " + designation);
                        }
                    }
                }
                // The calendar quarter containing the moment cal was taken becomes the first
                // objective cycle. This happens only when no cycle exists.
                if (objectiveCycleService.getObjectiveCyclesCount() == 0) {
                    log.info("InitialSetUpjob: creating the default objective cycle");
                    generateDefaultCycle(cal, loggedInUser);
                }
                log.info("InitialSetUpjob: sending the welcome mail");
                // Mail errors are caught here. A site without working mail therefore still records
                // MODEL_VERSION 3 and goes on to the later blocks.
                try {
                    sendWelcomeMail();
                } catch (Exception e) {
                    log.error("InitialSetUpjob: failed to send the welcome mail", e);
                }
                // Version 3 is stored and the local copy jumps to 3, so the next block, guarded by
                // the test below 10, runs in the same pass.
                settingsService.put("MODEL_VERSION", "3");
                modelVersion = 3;
            }

            // roles and their permissions, roles of existing users
            if (modelVersion < 10) {
                log.info("InitialSetUpjob: creating the default roles");
                // The five built-in roles must exist before the permission loop below, which reads
                // them back with findAllRoles and decides each grant from the role name. The
                // second argument of each is the i18n key that getRolename also returns a label
                // for.
                roleService.create(new Role(null, Role.ROLE_HR, "upraise.admin.role.text", false, true, null));
                roleService.create(new Role(null, "SUPER_ADMIN", "upraise.super.admin.role.text", false, true, null));
                roleService.create(new Role(null, "USER", "upraise.user.role.text", false, true, null));
                roleService.create(new Role(null, "COMPANY_OKR", "upraise.settings.role.COMPANY_OKR", false, true, null));
                roleService.create(new Role(null, "NO_ACCESS", "upraise.no.access.role.text", false, true, null));
                // the super admin keeps every permission and the no-access role has none
                roleService.update("SUPER_ADMIN", false);
                roleService.update("NO_ACCESS", false);

                log.info("InitialSetUpjob: creating the permission modules, options and role permissions");
                // The feedback feature reuses the feedback sub-module key, and the other two
                // features are local keys. Together with the feature fields they fill the second
                // column of the table.
                String feedbackFeature = feedbackSubModule;
                String companyDirectoryFeature = "upraise.configure.company.directory.title";
                String reportsFeature = "upraise.reports.settings.permission.text";
                // {module id, feature, sub-module, options}. An option is a suffix of the module id, or a whole id.
                // HR_ADMIN and SUPER_ADMIN get every module and option, NO_ACCESS none; USER and COMPANY_OKR
                // get the modules and options marked +, COMPANY_OKR also the module marked *.
                // The name (an i18n key) of a module or option is its id.
                String[][] permissionModules = new String[][] {
                    {"prm_okr_manage_settings", okrFeature, genericSubModule, ""},
                    {"+prm_okr_create_comment", okrFeature, genericSubModule, ""},
                    {"prm_okr_edit_comment", okrFeature, genericSubModule, "+_for_creator _for_any"},
                    {"prm_okr_delete_comment", okrFeature, genericSubModule, "+_for_creator _for_any"},
                    {"+prm_okr_create_attach", okrFeature, genericSubModule, ""},
                    {"prm_okr_delete_attach", okrFeature, genericSubModule, "+_for_creator _for_any"},
                    {"prm_okr_manage_kr_reminders", okrFeature, genericSubModule, "+_for_kr_owner _for_any"},
                    {"prm_okr_edit_obj_grades", okrFeature, genericSubModule, "+_for_creator _for_any"},
                    {"*prm_okr_create_company_obj", okrFeature, companyLevelSubModule, ""},
                    {"prm_okr_view_company_obj", okrFeature, companyLevelSubModule, "_for_obj_level _for_owner _for_creator +_for_any"},
                    {"prm_okr_edit_company_obj", okrFeature, companyLevelSubModule, "+_for_owner +_for_creator _for_any"},
                    {"prm_okr_delete_company_obj", okrFeature, companyLevelSubModule, "+_for_owner +_for_creator _for_any"},
                    {"prm_okr_punch_in_company_obj", okrFeature, companyLevelSubModule, "+_for_owner +_for_creator _for_any"},
                    {"prm_okr_reopen_company_obj", okrFeature, companyLevelSubModule, "+_for_owner +_for_creator _for_any"},
                    {"prm_okr_close_company_obj", okrFeature, companyLevelSubModule, "+_for_owner +_for_creator _for_any"},
                    {"prm_okr_add_company_obj_grades", okrFeature, companyLevelSubModule, "+_for_owner +_for_creator _for_any"},
                    {"prm_okr_create_company_kr", okrFeature, companyLevelSubModule, "+_for_obj_owner +_for_obj_creator _for_any"},
                    {"prm_okr_edit_company_kr", okrFeature, companyLevelSubModule, "+_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_delete_company_kr", okrFeature, companyLevelSubModule, "+_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_punch_in_company_kr", okrFeature, companyLevelSubModule, "+_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_add_delete_company_kr_action", okrFeature, companyLevelSubModule, "+_for_obj_owner +_for_obj_creator +_for_kr_owner +_for_kr_creator _for_any"},
                    {"prm_okr_create_team_obj", okrFeature, teamLevelSubModule, "+_for_team_lead +_for_team_member _for_indirect_team_lead _for_any"},
                    {"prm_okr_view_team_obj", okrFeature, teamLevelSubModule, "_for_obj_level _for_team_lead _for_team_member _for_indirect_team_lead _for_owner _for_creator +_for_any"},
                    {"prm_okr_edit_team_obj", okrFeature, teamLevelSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead +_for_owner +_for_creator _for_any"},
                    {"prm_okr_delete_team_obj", okrFeature, teamLevelSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead +_for_owner +_for_creator _for_any"},
                    {"prm_okr_punch_in_team_obj", okrFeature, teamLevelSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead +_for_owner +_for_creator _for_any"},
                    {"prm_okr_reopen_team_obj", okrFeature, teamLevelSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead +_for_owner +_for_creator _for_any"},
                    {"prm_okr_close_team_obj", okrFeature, teamLevelSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead +_for_owner +_for_creator _for_any"},
                    {"prm_okr_add_team_obj_grades", okrFeature, teamLevelSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead +_for_owner +_for_creator _for_any"},
                    {"prm_okr_create_team_kr", okrFeature, teamLevelSubModule, "+_for_obj_team_lead _for_obj_team_member _for_obj_indirect_team_lead +_for_obj_owner +_for_obj_creator _for_any"},
                    {"prm_okr_edit_team_kr", okrFeature, teamLevelSubModule, "+_for_obj_team_lead _for_obj_team_member _for_obj_indirect_team_lead +_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_delete_team_kr", okrFeature, teamLevelSubModule, "+_for_obj_team_lead _for_obj_team_member _for_obj_indirect_team_lead +_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_punch_in_team_kr", okrFeature, teamLevelSubModule, "+_for_obj_team_lead _for_obj_team_member _for_obj_indirect_team_lead +_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_add_delete_team_kr_action", okrFeature, teamLevelSubModule, "+_for_obj_team_lead _for_obj_team_member _for_obj_indirect_team_lead +_for_obj_owner +_for_obj_creator +_for_kr_owner +_for_kr_creator _for_any"},
                    {"prm_okr_create_indi_obj", okrFeature, individualLevelSubModule, "+_for_self +_for_dir_mngr _for_indir_mngr _for_any"},
                    {"prm_okr_view_indi_obj", okrFeature, individualLevelSubModule, "_for_obj_level _for_dir_mngr _for_indir_mngr _for_owner _for_creator +_for_any"},
                    {"prm_okr_edit_indi_obj", okrFeature, individualLevelSubModule, "+_for_dir_mngr _for_indir_mngr +_for_owner +_for_creator _for_any"},
                    {"prm_okr_delete_indi_obj", okrFeature, individualLevelSubModule, "+_for_dir_mngr _for_indir_mngr +_for_owner +_for_creator _for_any"},
                    {"prm_okr_punch_in_indi_obj", okrFeature, individualLevelSubModule, "+_for_dir_mngr _for_indir_mngr +_for_owner +_for_creator _for_any"},
                    {"prm_okr_reopen_indi_obj", okrFeature, individualLevelSubModule, "+_grades_for_dir_mngr _grades_for_indir_mngr +_grades_for_owner +_grades_for_creator _grades_for_any"},
                    {"prm_okr_close_indi_obj", okrFeature, individualLevelSubModule, "+_for_dir_mngr _for_indir_mngr +_for_owner +_for_creator _for_any"},
                    {"prm_okr_add_indi_obj_grades", okrFeature, individualLevelSubModule, "+_for_dir_mngr _for_indir_mngr +_for_owner +_for_creator _for_any"},
                    {"prm_okr_create_indi_kr", okrFeature, individualLevelSubModule, "+_for_obj_own_dir_mngr _for_obj_own_indir_mngr +_for_obj_owner +_for_obj_creator _for_any"},
                    {"prm_okr_edit_indi_kr", okrFeature, individualLevelSubModule, "+_for_obj_own_dir_mngr _for_obj_own_indir_mngr +_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_delete_indi_kr", okrFeature, individualLevelSubModule, "+_for_obj_own_dir_mngr _for_obj_own_indir_mngr +_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_punch_in_indi_kr", okrFeature, individualLevelSubModule, "+_for_obj_own_dir_mngr _for_obj_own_indir_mngr +_for_obj_owner +_for_obj_creator +_for_owner +_for_creator _for_any"},
                    {"prm_okr_add_delete_indi_kr_action", okrFeature, individualLevelSubModule, "+_for_obj_own_dir_mngr _for_obj_own_indir_mngr +_for_obj_owner +_for_obj_creator +_for_kr_owner +_for_kr_creator _for_any"},
                    {"+prm_feed_show_menu", feedbackFeature, feedbackSubModule, ""},
                    {"prm_feed_manage", feedbackFeature, feedbackSubModule, ""},
                    {"prm_feed_give_create", feedbackFeature, feedbackSubModule, "_for_team_member _for_direct_reports _for_indirect_reports _for_dir_mngr _for_indirect_managers +_for_any"},
                    {"prm_feed_give_view", feedbackFeature, feedbackSubModule, "+_for_creator +_for_shared _for_any"},
                    {"prm_feed_give_edit", feedbackFeature, feedbackSubModule, "+_for_creator _for_shared _for_any"},
                    {"prm_feed_give_delete", feedbackFeature, feedbackSubModule, "+_for_creator _for_shared _for_any"},
                    {"prm_feed_give_edit_sharing", feedbackFeature, feedbackSubModule, "+_for_creator _for_receiver prm_feed_give_edit_shar_for_shared _for_any"},
                    {"prm_feed_req_create", feedbackFeature, feedbackRequestSubModule, "+_for_creator _for_team_member +_for_direct_reports _for_indirect_reports _for_any"},
                    {"prm_feed_req_view", feedbackFeature, feedbackRequestSubModule, "+_for_creator +_for_req_receiver _for_any"},
                    {"prm_feed_req_delete", feedbackFeature, feedbackRequestSubModule, "+_for_creator _for_any"},
                    {"prm_frm_create_temp", formFeature, templatesSubModule, ""},
                    {"prm_frm_view_temp", formFeature, templatesSubModule, "_for_creator _for_default _for_any"},
                    {"prm_frm_edit_temp", formFeature, templatesSubModule, "_for_creator _for_any"},
                    {"prm_frm_delete_temp", formFeature, templatesSubModule, "_for_creator _for_any"},
                    {"prm_frm_create_dist", formFeature, distributionsSubModule, ""},
                    {"prm_frm_view_dist", formFeature, distributionsSubModule, "_for_creator _for_any"},
                    {"prm_frm_view_dist_respo", formFeature, distributionsSubModule, "_for_creator _for_any"},
                    {"prm_frm_delete_dist", formFeature, distributionsSubModule, "_for_creator _for_any"},
                    {"prm_comp_dir_add_users", companyDirectoryFeature, userManagementSubModule, ""},
                    {"prm_comp_dir_edit_users", companyDirectoryFeature, userManagementSubModule, "+_for_self _dir_mngr _for_indir_mngr _for_any"},
                    {"+prm_comp_dir_view_users", companyDirectoryFeature, userManagementSubModule, ""},
                    {"prm_comp_dir_manage_designation", companyDirectoryFeature, userManagementSubModule, ""},
                    {"prm_comp_dir_manage_roles_perms", companyDirectoryFeature, userManagementSubModule, ""},
                    {"prm_comp_dir_manage_hrms_synch", companyDirectoryFeature, userManagementSubModule, ""},
                    {"prm_comp_dir_create_team", companyDirectoryFeature, teamManagementSubModule, ""},
                    {"prm_comp_dir_edit_team", companyDirectoryFeature, teamManagementSubModule, "+_for_team_lead _for_team_member _for_indirect_team_lead _for_any"},
                    {"prm_comp_dir_delete_team", companyDirectoryFeature, teamManagementSubModule, "_for_team_lead _for_team_member _for_indirect_team_lead _for_any"},
                    {"+prm_comp_dir_view_team", companyDirectoryFeature, teamManagementSubModule, ""},
                    {"prm_view_reports", reportsFeature, genericSubModule, ""},
                    {"prm_manage_settings", reportsFeature, genericSubModule, ""}};
                // Roles are read after the five creates above, so every stored role gets a
                // permission row for each module or option, including roles that existed before. A
                // role that is neither an admin role nor a user role gets rows with granted false,
                // which is how NO_ACCESS ends up with nothing.
                List<Role> roles = roleService.findAllRoles();
                // Modules are numbered 1, 2, 3 and on in table order through the pre-increment,
                // and that number becomes their sequence.
                int moduleSequence = 0;
                for (String[] moduleData : permissionModules) {
                    // The + and * markers only drive the grants below. Stripping them gives the
                    // real id, which is also the module's name key, while the raw moduleData[0]
                    // keeps the markers for the later check.
                    String moduleId = StringUtils.stripStart(moduleData[0], "+*");
                    PermissionModules module = permissionModulesService.create(
                            new PermissionModules(moduleId, moduleData[1], moduleData[2], moduleId, ++moduleSequence));

                    List<PermissionOption> options = new ArrayList<PermissionOption>();
                    Set<String> userOptions = new HashSet<String>();
                    int optionSequence = 0;
                    // StringUtils.split breaks the options string on whitespace and returns an
                    // empty array for an empty string. A module such as prm_okr_manage_settings
                    // therefore has no options and gets one module-level permission per role.
                    for (String optionData : StringUtils.split(moduleData[3])) {
                        String optionId = StringUtils.stripStart(optionData, "+");
                        // A suffix is appended to the module id, and a whole id is kept as
                        // written. For prm_okr_edit_comment with "+_for_creator _for_any" the
                        // options are prm_okr_edit_comment_for_creator and
                        // prm_okr_edit_comment_for_any. In prm_feed_give_edit_sharing the entry
                        // prm_feed_give_edit_shar_for_shared stays as written.
                        if (!optionId.startsWith("prm_")) {
                            optionId = moduleId + optionId;
                        }
                        PermissionOption option = new PermissionOption(optionId, module, optionId);
                        // Options are numbered from 1 within each module, since the counter is
                        // reset for every module.
                        option.setSequense(++optionSequence);
                        options.add(permissionOptionService.create(option));
                        // The + test uses the raw token, but the set records the full option id,
                        // which is what the grant check below compares with each option's id.
                        if (optionData.startsWith("+")) {
                            userOptions.add(optionId);
                        }
                    }

                    // Every role gets one row per option, or one row for the module when it has no
                    // options. With the five built-in roles and a three-option module, that is
                    // fifteen rows.
                    for (Role role : roles) {
                        boolean adminRole = Role.ROLE_HR.equals(role.getName()) || "SUPER_ADMIN".equals(role.getName());
                        boolean userRole = "USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName());
                        if (options.isEmpty()) {
                            // The two admin roles are always granted. USER and COMPANY_OKR are
                            // granted a + module, and COMPANY_OKR is also granted the * module,
                            // prm_okr_create_company_obj, which USER does not get.
                            boolean granted = adminRole || (userRole && moduleData[0].startsWith("+"))
                                    || ("COMPANY_OKR".equals(role.getName()) && moduleData[0].startsWith("*"));
                            Permissions permission = new Permissions(0, role, granted, module, null);
                            permission.setCreator(loggedInUser);
                            permission.setModifiedBy(loggedInUser);
                            permissionsService.create(permission);
                        } else {
                            for (PermissionOption option : options) {
                                // For example, prm_okr_view_company_obj_for_any is granted to USER
                                // and COMPANY_OKR as well as the admin roles. Its _for_owner
                                // option is granted only to the two admin roles.
                                boolean granted = adminRole || (userRole && userOptions.contains(option.getId()));
                                Permissions permission = new Permissions(0, role, granted, module, option);
                                permission.setCreator(loggedInUser);
                                permission.setModifiedBy(loggedInUser);
                                permissionsService.create(permission);
                            }
                        }
                    }
                }

                // These user updates run after all roles exist, because setUserRoleId receives
                // each Role read back from the table. The user cache is cleared afterwards so
                // later reads see the changed users.
                log.info("InitialSetUpjob: giving users without a role the USER role");
                userService.setDefaultUserRole();
                log.info("InitialSetUpjob: linking the roles of users to the roles");
                for (Role role : roleService.findAllRoles()) {
                    userService.setUserRoleId(role);
                }
                log.info("InitialSetUpjob: giving the admins access");
                userService.setUpraiseAccessForHRAdmins();
                userService.clearCache();
                settingsService.put("MODEL_VERSION", "10");
                modelVersion = 10;
            }

            // feedback: users of feedback, sharings and requests, insight filters, system comments
            if (modelVersion < 20) {
                // Usernames stored as text on feedback, sharings and requests are resolved to user
                // rows. Each of the five steps writes its own table and only reads users, so their
                // order within the block does not matter.
                log.info("InitialSetUpjob: upgrading feedback creators and receivers");
                upgradeFeedback();
                log.info("InitialSetUpjob: upgrading feedback sharings");
                upgradeFeedbackUser();
                log.info("InitialSetUpjob: upgrading feedback requests");
                upgradeFeedbackRequest();
                log.info("InitialSetUpjob: upgrading insight filters");
                upgradeInsightFilter();
                log.info("InitialSetUpjob: upgrading feedback comments");
                upgradeFeedbackComment();
                settingsService.put("MODEL_VERSION", "20");
                modelVersion = 20;
            }

            // labels: feedback and form labels get their own links, the others become objective labels
            if (modelVersion < 30) {
                // Label links are copied into the feedback and form link tables before label types
                // change. upgradeLabelType then turns every label of type 1 into type 2.
                log.info("InitialSetUpjob: upgrading feedback labels");
                upgradeFeedbackLabel();
                log.info("InitialSetUpjob: upgrading form labels");
                upgradeFormLabel();
                log.info("InitialSetUpjob: upgrading label types");
                upgradeLabelType(1, 2);
                settingsService.put("MODEL_VERSION", "30");
                modelVersion = 30;
            }

            // teams and project restrictions
            if (modelVersion < 40) {
                // Non-blank Jira group lists of teams are rewritten first. Each of the three
                // project restriction settings is then converted from its old text form into a
                // JSON array of projects.
                log.info("InitialSetUpjob: encoding the Jira groups of teams");
                encryptTeamGroups();
                log.info("InitialSetUpjob: upgrading project restrictions");
                upgradeProjectRestriction("cf_enabled_exceptions");
                upgradeProjectRestriction("issue_panel_enabled_exceptions");
                upgradeProjectRestriction("okr_enabled_exceptions");
                settingsService.put("MODEL_VERSION", "40");
                modelVersion = 40;
            }

            // review form workflows
            if (modelVersion < 50) {
                // The old name, creator and modifier are saved before the renames, so the previous
                // values stay available after this block. The renames map each old display name,
                // including a German-language one, to a fixed internal name, so the exists check
                // below finds them and no duplicate workflow is created.
                log.info("InitialSetUpjob: keeping the old workflow data");
                saveOldWorkflowData();
                log.info("InitialSetUpjob: upgrading workflow names");
                upgradeWorkflowNames("Assign to UpRaise Admin", "assign_to_upraise_admin");
                upgradeWorkflowNames("Zu UpRaise Admin zuweisen", "assign_to_upraise_admin");
                upgradeWorkflowNames("Assign to Reviewer's Manager", "assign_to_reviewer_manager");
                upgradeWorkflowNames("Assign_to_UpRaise_Admin_360_Review", "assign_to_upraise_admin_360_review");
                log.info("InitialSetUpjob: upgrading workflow creators and modifiers");
                upgradeWorkflowCreatedModifiedBy();
                log.info("InitialSetUpjob: creating the default workflows");
                String[][] defaultWorkflows = new String[][] {
                    {"assign_to_upraise_admin", "/workflow/assign_to_upraise_admin.xml", "Assign to admin"},
                    {"assign_to_reviewer_manager", "/workflow/assign_to_reviewer.xml", "Assign to reviewer's manager"},
                    {"assign_to_upraise_admin_360_review", "/workflow/assign_to_admin_three_sixty.xml", "360 review, assign to admin"}};
                for (String[] workflowData : defaultWorkflows) {
                    // The lookup uses the new internal name, so a workflow renamed just above
                    // counts as existing. Only missing workflows are created from their XML
                    // resource, with the run's user as creator and modifier.
                    if (!workflowService.exists(null, workflowData[0])) {
                        Workflow workflow = new Workflow(null, workflowData[0], getXmlFileContent(workflowData[1]), loggedInUser, null, loggedInUser, null);
                        workflow.setDisplayName(workflowData[2]);
                        workflowService.createWorkflow(null, workflow);
                    }
                }
                // upgradeWorkflows runs last, so the descriptors of both renamed and newly created
                // workflows are replaced with the resource content.
                log.info("InitialSetUpjob: upgrading workflow descriptors");
                upgradeWorkflows();
                settingsService.put("MODEL_VERSION", "50");
                modelVersion = 50;
            }

            // review form templates, forms, fields and distributions
            if (modelVersion < 60) {
                // The templates must exist before upgradeFormTemplate, which copies their old
                // values and sets a template type from each internal name. It also renames
                // raw_360_review to upraise_360_review, which is why the 360 template is created
                // here under its raw name.
                log.info("InitialSetUpjob: creating the form templates and updating existing forms");
                createFormTemplatesAndUpdateExistingForm(loggedInUser);
                Workflow threeSixtyWorkflow = workflowService.findByName(null, "assign_to_upraise_admin_360_review");
                FormTemplate threeSixtyTemplate = new FormTemplate(null, "raw_360_review", null, "raw", FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
                // The workflowIds list holds the id of the 360 workflow made in the version-50
                // block. It is empty, giving [], when findByName returns null.
                threeSixtyTemplate.setSettings("{\"nameKey\":\"upraise.form.template.360.review.name\",\"shortDescKey\":\"upraise.form.template.360.review.short.desc\",\"longDescKey\":\"upraise.form.template.360.review.long.desc\",\"workflowIds\": [" + (threeSixtyWorkflow != null ? threeSixtyWorkflow.getId().toString() : "") + "], \"sections\":[" + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
                formService.createFormTemplate(threeSixtyTemplate);
                log.info("InitialSetUpjob: upgrading form templates");
                upgradeFormTemplate();
                log.info("InitialSetUpjob: upgrading forms");
                upgradeForm();
                log.info("InitialSetUpjob: upgrading form fields");
                upgradeField();
                log.info("InitialSetUpjob: upgrading distributions");
                upgradeDistribution();
                log.info("InitialSetUpjob: upgrading distribution reminders");
                upgradeDistributionReminder();
                log.info("InitialSetUpjob: upgrading distribution users");
                upgradeDistributionUser();
                log.info("InitialSetUpjob: upgrading review form statuses");
                // This status migration runs only after the form, distribution and
                // distribution-user rows have had their statuses copied into old-value columns
                // above.
                formService.reviewFormsUpgradeMigration();
                settingsService.put("MODEL_VERSION", "60");
                modelVersion = 60;
            }

            // objective grades and watchers
            if (modelVersion < 70) {
                // Grades are averaged per objective and creator into an objective-level grade, and
                // default objective watchers are then added.
                log.info("InitialSetUpjob: setting average objective grades");
                setAverageObjectiveGrade();
                log.info("InitialSetUpjob: adding the default objective watchers");
                watcherService.addDefaultObjectiveWatchers(loggedInUser);
                settingsService.put("MODEL_VERSION", "70");
                modelVersion = 70;
            }

            // user status and the NO_ACCESS role, user history
            if (modelVersion < 80) {
                // This block needs the NO_ACCESS role created in the version-10 block, which
                // always runs before it. Users who could not access are moved onto that role, and
                // user history is then rebuilt into revisions.
                log.info("InitialSetUpjob: upgrading user access to roles and statuses");
                upgradeCanAccessToNoAccessRole();
                log.info("InitialSetUpjob: upgrading user history");
                upgradeUserHistory();
                userService.clearCache();
                settingsService.put("MODEL_VERSION", "80");
                modelVersion = 80;
            }

            // confidence statuses of objectives, grading settings of cycles
            if (modelVersion < 83) {
                // Display names are filled only when blank, so names already set survive. They
                // must be in place before upgradeConfidenceStatus, which reads them as the display
                // names of new statuses.
                if (StringUtils.isBlank(settingsService.get("OBJ_PROGRESS_ON_TRACK_NAME"))) {
                    settingsService.put("OBJ_PROGRESS_ON_TRACK_NAME", i18n.getText("upraise.objective.confidence.display.status.on_track"));
                }
                if (StringUtils.isBlank(settingsService.get("OBJ_PROGRESS_LAGGING_NAME"))) {
                    settingsService.put("OBJ_PROGRESS_LAGGING_NAME", i18n.getText("upraise.objective.confidence.display.status.lagging"));
                }
                if (StringUtils.isBlank(settingsService.get("OBJ_PROGRESS_AT_RISK_NAME"))) {
                    settingsService.put("OBJ_PROGRESS_AT_RISK_NAME", i18n.getText("upraise.objective.confidence.display.status.at_risk"));
                }
                log.info("InitialSetUpjob: creating the confidence statuses and upgrading objectives to them");
                // Order matters here. Statuses must exist before objectives point at them, and
                // recalculateConfStatus looks statuses up by key and compares them with the ones
                // that setObjConfStatus assigned.
                upgradeConfidenceStatus();
                log.info("InitialSetUpjob: upgrading cycle grading settings");
                updateCycleGradeSettings();
                log.info("InitialSetUpjob: recalculating confidence statuses");
                recalculateConfStatus();
                settingsService.put("MODEL_VERSION", "83");
                modelVersion = 83;
            }

            // response, section and group scores of review forms
            if (modelVersion < Constants.UPRAISE_LATEST_MODEL_VERSION) {
                log.info("InitialSetUpjob: upgrading response scores");
                formService.updateResponseScoreMigration();
                responseService.updateResponseScoreMigration();
                log.info("InitialSetUpjob: upgrading section and group scores");
                formService.sectionAndResponseScoreMigration();
                settingsService.put("MODEL_VERSION", String.valueOf(Constants.UPRAISE_LATEST_MODEL_VERSION));
                modelVersion = Constants.UPRAISE_LATEST_MODEL_VERSION;
            }
            log.info("InitialSetUpjob: MODEL_VERSION : " + modelVersion);
        } catch (Exception e) {
            log.error("InitialSetUpjob: initial setup failed", e);
        }
        log.info("out InitialSetUpjob:initializeUpraise method");
    }

    /**
     * Rewrites the STATUS of every distribution holding oldStatus to newStatus. All matches are
     * loaded at once rather than in pages.
     */
    private void upgradeDistributionStatus(int oldStatus, int newStatus)
    {
        DistributionMapping[] oldDistribution = ao.find(DistributionMapping.class, Query.select()
                .where("STATUS = ?", oldStatus));
        
        for (DistributionMapping mapping : oldDistribution)
        {
            mapping.setStatus(newStatus);
            mapping.save();
        }
    }
    
    /**
     * Links each feedback row to the user rows named by its creator and receiver text. Pages hold
     * 100 rows, newest first: with 250 rows, pages is ceil(250 / 100) = 3 and the offsets go 0,
     * 100 and 200. The query has no filter on the columns written, so offset paging visits every
     * row once.
     */
    private void upgradeFeedback()
    {
        int total = ao.count(FeedbackMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                FeedbackMapping[] mappings = ao.find(FeedbackMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                // The offset grows by the rows actually returned, so a short last page ends the
                // walk at the right place.
                startAt += mappings.length;

                for (FeedbackMapping mapping : mappings)
                {
                    UserMapping u = getUserFromDB(mapping.getCreator());
                    
                    // An unknown username leaves that link unset, and the row is still saved.
                    if (u != null)
                    {
                        mapping.setFeedbackCreator(u);
                    }
                    
                    UserMapping receiver = getUserFromDB(mapping.getReceiver());
                    
                    if (receiver != null)
                    {
                        mapping.setFeedbackReceiver(receiver);
                    }
                    
                    mapping.save();
                }
            }
        }
    }

    /*
     * function to get user mapping from database
     */
    private UserMapping getUserFromDB(String userName)
    {
        UserMapping u = null;
        // The column name is quoted for the running database and both sides are lowercased, so
        // "JSmith" finds a row stored as "jsmith". When several rows match, the first one returned
        // is used. No match gives null, which each caller checks.
        String userNameColumn = DaoHelper.quote("USERNAME", ao);

        UserMapping[] creatorMappings = ao.find(UserMapping.class,
                Query.select().where("LOWER(" + userNameColumn + ") = LOWER(?)", userName));

        if (creatorMappings.length > 0)
        {
            u = creatorMappings[0];
        }
        
        return u;
    }
    
    /**
     * Uses the same paging as upgradeFeedback over feedback sharings, linking each one to the user
     * named in its username column when that user exists.
     */
    private void upgradeFeedbackUser()
    {
        int total = ao.count(FeedbackSharingMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                FeedbackSharingMapping[] mappings = ao.find(FeedbackSharingMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (FeedbackSharingMapping mapping : mappings)
                {
                    UserMapping u = getUserFromDB(mapping.getUsername());
                    
                    if (u != null)
                    {
                        mapping.setUser(u);
                    }
                    
                    mapping.save();
                }
            }
        }
        
    }
    
    /**
     * Rewrites the creators of stored filters of type INSIGHT_VIEW from usernames to user ids.
     * Jackson reads the filter JSON into FeedbackSearchFilter, the creators are changed, and the
     * whole object is written back.
     */
    private void upgradeInsightFilter()
    {
        int total = ao.count(StoredFilterMapping.class, Query.select().where("TYPE = ?", "INSIGHT_VIEW"));

        int startAt = 0;
        int pageSize = 100;
        ObjectMapper mapper = new ObjectMapper();

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                StoredFilterMapping[] mappings = ao.find(StoredFilterMapping.class,
                        Query.select().where("TYPE = ?", "INSIGHT_VIEW").order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (StoredFilterMapping mapping : mappings)
                {
                    String jsonInString = mapping.getFilterJson();

                    // A filter whose JSON cannot be read or written is left unchanged. Its trace
                    // is printed and the next row follows.
                    try
                    {
                        FeedbackSearchFilter searchFilter = mapper.readValue(jsonInString,
                                FeedbackSearchFilter.class);
                        
                        // A set drops duplicates, so two names that resolve to one user leave one
                        // id. The joined order is whatever the HashSet yields.
                        Set<String> creatorsIdSet = new HashSet<String>();

                        
                        String[] creatorsList = searchFilter.getCreators();
                        
                        // Filters with no creators are left untouched and not saved.
                        if (creatorsList != null && creatorsList.length > 0)
                        {
                            for ( String user : searchFilter.getCreators())
                            {
                                if (StringUtils.isBlank(user)) continue;
                                
                                UserMapping u = getUserFromDB(user);
                                
                                // A name without a user row is kept as it was, so the saved list
                                // may mix ids and names. For example, creators u1 and u2, where
                                // only u1 has row 12, become "12,u2" or "u2,12".
                                creatorsIdSet.add(u != null ? String.valueOf(u.getID()) : user);
                            }
                            
                            String creatorsStr = StringUtils.join(creatorsIdSet, ",");
    
                            searchFilter.setCreators(creatorsStr);
                            
                            jsonInString = mapper.writeValueAsString(searchFilter);
    
                            mapping.setFilterJson(jsonInString);
                            
                            mapping.save();
                        }
                    }
                    catch (JsonParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JsonMappingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Links each feedback request to the user rows for its feedbackFor and reviewer text. It uses
     * the same paging and the same null rules as upgradeFeedback.
     */
    private void upgradeFeedbackRequest()
    {
        // update all the feedback request with new changes
        // update feedbackFor, reviewer user
        int total = ao.count(FeedbackRequestMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                FeedbackRequestMapping[] mappings = ao.find(FeedbackRequestMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (FeedbackRequestMapping mapping : mappings)
                {

                    UserMapping u = getUserFromDB(mapping.getFeedbackFor());
                    
                    UserMapping receiver = getUserFromDB(mapping.getReviewer());

                    
                    if (u != null)
                    {
                        mapping.setFeedbackForUser(u);
                    }
                    
                    if (receiver != null)
                    {
                        mapping.setReviewerUser(receiver);
                    }
                    
                    mapping.save();
                }
            }
        }
    }
    
    /**
     * Copies each label link that points at a feedback into FeedbackLabelMapping. The source rows
     * are read but not changed, so the FEEDBACK_ID filter keeps matching and offset paging stays
     * valid. A second call would copy them again, and only the version number keeps it to one
     * call.
     */
    private void upgradeFeedbackLabel()
    {
        // get all the label_id where feedback_id is not null
        
        int total = ao.count(ObjectiveLabelMapping.class, Query.select().where("FEEDBACK_ID IS NOT NULL"));
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                ObjectiveLabelMapping[] mappings = ao.find(ObjectiveLabelMapping.class,
                        Query.select().where("FEEDBACK_ID IS NOT NULL").order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (ObjectiveLabelMapping mapping : mappings)
                {
                    ao.create(FeedbackLabelMapping.class, new DBParam("FEEDBACK_ID", mapping.getFeedback().getID()), new DBParam("LABEL_ID", mapping.getLabel().getID()));
                }
            }
        }
    }
    
    /**
     * Marks comments whose creator is the literal "System" as system events. The creator column is
     * not changed, so the filtered offset paging sees a stable set.
     */
    private void upgradeFeedbackComment()
    {
        // for every record where creator is "System"
        // set is_system_event = true
        int total = ao.count(FeedbackCommentMapping.class, Query.select().where("CREATOR = ?", "System"));
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                FeedbackCommentMapping[] mappings = ao.find(FeedbackCommentMapping.class,
                        Query.select().where("CREATOR = ?", "System").order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (FeedbackCommentMapping mapping : mappings)
                {
                    mapping.setIsSystemEvent(true);
                    mapping.save();
                }
            }
        }
        
    }
    
    /**
     * Rewrites the non-blank Jira group lists of teams through Team.getEncodeJiraGroupsArray;
     * blank ones are skipped and not saved. The value is rewritten in place, so only the version
     * block keeps this from running twice on the same data.
     */
    private void encryptTeamGroups()
    {
        int total = ao.count(TeamMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                TeamMapping[] mappings = ao.find(TeamMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (TeamMapping mapping : mappings)
                {
                    if (StringUtils.isNotBlank(mapping.getJiraGroups()))
                    {
                        mapping.setJiraGroups(Team.getEncodeJiraGroupsArray(mapping.getJiraGroups()));
                        mapping.save();
                    }
                }
            }
        }
    }

    /*
     * upgrade canAccess to Role "NO_ACCESS"
     */
    private void upgradeCanAccessToNoAccessRole()
    {
        int total = ao.count(UserMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;

        if (total > 0)
        {
            // Looked up once before paging. The version-10 block creates this role.
            Role dbRole = roleService.getRoleByName("NO_ACCESS");
            
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total)
                    .doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();

            for (int i = 0; i < pages; i++)
            {
                UserMapping[] mappings = ao.find(UserMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                startAt += mappings.length;

                for (UserMapping mapping : mappings)
                {
                    // Selects users who cannot access and are not deleted. Deleted users keep
                    // whatever role links they have.
                    if (!mapping.getCanAccess() && !mapping.getIsDeleted())
                    {
                        // just in case if something went wrong and someone have roles, so first of delete all existing assigned roles
                        ao.delete(mapping.getRoles());
                        ao.create(UserRoleMapping.class, new DBParam("ROLE_ID", dbRole.getId()), new DBParam("USER_ID", mapping.getID()));
                    }
                    
                    // set the status from the deleted and active flags
                    if (mapping.getIsDeleted())
                    {
                        // Deleted wins over active, so a row flagged both deleted and active gets
                        // User.DELETED.
                        mapping.setStatus(User.DELETED);
                    }
                    else if (mapping.getIsActive())
                    {
                        mapping.setStatus(User.ACTIVE);
                    }
                    else
                    {
                        mapping.setStatus(User.INACTIVE);
                    }
                    
                    mapping.save();
                }
            }
        }
    }
    
    /*
     * upgrade old user history with new fields and also for older records
     * after Role changes
     */
    private void upgradeUserHistory()
    {
        // The NO_ACCESS role is recorded as the role of history rows that have no role entries but
        // could not access.
        Role dbNoAccessRole = roleService.getRoleByName("NO_ACCESS");
        // Sorting by user and then id puts each user's rows together in creation order, which the
        // comparison with oldHistory below depends on.
        UserHistoryMapping[] mappings = ao.find(UserHistoryMapping.class,
                Query.select().order("USER_ID asc, ID asc"));
        
        UserHistoryMapping oldHistory = null;

        // make sure this loop should always be in ASC due to dependant logic
        for (UserHistoryMapping currentHistory : mappings)
        {
            boolean isCreate = false;
            
            // The first row of each user is treated as a create. oldHistory is cleared when the
            // user changes, so no comparison crosses users.
            if (oldHistory != null)
            {
                if (oldHistory.getUser().getID() != currentHistory.getUser().getID())
                {
                    isCreate = true;
                    oldHistory = null;
                }
            }
            else
            {
                isCreate = true;
            }
            
            // The revision's author is the user named in modifiedBy. When no such user exists,
            // nothing is written for this row, but it still becomes oldHistory for the next one.
            UserMapping createdBy = getUserFromDB(currentHistory.getModifiedBy());
            
            if (createdBy != null)
            {
                // get value for newly created history
                // if value was not null then only create an entry
                // for usr history and history revision
                String value = "";

                JsonArray ja = new JsonArray();
                JsonObject mainObj = new JsonObject();
                
                // A create records designation, manager, status and role as they are. Later rows
                // record only designation and manager, and only when they differ from the previous
                // row.
                if (isCreate)
                {
                    
                    // get designation field property history JsonObject
                    if (currentHistory.getDesignation() != null)
                    {
                        JsonObject jsonField = getDesignationFieldHistory(currentHistory, null);
                        
                        if (!jsonField.isJsonNull() && jsonField.has("field"))
                        {
                            ja.add(jsonField);
                        }
                    }

                    // get manager field property history JsonObject
                    if (currentHistory.getManager() != null)
                    {
                        JsonObject jsonField = getManagerFieldHistory(currentHistory, null);
                        
                        if (!jsonField.isJsonNull() && jsonField.has("field"))
                        {
                            ja.add(jsonField);
                        }
                    }
                    
                    // get Status field property history JsonObject
                    JsonObject jsonField = getStatusFieldHistory(currentHistory, null);
                    if (!jsonField.isJsonNull() && jsonField.has("field"))
                    {
                        ja.add(jsonField);
                    }
                    
                    // Role entries are looked up for this history row. Without any, a row that
                    // could not access is recorded with the NO_ACCESS role, and with neither, no
                    // role field is added.
                    UserRoleHistoryMapping[] userRoleHistoryMapping = ao.find(UserRoleHistoryMapping.class,
                            Query.select().where("USER_HISTORY_ID = ?", currentHistory.getID()));

                    if (userRoleHistoryMapping != null && userRoleHistoryMapping.length > 0)
                    {
                        // get Role related custom field history JsonObject
                        JsonObject roleJsonField = this.getRoleFieldHistory(currentHistory, null, dbNoAccessRole, userRoleHistoryMapping, null);
                        
                        // getRoleFieldHistory returns null when a role name is not in the roles
                        // table, and the role is then left out.
                        if (roleJsonField != null && !roleJsonField.isJsonNull() && roleJsonField.has("field"))
                        {
                            ja.add(roleJsonField);
                        }
                    }
                    else if (!currentHistory.getCanAccess())
                    {
                        // get Role related custom field history JsonObject

                        JsonObject roleJsonField = getNoAccessRoleFieldHistory(currentHistory, dbNoAccessRole);
                        
                        if (!roleJsonField.isJsonNull()
                                && roleJsonField.has("field"))
                        {
                            ja.add(roleJsonField);
                        }
                    }
                }
                else
                {
                    // A designation counts as changed when exactly one side is null or the two ids
                    // differ. For example, null then 4 is a change, and 4 then 4 is not.
                    boolean isDesignationChanged = false;
                    
                    // get designation field property history JsonObject
                    if (currentHistory.getDesignation() != null
                            && oldHistory.getDesignation() == null)
                    {
                        isDesignationChanged = true;
                    }
                    else if (currentHistory.getDesignation() == null
                            && oldHistory.getDesignation() != null)
                    {
                        isDesignationChanged = true;
                    }
                    else if (currentHistory.getDesignation() != null && oldHistory.getDesignation() != null)
                    {
                        isDesignationChanged = (currentHistory.getDesignation().getID() != oldHistory.getDesignation().getID());
                    }
                    
                    if (isDesignationChanged)
                    {
                        JsonObject jsonField = getDesignationFieldHistory(currentHistory, oldHistory);
                        
                        if (!jsonField.isJsonNull() && jsonField.has("field"))
                        {
                            ja.add(jsonField);
                        }
                    }
                    
                    // Managers use the same three-way test, comparing the ids of the manager user
                    // rows.
                    boolean isManagerChanged = false;

                    // check whether the manager has changed
                    if (currentHistory.getManager() != null
                            && oldHistory.getManager() == null)
                    {
                        isManagerChanged = true;
                    }
                    else if (currentHistory.getManager() == null
                            && oldHistory.getManager() != null)
                    {
                        isManagerChanged = true;
                    }
                    else if (currentHistory.getManager() != null && oldHistory.getManager() != null)
                    {
                        isManagerChanged = (currentHistory.getManager().getID() != oldHistory.getManager().getID());
                    }
                    
                    // get manager field property history JsonObject
                    if (isManagerChanged)
                    {
                        JsonObject jsonField = getManagerFieldHistory(currentHistory, oldHistory);
                        
                        if (!jsonField.isJsonNull() && jsonField.has("field"))
                        {
                            ja.add(jsonField);
                        }
                    }
                }
                
                // The revision takes the history row's modified time and the author's id, and the
                // user history row keeps the manager and designation ids. Its action is INSERTED
                // for a user's first row, DELETED when this row is deleted and the previous one
                // was not, and UPDATED otherwise.
                mainObj.add("value", ja);
                
                // When nothing changed, the array is empty and the value is null, so a row that
                // repeats the previous one adds no revision. The stored text has the shape
                // {"value":[{"field":...,"old":...,"new":...}]}.
                value = ja.size() > 0 ? mainObj.toString() : null;
                
                // only create an entry if history value was not null
                if (value != null)
                {
                    // create a history revision
                    HistoryRevisionMapping historyRevisionMapping = ao.create(HistoryRevisionMapping.class,
                            new DBParam("CREATED", currentHistory.getModified()),
                            new DBParam("CREATED_BY", (long) createdBy.getID())
                            );
                    
                    // Store user history for particular task
                    ao.create(UsrHistoryMapping.class,
                            new DBParam("HISTORY_REVISION_ID",historyRevisionMapping.getID()),
                            new DBParam("USER_ID", currentHistory.getUser().getID()),
                            new DBParam("MANAGER_ID", currentHistory.getManager() != null ? 
                                    currentHistory.getManager().getID() : null),
                            new DBParam("DESIGNATION_ID", currentHistory.getDesignation() != null ? 
                                    currentHistory.getDesignation().getID() : null),
                            new DBParam("VALUE", value),
                            new DBParam("ACTION", isCreate ? HistoryAction.INSERTED.toString() : 
                                (currentHistory.getIsDeleted() && !oldHistory.getIsDeleted()) ?
                                        HistoryAction.DELETED.toString() : HistoryAction.UPDATED.toString())
                            );
                }
            }

            // set current history as oldHistory
            // for further comparisions
            oldHistory = currentHistory;
        }
    }
    
    /*
     * method name : getDesignationFieldHistory
     * 
     * Returns an JsonObject to JsonArray while preparing
     * user history value.
     * 
     * If oldHistory is null i.e the user history was created on first 
     * time, in this case value will not have anything for old 
     */
    private JsonObject getDesignationFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory)
    {
        JsonObject jsonField = new JsonObject();
        
        //prepare Json string for value : start
        jsonField.add("field", new JsonPrimitive("designation"));
        
        // The old side is written only when a previous row is given, so a create has no old key at
        // all. A missing designation on either side becomes JSON null.
        if (oldHistory != null) 
        {
            JsonObject designationOldJsonField = new JsonObject();
            if (oldHistory.getDesignation() != null)
            {
                // The name is read from the designation row by id, so the entry shows the name
                // stored now. When get returns null, that side becomes JSON null.
                DesignationMapping desiMapping = ao.get(DesignationMapping.class, oldHistory.getDesignation().getID());
                
                if (desiMapping != null)
                {
                    designationOldJsonField.add("id", new JsonPrimitive(oldHistory.getDesignation().getID()));
                    designationOldJsonField.add("name", new JsonPrimitive(desiMapping.getName()));
                }
                else
                {
                    designationOldJsonField = null;
                }
                
            }
            else
            {
                designationOldJsonField = null;
            }
            
            jsonField.add("old", designationOldJsonField != null ? 
                    designationOldJsonField instanceof JsonElement ? designationOldJsonField : 
                        new JsonPrimitive(designationOldJsonField.toString()) : JsonNull.INSTANCE);
        }

        JsonObject designationNewJsonField = new JsonObject();
        
        if (currentHistory.getDesignation() != null)
        {
            DesignationMapping desiMapping = ao.get(DesignationMapping.class, currentHistory.getDesignation().getID());
            
            if (desiMapping != null)
            {
                designationNewJsonField.add("id", new JsonPrimitive(currentHistory.getDesignation().getID()));
                designationNewJsonField.add("name", new JsonPrimitive(desiMapping.getName()));
            }
            else
            {
                designationNewJsonField = null;
            }
        }
        else
        {
            designationNewJsonField = null;
        }
        
        jsonField.add("new", designationNewJsonField != null ? 
                designationNewJsonField instanceof JsonElement ? designationNewJsonField : 
                    new JsonPrimitive(designationNewJsonField.toString()) : JsonNull.INSTANCE);
        //prepare Json string for value : end
        
        return jsonField;
    }

    /**
     * Builds the manager entry the same way as the designation entry: {"field":"manager"} with old
     * and new objects holding the id and the full name read from the user row. A missing manager
     * gives JSON null, and there is no old key when oldHistory is null.
     */
    private JsonObject getManagerFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("manager"));

        if (oldHistory != null) {
            JsonObject managerJsonField = new JsonObject();
            if (oldHistory.getManager() != null) {

                UserMapping mapping = ao.get(UserMapping.class, oldHistory.getManager().getID());

                if (mapping != null) {
                    managerJsonField.add("id", new JsonPrimitive(oldHistory.getManager().getID()));
                    managerJsonField.add("name", new JsonPrimitive(mapping.getFullName()));
                } else {
                    managerJsonField = null;
                }

            } else {
                managerJsonField = null;
            }

            jsonField.add("old", (managerJsonField != null ? (managerJsonField instanceof JsonElement ? managerJsonField : new JsonPrimitive(managerJsonField.toString())) : JsonNull.INSTANCE));
        }

        JsonObject managerJsonField = new JsonObject();
        if (currentHistory.getManager() != null) {

            UserMapping mapping = ao.get(UserMapping.class, currentHistory.getManager().getID());

            if (mapping != null) {
                managerJsonField.add("id", new JsonPrimitive(currentHistory.getManager().getID()));
                managerJsonField.add("name", new JsonPrimitive(mapping.getFullName()));
            } else {
                managerJsonField = null;
            }
        } else {
            managerJsonField = null;
        }

        jsonField.add("new", (managerJsonField != null ? managerJsonField instanceof JsonElement ? managerJsonField : new JsonPrimitive(managerJsonField.toString()) : JsonNull.INSTANCE));

        return jsonField;
    }

    /**
     * Gives each side a localized label, checking deleted first, then active, otherwise inactive,
     * so a row that is both deleted and active reads as deleted. With a null oldHistory only the
     * new side is written.
     */
    private JsonObject getStatusFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("status"));

        if (oldHistory != null) {
            jsonField.add("old", new JsonPrimitive(oldHistory.getIsDeleted() ? i18n.getText("upraise.deleted.text.large") // Deleted
                    : oldHistory.getIsActive() ? i18n.getText("upraise.active.text") // Active
                            : i18n.getText("upraise.inactive.text"))); // InActive
        }

        jsonField.add("new", new JsonPrimitive(currentHistory.getIsDeleted() ? i18n.getText("upraise.deleted.text.large") // Deleted
                : currentHistory.getIsActive() ? i18n.getText("upraise.active.text") // Active
                        : i18n.getText("upraise.inactive.text"))); // InActive

        return jsonField;
    }

    /**
     * Builds the role entry with the id, name and localized label for each side. A side uses the
     * first role entry given for it, or the NO_ACCESS role when there are none and that history
     * row could not access; with neither, the side is omitted. A role name missing from the roles
     * table makes the whole method return null.
     */
    private JsonObject getRoleFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory, Role dbNoAccessRole,
                                           UserRoleHistoryMapping[] currentUserRoleHistoryMapping, UserRoleHistoryMapping[] oldUserRoleHistoryMapping) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("role"));

        if (oldHistory != null) {
            if (oldUserRoleHistoryMapping != null && oldUserRoleHistoryMapping.length > 0) {
                JsonObject roleJsonField = new JsonObject();
                // only the first role entry is taken into account
                UserRoleHistoryMapping userRoleHistory = oldUserRoleHistoryMapping[0];
                String roleName = getRolename(userRoleHistory.getName());
                Role dbRole = roleService.getRoleByName(userRoleHistory.getName());
                if (dbRole == null) {
                    return null;
                }
                roleJsonField.add("id", new JsonPrimitive(dbRole.getId()));
                roleJsonField.add("name", new JsonPrimitive(userRoleHistory.getName()));
                roleJsonField.add("label", new JsonPrimitive(roleName));
                jsonField.add("old", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
            } else if (!oldHistory.getCanAccess()) {
                JsonObject roleJsonField = new JsonObject();
                String roleName = i18n.getText("upraise.no.access.role.text");
                roleJsonField.add("id", new JsonPrimitive(dbNoAccessRole.getId()));
                roleJsonField.add("name", new JsonPrimitive(dbNoAccessRole.getName()));
                roleJsonField.add("label", new JsonPrimitive(roleName));
                jsonField.add("old", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
            }
        }

        if (currentUserRoleHistoryMapping != null && currentUserRoleHistoryMapping.length > 0) {
            JsonObject roleJsonField = new JsonObject();
            // only the first role entry is taken into account
            UserRoleHistoryMapping userRoleHistory = currentUserRoleHistoryMapping[0];
            String roleName = getRolename(userRoleHistory.getName());
            Role dbRole = roleService.getRoleByName(userRoleHistory.getName());
            if (dbRole == null) {
                return null;
            }
            roleJsonField.add("id", new JsonPrimitive(dbRole.getId()));
            roleJsonField.add("name", new JsonPrimitive(userRoleHistory.getName()));
            roleJsonField.add("label", new JsonPrimitive(roleName));
            jsonField.add("new", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
        } else if (!currentHistory.getCanAccess()) {
            JsonObject roleJsonField = new JsonObject();
            String roleName = i18n.getText("upraise.no.access.role.text");
            roleJsonField.add("id", new JsonPrimitive(dbNoAccessRole.getId()));
            roleJsonField.add("name", new JsonPrimitive(dbNoAccessRole.getName()));
            roleJsonField.add("label", new JsonPrimitive(roleName));
            jsonField.add("new", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
        }

        return jsonField;
    }

    /**
     * Maps the five built-in role names to the same i18n labels used when those roles were
     * created. Any other name gives an empty label.
     */
    private String getRolename(String roleName) {
        if (roleName.equals("HR_ADMIN") == true) {
            return i18n.getText("upraise.admin.role.text");
        } else if (roleName.equals("SUPER_ADMIN") == true) {
            return i18n.getText("upraise.super.admin.role.text");
        } else if (roleName.equals("USER") == true) {
            return i18n.getText("upraise.user.role.text");
        } else if (roleName.equals("COMPANY_OKR") == true) {
            return i18n.getText("upraise.settings.role.COMPANY_OKR");
        } else if (roleName.equals("NO_ACCESS") == true) {
            return i18n.getText("upraise.no.access.role.text");
        }
        return "";
    }

    /**
     * Gives a role entry with only a new side: the NO_ACCESS role with its id, name and localized
     * label. It is used for a user's first history row when no role entries exist and access was
     * off.
     */
    private JsonObject getNoAccessRoleFieldHistory(UserHistoryMapping currentHistory, Role dbNoAccessRole) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("role"));
        JsonObject designationJsonField = new JsonObject();
        String roleName = i18n.getText("upraise.no.access.role.text");
        designationJsonField.add("id", new JsonPrimitive(dbNoAccessRole.getId()));
        designationJsonField.add("name", new JsonPrimitive(dbNoAccessRole.getName()));
        designationJsonField.add("label", new JsonPrimitive(roleName));
        jsonField.add("new", (designationJsonField != null ? designationJsonField instanceof JsonElement ? designationJsonField : new JsonPrimitive(designationJsonField.toString()) : JsonNull.INSTANCE));

        return jsonField;
    }

    /**
     * Turns an old restriction setting into a JSON array of {label: project name, value: project
     * id}. The text is split on ###, the part before the first marker is dropped, and each later
     * part is split on ~~~ with its first piece read as a project key. For "x###K1~~~a###K2~~~b",
     * projects K1 and K2 are looked up; keys with no project are skipped, and if none resolves the
     * setting becomes an empty string.
     */
    private void upgradeProjectRestriction(String key) {
        String value = settingsService.get(key);
        // A blank setting is left exactly as it is.
        if (StringUtils.isNotBlank(value)) {

            JsonArray ja = new JsonArray();

            String[] split = value.split("###");
            if (split.length > 1) {
                for (int i = 1; i < split.length; i++) {
                    String[] projDetails = split[i].split("~~~");
                    Project pro = projectManager.getProjectObjByKey(projDetails[0]);
                    if (pro != null) {
                        JsonObject jsonField = new JsonObject();
                        jsonField.add("label", new JsonPrimitive(pro.getName()));
                        jsonField.add("value", new JsonPrimitive(pro.getId()));
                        ja.add(jsonField);
                    }
                }
            }

            settingsService.put(key, ja.size() > 0 ? ja.toString() : "");
        }
    }

    /**
     * Sets the type of every label of oldType to newType, with all matches loaded at once.
     */
    private void upgradeLabelType(int oldType, int newType) {
        LabelMapping[] labelMappings = ao.find(LabelMapping.class, Query.select().where("TYPE = ?", oldType));
        for (LabelMapping mapping : labelMappings) {
            mapping.setType(newType);
            mapping.save();
        }
    }

    /**
     * Copies each workflow's name, creator and modifier, and each workflow entry's name, into
     * their old-value columns before the renames that follow in the same block.
     */
    private void saveOldWorkflowData() {
        WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select());
        if (wfms != null && wfms.length > 0) {
            for (WorkflowMapping wf : wfms) {
                wf.setOldName(wf.getName());
                wf.setOldCreatedBy(wf.getCreatedBy());
                wf.setOldModifiedBy(wf.getModifiedBy());
                wf.save();
            }
        }

        WorkflowEntryMapping[] wfems = ao.find(WorkflowEntryMapping.class, Query.select());
        if (wfems != null && wfems.length > 0) {
            for (WorkflowEntryMapping wf : wfems) {
                wf.setOldName(wf.getName());
                wf.save();
            }
        }
    }

    /**
     * Renames only the first workflow found with oldName, but every workflow entry with that name.
     * Names match exactly here, unlike the case-insensitive lookups in upgradeWorkflows.
     */
    private void upgradeWorkflowNames(String oldName, String newName) {
        WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select().where("NAME = ?", oldName));
        if (wfms != null && wfms.length > 0) {
            WorkflowMapping wf = wfms[0];
            wf.setName(newName);
            wf.save();
        }

        WorkflowEntryMapping[] wfems = ao.find(WorkflowEntryMapping.class, Query.select().where("NAME = ?", oldName));
        if (wfems != null && wfems.length > 0) {
            for (WorkflowEntryMapping wf : wfems) {
                wf.setName(newName);
                wf.save();
            }
        }
    }

    /**
     * Clears creator and modifier values equal to NA. The query matches rows where either column
     * holds NA, and each check then clears only the column that holds it, so a row matched on one
     * column keeps the other.
     */
    private void upgradeWorkflowCreatedModifiedBy() {
        WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select().where("CREATED_BY = ? OR MODIFIED_BY = ?", "NA", "NA"));
        if (wfms != null && wfms.length > 0) {
            for (WorkflowMapping wf : wfms) {
                if ("NA".equalsIgnoreCase(wf.getCreatedBy())) {
                    wf.setCreatedBy(null);
                }

                if ("NA".equalsIgnoreCase(wf.getModifiedBy())) {
                    wf.setModifiedBy(null);
                }
                wf.save();
            }
        }
    }

    /**
     * Copies label links that point at a form into FormLabelMapping, in the same way
     * upgradeFeedbackLabel does for feedback, leaving the source rows in place.
     */
    private void upgradeFormLabel() {
        int total = ao.count(ObjectiveLabelMapping.class, Query.select().where("FORM_ID IS NOT NULL"));
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            // The division unboxes the two Double objects directly. For 201 rows it gives
            // ceil(2.01) = 3 pages.
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final ObjectiveLabelMapping[] mappings = ao.find(ObjectiveLabelMapping.class,
                        Query.select().where("FORM_ID IS NOT NULL").order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (ObjectiveLabelMapping mapping : mappings) {
                    ao.create(FormLabelMapping.class,
                            new DBParam("FORM_ID", mapping.getForm().getID()),
                            new DBParam("LABEL_ID", mapping.getLabel().getID()));
                }
            }
        }
    }

    /**
     * Saves the old creator, modifier and internal name of each template, replaces NA authors with
     * System, and sets a template type from the internal name. The four raw names map to
     * confidential review, survey, 360-degree review and self-and-manager review types. Only
     * raw_360_review is also renamed, and templates with other names keep their type.
     */
    private void upgradeFormTemplate() {
        FormTemplateMapping[] maps = ao.find(FormTemplateMapping.class, Query.select());
        if (maps != null && maps.length > 0) {
            for (FormTemplateMapping frmTemplateMapping : maps) {
                frmTemplateMapping.setOldCreatedBy(frmTemplateMapping.getCreatedBy());
                frmTemplateMapping.setOldModifiedBy(frmTemplateMapping.getModifiedBy());

                frmTemplateMapping.setOldInternalName(frmTemplateMapping.getInternalName());

                if ("NA".equalsIgnoreCase(frmTemplateMapping.getCreatedBy())) {
                    frmTemplateMapping.setCreatedBy("System");
                }

                if ("NA".equalsIgnoreCase(frmTemplateMapping.getModifiedBy())) {
                    frmTemplateMapping.setModifiedBy("System");
                }

                if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_single_other_reviewer")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.CONFIDENTIAL_REVIEW.getId());
                } else if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_single_self_reviewer")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.SURVEY.getId());
                } else if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_360_review")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.REVIEW_360_DEGREE.getId());
                    frmTemplateMapping.setInternalName("upraise_360_review");
                } else if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_appraisal_template")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.REVIEW_SELF_AND_MANAGER.getId());
                }

                frmTemplateMapping.save();
            }
        }
    }

    /**
     * Keeps the previous modifier and status in old-value columns and links the modifier text to a
     * user row when one is found. Status 1 moves to 0, and other statuses stay.
     */
    private void upgradeForm() {
        int total = ao.count(FormMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final FormMapping[] mappings = ao.find(FormMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (FormMapping mapping : mappings) {
                    mapping.setOldModifiedBy(mapping.getModifiedBy());
                    mapping.setOldStatus(mapping.getStatus());

                    if (mapping.getModifiedBy() != null && StringUtils.isNotBlank(mapping.getModifiedBy())) {
                        UserMapping u = this.getUserFromDB(mapping.getModifiedBy());
                        if (u != null) {
                            mapping.setModifiedByUser(u);
                        }
                    }
                    if (mapping.getStatus() == 1) {
                        mapping.setStatus(0);
                    }
                    mapping.save();
                }
            }
        }
    }

    /**
     * Keeps each field's settings in the old-value column. For YesNo fields only, it renames the
     * "choices" array key to "choice" by plain text replacement, which matches only when the key
     * follows a comma exactly as ,"choices":[.
     */
    private void upgradeField() {
        int total = ao.count(FieldMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final FieldMapping[] mappings = ao.find(FieldMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (FieldMapping mapping : mappings) {
                    mapping.setOldSettings(mapping.getSettings());

                    if (mapping.getType().equals("YesNo")) {
                        mapping.setSettings(mapping.getSettings().replace(",\"choices\":[", ",\"choice\":["));
                    }

                    mapping.save();
                }
            }
        }
    }

    /**
     * Keeps each distribution's status in the old-value column. When the anonymity value is above
     * 0, it also stores the setting that Distribution.getAnonymitySetting derives from it.
     */
    private void upgradeDistribution() {
        int total = ao.count(DistributionMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final DistributionMapping[] mappings = ao.find(DistributionMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (DistributionMapping mapping : mappings) {
                    mapping.setOldStatus(mapping.getStatus());

                    if (mapping.getAnonymity() > 0) {
                        mapping.setAnonymitySetting(Distribution.getAnonymitySetting(mapping.getAnonymity()));
                    }

                    mapping.save();
                }
            }
        }
    }

	/**
	 * Expands the comma-separated reminder dates of each distribution into
	 * DistributionReminderMapping rows. The source column is not cleared, so the REMINDERS IS NOT
	 * NULL filter stays stable across pages.
	 */
	private void upgradeDistributionReminder() {
		Date today = new Date();
		int total = ao.count(DistributionMapping.class, Query.select().where("REMINDERS IS NOT NULL"));
	    int startAt = 0;
	    int pageSize = 100;
	    if(total > 0) {
		    int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
		    for(int i = 0; i < pages; i++) {
		    	DistributionMapping[] mappings = ao.find(DistributionMapping.class, Query.select().where("REMINDERS IS NOT NULL").order("ID DESC").offset(startAt).limit(pageSize));
		        startAt += mappings.length;
		        for(DistributionMapping mapping: mappings) {
		        	List<Date> reminders = new ArrayList<Date>();
		        	if(StringUtils.isNotBlank(mapping.getReminders())) {
		        		String[] arr = mapping.getReminders().split(",");
		        		for(String str: arr) {
		        			try {
		        				// Each entry is parsed as dd/MMM/yyyy. One bad entry does not drop
		        				// the good ones in the same list.
		        				Date date = DateFormatter.parse(str, "dd/MMM/yyyy");
		        				reminders.add(date);
		        			}
		        			catch(Exception e) {
		        				// entries that cannot be parsed are skipped
		        			}
		        		}
		        	}
		        	
		        	for(Date date : reminders) {
		        		// A reminder is marked sent when its date is not after now. A date parsed
		        		// for today falls at midnight, before now, so it counts as sent along with
		        		// past days, while a future day does not.
		        		ao.create(DistributionReminderMapping.class, new DBParam("DISTRIBUTION_ID", mapping.getID()), new DBParam("REMINDER_DATE", date), new DBParam("REMINDER_SENT", !date.after(today)));
		        	}
		        }
		    }
	    }
	}
	
	/**
	 * Copies each distribution user's statuses and responder type into old-value columns. It then
	 * copies the creation and modification data and the form from its parent distribution and
	 * marks the row not deleted.
	 */
	private void upgradeDistributionUser() {

		int total = ao.count(DistributionUserMapping.class, Query.select());
	    int startAt = 0;
	    int pageSize = 100;
	    if(total > 0) {
		    int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
		    for(int i = 0; i < pages; i++) {
		        DistributionUserMapping[] mappings = ao.find(DistributionUserMapping.class, Query.select().order("ID DESC").offset(startAt).limit(pageSize));
		        startAt += mappings.length;
		        for(DistributionUserMapping mapping: mappings) {
		        	mapping.setOldAboutUserStatus(mapping.getAboutUserStatus()); 
		        	mapping.setOldResponderType(mapping.getResponderType()); 
		        	mapping.setOldReviewerStatus(mapping.getReviewerStatus()); 
		        	mapping.setOldStatus(mapping.getStatus()); 
		        	
		        	mapping.setCreated(mapping.getDistribution().getCreated()); 
		        	mapping.setCreatedBy(mapping.getDistribution().getCreatedBy()); 
		        	mapping.setModified(mapping.getDistribution().getModified()); 
		        	mapping.setModifiedBy(mapping.getDistribution().getModifiedBy()); 
		        	mapping.setForm(mapping.getDistribution().getForm()); 
		        	mapping.setDeleted(false); 
		        	
		        	mapping.save();
		        }
		    }
	    }
	}
	/**
	 * Replaces the descriptors of the three default workflows with their XML resources. Each
	 * workflow is found by name regardless of case, only the first match is used, and the
	 * descriptor set is whatever getXmlFileContent returns.
	 */
	private void upgradeWorkflows() {
		String nameColumn = DaoHelper.quote("NAME", ao);
		WorkflowMapping[] adminWorkflowMappings = ao.find(WorkflowMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") = LOWER(?)", "assign_to_upraise_admin"));
        if (adminWorkflowMappings.length > 0) {
        	WorkflowMapping adminWorkflow = adminWorkflowMappings[0];
        	String assignToAdminDescriptor = null;
        	try {
				assignToAdminDescriptor = getXmlFileContent("/workflow/assign_to_upraise_admin.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	adminWorkflow.setDescriptor(assignToAdminDescriptor);
        	adminWorkflow.save();
        }
        WorkflowMapping[] reviewerWorkflowMappings = ao.find(WorkflowMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") = LOWER(?)", "assign_to_reviewer_manager"));
        if (reviewerWorkflowMappings.length > 0) {
        	WorkflowMapping reviewerWorkflow = reviewerWorkflowMappings[0];
        	String assignToReviewerDescriptor = null;
        	try {
				assignToReviewerDescriptor = getXmlFileContent("/workflow/assign_to_reviewer.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	reviewerWorkflow.setDescriptor(assignToReviewerDescriptor);
        	reviewerWorkflow.save();
        }
        WorkflowMapping[] threeSixtyWorkflowMappings = ao.find(WorkflowMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") = LOWER(?)", "assign_to_upraise_admin_360_review"));
        if (threeSixtyWorkflowMappings.length > 0) {
        	WorkflowMapping threeSixtyWorkflow = threeSixtyWorkflowMappings[0];
        	String threeSixtyDescriptor = null;
        	try {
				threeSixtyDescriptor = getXmlFileContent("/workflow/assign_to_admin_three_sixty.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	threeSixtyWorkflow.setDescriptor(threeSixtyDescriptor);
        	threeSixtyWorkflow.save();
        }
}
	/**
	 * Rewrites oldStatus to newStatus in the about-user, overall and reviewer status columns
	 * separately. A row matching in two columns has both changed and keeps its third.
	 */
	private void upgradeDistributionUserStatus(int oldStatus, int newStatus) {
		DistributionUserMapping[] maps = ao.find(DistributionUserMapping.class, Query.select().where("ABOUT_USER_STATUS = ? OR STATUS = ? OR REVIEWER_STATUS = ?", oldStatus, oldStatus, oldStatus));
		if(maps != null && maps.length > 0) {
			for(DistributionUserMapping distributionUserMapping: maps) {
				if(distributionUserMapping.getAboutUserStatus() == oldStatus) {
					distributionUserMapping.setAboutUserStatus(newStatus);
				}
				if(distributionUserMapping.getStatus() == oldStatus) {
					distributionUserMapping.setStatus(newStatus);
				}
				if(distributionUserMapping.getReviewerStatus() == oldStatus) {
					distributionUserMapping.setReviewerStatus(newStatus);
				}
				distributionUserMapping.save();
			}
		}
	}
	
	/**
	 * Rewrites the responder type of every distribution user from oldType to newType, with all
	 * matches loaded at once.
	 */
	private void upgradeDistributionUserResponderType(int oldType, int newType) {
		DistributionUserMapping[] maps = ao.find(DistributionUserMapping.class, Query.select().where("RESPONDER_TYPE = ?", oldType));
		if(maps != null && maps.length > 0) {
			for(DistributionUserMapping distributionUserMapping: maps) {
				distributionUserMapping.setResponderType(newType);
				distributionUserMapping.save();
			}
		}
	}
	
	/**
	 * Sends the first-installation mail to the user the job runs as; with no such user nothing is
	 * sent. The subject template gets an empty context, and the body gets the user's display name
	 * and the Jira base URL. Render and I/O failures propagate to the caller, which logs them.
	 */
	private void sendWelcomeMail() throws RenderingException, IOException {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		if(user != null) {
			String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
			
			StringWriter subWriter = new StringWriter();
			Map<String, Object> subContext = new HashMap<String, Object>();
			this.templateRenderer.render("/templates/upraise/mail/first_installation_welcome_mail_subject.vm", subContext, subWriter);
			
			StringWriter bodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			bodyContext.put("userName", user.getDisplayName());
			bodyContext.put("baseUrl", baseUrl);
			this.templateRenderer.render("/templates/upraise/mail/first_installation_welcome_mail_body.vm", bodyContext, bodyWriter);
			
			MailSender.sendEmail(user.getEmailAddress(), subWriter.toString(), bodyWriter.toString());
		}
	}
	
	/**
	 * Reads a classpath resource, resolved relative to this class, as UTF-8 text. A failure to
	 * locate it yields null rather than an exception. A read failure throws IOException, and once
	 * opened the stream is closed either way.
	 */
	private String getXmlFileContent(String path) throws IOException {
		InputStream is = null;
		try {
			is = ClassLoaderUtils.getResourceAsStream(path, this.getClass());
		}
		catch(Exception e) {
			// a resource that cannot be loaded yields no content
		}
		String content = null;
        if (is != null) {
            try {
                content = IOUtils.toString(is, StandardCharsets.UTF_8.name());
            } finally {
                is.close();
            }
        }
        return content;
	}
	
	/**
	 * Creates a cycle spanning the calendar quarter of cal, titled with the first and last month
	 * names and the year; for a date in August that is "July to September" and the year. The cycle
	 * gets grading settings with start and end labels from i18n and size 10. It is created without
	 * a history entry, and MODEL_VERSION 3 is stored first.
	 */
	private void generateDefaultCycle(Calendar cal, String loggedInUser) {
		Date current = cal.getTime();
		String title = (new SimpleDateFormat("MMMM").format(getFirstDayOfQuarter(current)) + " to " + new SimpleDateFormat("MMMM").format(getLastDayOfQuarter(current)) + " " + cal.get(Calendar.YEAR));
		String message = this.i18n.getText("upraise.default.objective.cycle.description");
		Date startDate = getFirstDayOfQuarter(current);
		Date endDate = getLastDayOfQuarter(current);
		this.settingsService.put("MODEL_VERSION", "3");
		ObjectiveCycle objectiveCycle = new ObjectiveCycle(title, message, startDate, endDate, loggedInUser, null, loggedInUser, null, 2, "quarter", null, 2, "{\"start\":\"" + this.i18n.getText("upraise.not.achieved.text") + "\",\"end\":\"" + this.i18n.getText("upraise.achieved.text") + "\",\"size\":10}");
		//do not log in history in ObjectiveCycle
		this.objectiveCycleService.createObjectiveCycleWithoutLog(objectiveCycle);
	}

	/**
	 * Dividing the month index, 0 to 11, by 3 gives the quarter. For August, index 7, the result
	 * is 7 / 3 = 2, so the month is set to 6, July, and the day to 1. The format-and-parse round
	 * trip through dd/MMM/yyyy drops the time of day and leaves midnight.
	 */
	private Date getFirstDayOfQuarter(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int quarter = (int) Math.floor(cal.get(Calendar.MONTH)/3);
        cal.set(Calendar.MONTH, quarter*3);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String str = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
        return DateFormatter.parse(str, "dd/MMM/yyyy");
    }

    /**
     * Starts from the quarter's first day, adds two months, then takes that month's last day. July
     * becomes September, whose maximum is 30, and for a January quarter March gives 31. Starting
     * from day 1 keeps the month shift from rolling over, as it could from a 31st.
     */
    private Date getLastDayOfQuarter(Date date){
        date = getFirstDayOfQuarter(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
        cal.set(Calendar.DAY_OF_MONTH , cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String str = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
        return DateFormatter.parse(str, "dd/MMM/yyyy");
    }
    
    /**
     * Creates the appraisal, single other reviewer and single self reviewer templates, then points
     * every form returned by findAll at the self reviewer template and at a workflow. Each
     * template's settings is a JSON string of i18n keys, workflow ids, section ids and tab
     * settings.
     */
    private void createFormTemplatesAndUpdateExistingForm(String loggedInUser) {
    	Workflow adminWorkflow = this.workflowService.findByName(null, "assign_to_upraise_admin");
    	Workflow reviewerManagerWorkflow = this.workflowService.findByName(null, "assign_to_reviewer_manager");
    	Workflow selfFirstWorkflow = this.workflowService.findByName(null, "performance_review_self_first");
    	Workflow selfManagerParallelWorkflow = this.workflowService.findByName(null, "performance_review_self_manager_parallel");
    	
    	FormTemplate appraisalTemplate = new FormTemplate(null, "raw_appraisal_template", null, "raw", FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
    	// The appraisal list joins whichever of the two workflows exist. Ids 5 and 7 give "5,7",
    	// only the second gives "7", and none gives an empty array.
    	String appraisalWorkflowIds = "";
    	if(selfFirstWorkflow != null) {
    		appraisalWorkflowIds = selfFirstWorkflow.getId().toString();
    	}
    	if(selfManagerParallelWorkflow != null) {
			appraisalWorkflowIds += (appraisalWorkflowIds.isEmpty() ? "" : ",") + selfManagerParallelWorkflow.getId().toString();
		}
    	appraisalTemplate.setSettings("{\"nameKey\":\"upraise.form.template.raw.appraisal.name\",\"shortDescKey\":\"upraise.form.template.raw.appraisal.short.desc\",\"longDescKey\":\"upraise.form.template.raw.appraisal.long.desc\",\"workflowIds\": [" + appraisalWorkflowIds + "], \"sections\":[" + FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId() + "," + FormQuestionSectionsEnum.ABOUT_ONLY.getId() + "," + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "," + FormQuestionSectionsEnum.HR_AND_MANAGER.getId() + "," + FormQuestionSectionsEnum.HR_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
    	formService.createFormTemplate(appraisalTemplate);
    	
    	FormTemplate otherReviewerTemplate = new FormTemplate(null, "raw_single_other_reviewer", null, "raw", FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
    	String otherReviewerWorkflowIds = "";
    	// The other two templates list the admin and reviewer-manager workflows only when both
    	// exist. With either missing, their workflowIds array is empty.
    	if(adminWorkflow != null && reviewerManagerWorkflow != null) {
			otherReviewerWorkflowIds = adminWorkflow.getId().toString() + "," + reviewerManagerWorkflow.getId().toString();
    	}
    	otherReviewerTemplate.setSettings("{\"nameKey\":\"upraise.form.template.raw.single.other.reviewer.name\",\"shortDescKey\":\"upraise.form.template.raw.single.other.reviewer.short.desc\",\"longDescKey\":\"upraise.form.template.raw.single.other.reviewer.long.desc\",\"workflowIds\": [" + otherReviewerWorkflowIds + "], \"sections\":[" + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
    	formService.createFormTemplate(otherReviewerTemplate);
    	
    	FormTemplate selfReviewerTemplate = new FormTemplate(null, "raw_single_self_reviewer", null, "raw", FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
    	String selfReviewerWorkflowIds = "";
    	if(adminWorkflow != null && reviewerManagerWorkflow != null) {
			selfReviewerWorkflowIds = adminWorkflow.getId().toString() + "," + reviewerManagerWorkflow.getId().toString();
    	}
    	selfReviewerTemplate.setSettings("{\"nameKey\":\"upraise.form.template.raw.single.self.reviewer.name\",\"shortDescKey\":\"upraise.form.template.raw.single.self.reviewer.short.desc\",\"longDescKey\":\"upraise.form.template.raw.single.self.reviewer.long.desc\",\"workflowIds\": [" + selfReviewerWorkflowIds + "], \"sections\":[" + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
    	FormTemplate createdSelfReviewerTemplate = formService.createFormTemplate(selfReviewerTemplate);
    	// Forms are moved only when the self reviewer template was created. Each form gets the
    	// workflow that findDefaultWorkflowForMigration returns for it, or else the admin
    	// workflow, which is null when that workflow does not exist.
    	if(createdSelfReviewerTemplate != null) {
    		List<Form> allForms = formService.findAll(null, true);
    		if(allForms != null) {
    			for(Form form: allForms) {
    				form.setFormTemplate(createdSelfReviewerTemplate);
    				Workflow defaultWorkflow = formService.findDefaultWorkflowForMigration(form.getId());
    				if(defaultWorkflow != null) {
    					form.setWorkflow(defaultWorkflow);
    				}
    				else {
    					form.setWorkflow(adminWorkflow);
    				}
        			formService.updateTemplateAndWorkflowIds(form);
    			}
    		}
    	}
    	
    }
    
    /**
     * Walks all grade rows ordered by objective and creator. For each pair, the first row without
     * an OKR id becomes the pair's objective-level row, and the grades of the pair's other rows
     * are averaged into it; the row is created when none exists. The running values carry the
     * group being summed across page boundaries.
     */
    private void setAverageObjectiveGrade(){
        int objTotal = ao.count(ObjectiveGradeMapping.class);
        int objStartAt = 0;
        int objPageSize = 100;
        if(objTotal > 0) {
        	ObjectiveGradeMapping objectiveGrade = null;
        	long objId = 0;
        	String creator = null;
    		double grade = 0;
    		int count = 0;
            int pages = Double.valueOf(Math.ceil(Double.valueOf(objTotal) / Double.valueOf(objPageSize))).intValue();
            for(int i = 0; i < pages; i++) {
                ObjectiveGradeMapping[] mappings = ao.find(ObjectiveGradeMapping.class, Query.select().offset(objStartAt).limit(objPageSize).order("OBJECTIVE_ID ASC, CREATOR ASC"));
                objStartAt += mappings.length;
                for(ObjectiveGradeMapping mapping: mappings) {
                	long objectiveId = mapping.getObjective().getID();
                	// A change of objective or creator closes the previous group. Its average is
                	// written and the running values reset before the current row starts a new
                	// group.
                	if(objId > 0 && StringUtils.isNotBlank(creator)) {
                		if(objId != objectiveId || !creator.equals(mapping.getCreator())) {
                			// When the closed group will get a newly inserted row, that row sorts
                			// among rows already read, ahead of the current position. Every unread
                			// row then moves one place later, and bumping the offset by one keeps
                			// the next page from reading a row twice.
                			if(objectiveGrade == null && count > 0 && Util.round(grade / count, 2) > 0) {
                				objStartAt++;
                			}
                			this.updateObjectiveGrade(objectiveGrade, objId, creator, grade, count);
                			objectiveGrade = null;
                			objId = 0;
                			creator = null;
                			grade = 0;
                			count = 0;
                		}
                	}
                	
                	if(mapping.getOkrId() != null || objectiveGrade != null) {
					   grade += mapping.getGrade();
					   count++;
	               }
	               else {
	            	   objectiveGrade = mapping;
	               }
                	
                	if(objId == 0) {
	               	   objId = objectiveId;
                	}
                	
                	if(StringUtils.isBlank(creator)) {
                		creator = mapping.getCreator(); 
                	}
                }
            }
            // The last group has no following row to close it, so it is written after the loop.
            if(objId > 0 && StringUtils.isNotBlank(creator)) {
            	this.updateObjectiveGrade(objectiveGrade, objId, creator, grade, count);
            }
        }
	}

    /**
     * Averages grade over count, rounded to two places: grades 3 and 4 give 3.5, and 2, 2 and 3
     * give 2.33. A zero count or an average of 0 or less writes nothing. Otherwise the given
     * objective-level row gets the average, or a new row without OKR id or type is created with
     * the creator as modifier and the current UTC time.
     */
    private void updateObjectiveGrade(ObjectiveGradeMapping objectiveGrade, long objId, String creator, double grade, int count) {
        double avgGrade = count > 0 ? Util.round(grade / count, 2) : 0;
        if (avgGrade > 0) {
            if (objectiveGrade == null) {
                final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Timestamp current = new Timestamp(cal.getTimeInMillis());
                ao.create(ObjectiveGradeMapping.class, new DBParam("OBJECTIVE_ID", objId),
                        new DBParam("CREATOR", creator), new DBParam("CREATED", current),
                        new DBParam("MODIFIED", current), new DBParam("MODIFIED_BY", creator),
                        new DBParam("OKR_ID", null), new DBParam("OKR_TYPE", null), new DBParam("GRADE", avgGrade));
            } else {
                objectiveGrade.setGrade(avgGrade);
                objectiveGrade.save();
            }
        }
    }

    /**
     * Stores the weighted score of one section of one response: score divided by weightage,
     * rounded half up to two places, so 10 over 3 gives 3.33 and 17 over 5 gives 3.4. It updates
     * the first existing row for that response and section, or creates one. Nothing happens when
     * either input is zero or less.
     */
    private void addSectionScore(double score, double weightage, long responseId, int section) {
        if (score > 0 && weightage > 0) {
            score = score / weightage;
            score = new BigDecimal(score).setScale(2, RoundingMode.HALF_UP).doubleValue();
            SectionScoreMapping[] mappings = ao.find(SectionScoreMapping.class, Query.select().where("RESPONSE_ID = ? AND SECTION_ID = ?", responseId, section));
            if (mappings.length > 0) {
                SectionScoreMapping sScore = mappings[0];
                sScore.setScore(score);
                sScore.save();
            } else {
                ao.create(SectionScoreMapping.class, new DBParam("RESPONSE_ID", responseId), new DBParam("SCORE", score), new DBParam("SECTION_ID", section));
            }
        }
    }

    /**
     * Builds a form from i18n entries under prefix: the form id, name, settings JSON, highest
     * field index, template name and workflow name. The form is created through formService with
     * System as author and status 2. The English block of the settings gives the description and
     * replaces the name, and settings that are not valid JSON are logged and leave the description
     * empty.
     */
    public void createDefaultTemplates(String prefix) {

        Long id = null;

        Integer fieldCount = null;

        int status = 0;

        String idStr = i18n.getText(prefix + "form.id");
        String formName = i18n.getText(prefix + "name");
        String settings = i18n.getText(prefix + "settings");
        String fieldCountStr = i18n.getText(prefix + "max.field.id");
        String templateName = i18n.getText(prefix + "form.template.name");
        String workflowName = i18n.getText(prefix + "workflow.name");

        if (!StringUtils.isBlank(idStr)) {
            id = NumberUtils.toLong(idStr);
        }
        if (!StringUtils.isBlank(fieldCountStr)) {
            fieldCount = NumberUtils.toInt(fieldCountStr);
        }

        JSONObject settingsJson = null;
        JSONObject settingsData = null;
        String description = "";

        try {
            settingsJson = new JSONObject(settings);
            settingsData = settingsJson.getJSONObject("en");
            description = settingsData.getString("description");
            formName = settingsData.getString("name");
        } catch (JSONException e) {
            log.error("Json Exception in FormAction.doSaveForm() ", e);
        }

        String createdBy = "System";
        String modifiedBy = "System";
        status = 2;

        Form form = new Form(id, formName, description, status, createdBy, null, modifiedBy, null, settings, null, null, false);

        List<Field> fields = new ArrayList<>();
        // Field entries are read from index 2 up to and including fieldCount. An index whose type
        // text is blank is skipped, so gaps in the numbering are allowed.
        for (int i = 2; i <= fieldCount; i++) {
            Field field = new Field();
            Long fieldId = null;
            Integer sequence = null;

            if (StringUtils.isBlank(i18n.getText(prefix + "fields[" + i + "].type"))) {
                continue;
            }

            String fieldIdStr = i18n.getText(prefix + "fields[" + i + "].id");
            // NumberUtils gives 0 for a missing or non-numeric id, sequence, section or group.
            fieldId = NumberUtils.toLong(fieldIdStr);

            String sequenceStr = i18n.getText(prefix + "fields[" + i + "].sequence");
            sequence = NumberUtils.toInt(sequenceStr);

            Integer section = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].section"));

            field.setId(fieldId);
            field.setName(i18n.getText(prefix + "fields[" + i + "].name"));
            field.setType(i18n.getText(prefix + "fields[" + i + "].type"));
            field.setSequenceNo(sequence);
            field.setSection(section);

            Integer group = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].group"));
            String setting = i18n.getText(prefix + "fields[" + i + "].settings");
            // The field's group number is added as groupId inside its English settings block.
            // Settings that are not valid JSON are kept as the raw text.
            try {
                JSONObject json = new JSONObject(setting);
                if(json.has("en")) {
                    json.getJSONObject("en").put("groupId", group);
                }
                setting = json.toString();
            } catch (Exception e) {
            }
            field.setSettings(setting);

            fields.add(field);

        }

        form.setFields(fields);

        // The workflow and template are looked up by the names from i18n and set on the form as
        // found, which may be null.
        Workflow workflow = workflowService.findByName(null, workflowName);
        FormTemplate formTemplate = formService.findFormTemplateByName(templateName);

        if (id != null && id > 0) {
            form.setId(id);
        }

        // A failure to create the form is logged with its stack trace and is not rethrown.
        try {
            form.setWorkflow(workflow);
            form.setFormTemplate(formTemplate);
            form = formService.createForm(form);
            log.info("formId : " + form.getId() + "status : " + "success" + "successMessage : " + i18n.getText("upraise.form.saved.success"));
        } catch (Exception e) {
            log.error(i18n.getText("upraise.failed.to.save.form") + "\nstackTrace : " + Util.getStackTraceString(e));
        }
    }

    /**
     * Creates the five confidence statuses, or reuses those already present by key. It then
     * rewrites old numeric confidence codes to the new status ids in objectives, in history items
     * for the confidenceStatus field and in activity log messages. Codes map as 0 not applicable,
     * 1 on track, 2 lagging, 3 at risk and 4 not available.
     */
    private void upgradeConfidenceStatus() {
        String onTrackName = settingsService.get("OBJ_PROGRESS_ON_TRACK_NAME");
        String laggingName = settingsService.get("OBJ_PROGRESS_LAGGING_NAME");
        String atRiskName = settingsService.get("OBJ_PROGRESS_AT_RISK_NAME");
        // Score ranges list the confidence values each status covers: 7 to 10 on track, 4 to 6
        // lagging and 0 to 3 at risk. The two remaining statuses have none.
        ConfidenceStatusMapping onTrack = createConfStatus("on_track", onTrackName, "#14892c", "7,8,9,10");
        ConfidenceStatusMapping lagging = createConfStatus("lagging", laggingName, "#f6c342", "4,5,6");
        ConfidenceStatusMapping atRisk = createConfStatus("at_risk", atRiskName, "#d04437", "0,1,2,3");
        ConfidenceStatusMapping notAvailable = createConfStatus("not_available", i18n.getText("upraise.objective.confidence.display.status.not_available"), "#ababab", null);
        ConfidenceStatusMapping notApplicable = createConfStatus("not_applicable", i18n.getText("upraise.objective.confidence.display.status.not_applicable"), "#4a6785", null);

        // Update new confidence status in OBJECTIVES table
        setObjConfStatus(onTrack, lagging, atRisk, notAvailable, notApplicable);

        // Update new confidence status in ObjectiveHistoryItem table
        Query query = Query.select().from(ObjectiveHistoryItemMapping.class).where("FIELD = ?", "confidenceStatus");
        int start = 0, max = 200;
        int total = ao.count(ObjectiveHistoryItemMapping.class, query), pages;

        // Ordering is added after counting. Offset paging is stable here because rewriting the
        // strings does not change the FIELD filter.
        query.order("ID ASC");
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();
        for (int i = 0; i < pages; i++) {
            ObjectiveHistoryItemMapping[] mappings = ao.find(ObjectiveHistoryItemMapping.class, query.offset(start).limit(max));
            start += mappings.length;
            for (ObjectiveHistoryItemMapping mapping: mappings) {
                // The old and new strings are mapped separately, each through the same five codes.
                if (NumberUtils.toInt(mapping.getOldString()) == 4) {
                    mapping.setOldString(String.valueOf(notAvailable.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 1) {
                    mapping.setOldString(String.valueOf(onTrack.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 2) {
                    mapping.setOldString(String.valueOf(lagging.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 3) {
                    mapping.setOldString(String.valueOf(atRisk.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 0) {
                    mapping.setOldString(String.valueOf(notApplicable.getID()));
                }

                if (NumberUtils.toInt(mapping.getNewString()) == 4) {
                    mapping.setNewString(String.valueOf(notAvailable.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 1) {
                    mapping.setNewString(String.valueOf(onTrack.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 2) {
                    mapping.setNewString(String.valueOf(lagging.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 3) {
                    mapping.setNewString(String.valueOf(atRisk.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 0) {
                    mapping.setNewString(String.valueOf(notApplicable.getID()));
                }
                mapping.save();
            }
        }

        // Update new confidence status in ActivityLog table
        query = Query.select().from(ActivityLogMapping.class).where("CATEGORY = ? AND ACTIVITY = ?", "Objective", "UpdatedConfidenceStatus");
        start = 0; max = 200;
        total = ao.count(ActivityLogMapping.class, query);
        query.order("ID ASC");
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();
        for (int i = 0; i < pages; i++) {
            ActivityLogMapping[] mappings = (ActivityLogMapping[]) ao.find(ActivityLogMapping.class, query.offset(start).limit(max));
            start += mappings.length;
            // Only messages that parse as JSON with both from and to are rewritten. Any parse or
            // type error is swallowed and the row is left unchanged.
            for (ActivityLogMapping mapping: mappings) {
                String msg = mapping.getMessage();
                if (msg != null) {
                    try {
                        JSONObject json = new JSONObject(msg);
                        if (json.has("from") && json.has("to")) {
                            int from = json.getInt("from"), to = json.getInt("to");
                            if (from == 4) {
                                from = notAvailable.getID();
                            } else if (from == 1) {
                                from = onTrack.getID();
                            } else if (from == 2) {
                                from = lagging.getID();
                            } else if (from == 3) {
                                from = atRisk.getID();
                            } else if (from == 0) {
                                from = notApplicable.getID();
                            }

                            if (to == 4) {
                                to = notAvailable.getID();
                            } else if (to == 1) {
                                to = onTrack.getID();
                            } else if (to == 2) {
                                to = lagging.getID();
                            } else if (to == 3) {
                                to = atRisk.getID();
                            } else if (to == 0) {
                                to = notApplicable.getID();
                            }

                            json.put("from", from);
                            json.put("to", to);
                            mapping.setMessage(json.toString());
                            mapping.save();
                        }
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Sets the confidence status of every undeleted objective that has none yet, based on its old
     * numeric code. It then sets the status and score of that objective's key results and links.
     */
    private void setObjConfStatus(ConfidenceStatusMapping onTrack, ConfidenceStatusMapping lagging, ConfidenceStatusMapping atRisk,
                                  ConfidenceStatusMapping notAvailable, ConfidenceStatusMapping notApplicable){
        Query query = Query.select().from(ObjectiveMapping.class).where("IS_DELETED = ? AND CONF_STATUS_ID IS NULL", false);

        int max = 200;
        int total = ao.count(ObjectiveMapping.class, query), pages;
        int lastId;
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();

        //getting each batch for objectives and update new status value
        for (int i = 0; i < pages; i++) {
            // Batches are read newest first with no offset; the next query asks for ids below the
            // smallest id just handled. For ids 1 to 450 the batches are 450 to 251, 250 to 51 and
            // 50 to 1. This keeps paging correct even though saving a status takes rows out of the
            // CONF_STATUS_ID IS NULL set.
            ObjectiveMapping[] mappings = (ObjectiveMapping[]) ao.find(ObjectiveMapping.class, query.order("ID DESC").limit(max));
            
            //taking the minimum Id value get from the current batch
            lastId = mappings.length > 0 ? mappings[mappings.length-1].getID() : 0;

            for (ObjectiveMapping mapping: mappings) {
                //saving the confidence status value
                if(mapping.getConfidenceStatus() == 0) {
                    mapping.setConfStatus(notApplicable);
                    mapping.setConfidenceScore(-1d);
                } else if(mapping.getConfidenceStatus() == 1) {
                    mapping.setConfStatus(onTrack);
                } else if(mapping.getConfidenceStatus() == 2) {
                    mapping.setConfStatus(lagging);
                } else if(mapping.getConfidenceStatus() == 3) {
                    mapping.setConfStatus(atRisk);
                } else if(mapping.getConfidenceStatus() == 4) {
                    mapping.setConfStatus(notAvailable);
                }
                mapping.save();
                
                // Objectives whose status is 2 to 7 give their key results and links the
                // not-applicable status with score -1. All others give them not available with a
                // null score.
                if (mapping.getStatus() != 5 && mapping.getStatus() != 7
                        && mapping.getStatus() != 4 && mapping.getStatus() != 3
                        && mapping.getStatus() != 6 && mapping.getStatus() != 2) {
                    updateConfStatusAndScore(mapping, notAvailable, null, ao);
                } else {
                    updateConfStatusAndScore(mapping, notApplicable, -1d, ao);
                }
            }
            // The new filter is bounded by lastId. An empty batch sets lastId to 0, and no id is
            // below it.
            query.where("IS_DELETED = ? AND ID < ? AND CONF_STATUS_ID IS NULL", false, lastId);
        }
    }

    /**
     * Applies one status and score to every key result of the objective. It does the same for the
     * undeleted links whose source is this objective and whose link type is 1 or 6, using the
     * passed ActiveObjects for that query.
     */
    private void updateConfStatusAndScore(ObjectiveMapping mapping, ConfidenceStatusMapping cs, Double score, ActiveObjects ao) {
        if (mapping.getObjectiveKeyResults() != null) {
            for (ObjectiveKeyResultMapping kr: mapping.getObjectiveKeyResults()) {
                kr.setConfStatus(cs);
                kr.setConfidenceScore(score);
                kr.save();
            }
        }

        Query query = Query.select().where("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                mapping.getID(), 1, 6, false);
        ObjectiveLinkMapping[] links = ao.find(ObjectiveLinkMapping.class, query);

        if (links != null) {
            for (ObjectiveLinkMapping link: links) {
                link.setConfStatus(cs);
                link.setConfidenceScore(score);
                link.save();
            }
        }
    }

    /**
     * Returns the first status already stored under key, or creates one with the given name,
     * colour and score range. Because existing statuses are reused, a rerun of the block does not
     * duplicate them.
     */
    private ConfidenceStatusMapping createConfStatus(String key, String displayName, String colorCode, String scoreRange) {
        ConfidenceStatusMapping[] mappings = ao.find(ConfidenceStatusMapping.class, Query.select().where("KEY = ?", key));

        if (mappings != null && mappings.length > 0) {
            return mappings[0];
        } else {
            return ao.create(ConfidenceStatusMapping.class, new DBParam[]{
                            new DBParam("KEY", key),
                            new DBParam("DISPLAY_NAME", displayName),
                            new DBParam("COLOR_CODE", colorCode),
                            new DBParam("SCORE_RANGE", scoreRange)});
        }
    }

    /**
     * For each undeleted cycle whose status is not 3, a grading type that is null or outside 1 to
     * 3 becomes 2, so 0 and 4 both become 2. The grading settings are then rewritten by
     * Util.getValidatedGradingSetting for that type.
     */
    private void updateCycleGradeSettings() {
        ObjectiveCycleMapping[] cycles = ao.find(ObjectiveCycleMapping.class, Query.select().where("STATUS != ? AND IS_DELETED = ?",
                3, Boolean.FALSE));

        for (ObjectiveCycleMapping cyc : cycles) {
            Integer gradingType = cyc.getGradingType();

            if (gradingType == null || gradingType < 1 || gradingType > 3) {
                gradingType = 2;
            }

            String gradingSettings = Util.getValidatedGradingSetting(gradingType, cyc.getGradingSettings());
            cyc.setGradingSettings(gradingSettings);
            cyc.setGradingType(gradingType);
            cyc.save();
        }
    }

    /**
     * For undeleted objectives with status 0 or 1, rebuilds the confidence status from status,
     * dates and progress through Util.getProgressTrackingLabel and looks it up by key. When the
     * old and new statuses are both present and differ, it writes a history group by System with
     * one confidenceStatus item holding the old and new ids.
     */
    private void recalculateConfStatus() {
        // One UTC timestamp, taken before the loop, is shared by every history group this run
        // writes.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        Query query = Query.select().from(ObjectiveMapping.class).where("IS_DELETED = ? AND STATUS IN (?, ?)", false, 0, 1);
        int start = 0, max = 200;
        int total = ao.count(ObjectiveMapping.class, query), pages;
        query.order("ID ASC");
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();
        for (int i = 0; i < pages; i++) {
            ObjectiveMapping[] mappings = (ObjectiveMapping[]) ao.find(ObjectiveMapping.class, query.offset(start).limit(max));
            start += mappings.length;
            for (ObjectiveMapping mapping: mappings) {
                Objective objective = new Objective();
                objective.setStatus(mapping.getStatus());
                objective.setStartDate(mapping.getStartDate());
                objective.setDueDate(mapping.getDueDate());
                objective.setProgressPercent(mapping.getProgress());

                ConfidenceStatusMapping oldConfStatus = mapping.getConfStatus();
                // A label with no matching status gives null, which is saved on the objective and
                // writes no history entry.
                ConfidenceStatusMapping confStatus = getConfidenceStatusMappingByKey(Util.getProgressTrackingLabel(objective));
                mapping.setConfStatus(confStatus);
                mapping.save();

                if (oldConfStatus != null && confStatus != null && !confStatus.equals(oldConfStatus)) {
                    ObjectiveHistoryGroupMapping groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam[]{
                            new DBParam("OBJECTIVE_ID", mapping.getID()),
                            new DBParam("CREATOR", "System"),
                            new DBParam("CREATED", current)});

                    ao.create(ObjectiveHistoryItemMapping.class, new DBParam[]{
                            new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                            new DBParam("FIELD", "confidenceStatus"),
                            new DBParam("OLD_STRING",  String.valueOf(oldConfStatus.getID())),
                            new DBParam("NEW_STRING", String.valueOf(confStatus.getID()))});
                }

            }
        }
    }

    /**
     * Returns the first status stored under key, or null when there is none.
     */
    private ConfidenceStatusMapping getConfidenceStatusMappingByKey(String key) {
        ConfidenceStatusMapping[] mappings = ao.find(ConfidenceStatusMapping.class, Query.select().where("KEY = ?", key));

        if (mappings != null && mappings.length > 0) {
            return mappings[0];
        } else {
            return null;
        }
    }
}
