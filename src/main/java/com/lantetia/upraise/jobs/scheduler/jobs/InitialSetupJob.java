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

/**
 * Scheduled job that runs the initial Upraise setup.
 */
public class InitialSetupJob extends UpraiseBaseJobRunner {
    private static final Logger log = LoggerFactory.getLogger(InitialSetupJob.class);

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

    String okrFeature = "upraise.features.okr.title";
    String formFeature = "upraise.forms.text";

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

    @Override
    public void processJob(final JobRunnerRequest request) {
        log.info("in InitialSetUpjob:processJob method");
        initializeUpraise();
        log.info("out InitialSetUpjob:processJob method");
    }
}
