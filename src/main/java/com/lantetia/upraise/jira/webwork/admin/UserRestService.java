/*
 * Serves the REST resource at /users: listing users, creating and editing directory users, a
 * self-service profile edit, a short active-user lookup and a user's team list, plus the
 * notification mails these edits trigger. Each write endpoint first maps the logged-in Jira user
 * to its directory record by Jira key and checks either the Jira ADMINISTER global permission
 * (when the body says it came from the Jira admin page) or the matching directory permission. It
 * then turns the JSON body into a User, with designation, manager, teams and role, and hands it to
 * UserService. Designation and team values may be ids or names of new records, which are created
 * on the spot through getDesignation and TeamService before the user is saved. Mail failures are
 * caught and logged rather than returned, and rejections come back as 400 responses whose JSON
 * error is keyed by the field at fault.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.exception.InvalidManagerException;
import com.lantetia.upraise.exception.InvalidRoleException;
import com.lantetia.upraise.exception.UserExistsException;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/users")
@Consumes({"application/json"})
public class UserRestService extends BaseRestService {
  private final I18nResolver i18n;
  // Assigned in the static initializer at the end of the class rather than on this line.
  private static final Logger log;
  private final UserService userService;
  private final DesignationService designationService;
  private final TemplateRenderer templateRenderer;
  private final UserManager userManager;
  // Used only by updateMyProfile, to read the global ALLOW_EDIT_PROFILE switch.
  private final PluginSettingsFactory pluginSettingsFactory;
  private final TeamService teamService;
  private final RoleService roleService;
  // Supplies the two admin-notification toggles that both sendRoleChangeMail overloads read as
  // "true"/"false" strings.
  private final SettingsService settingsService;

  // Stores the collaborators in fields. Everything else reads them from here, except the
  // role-change mails, which take their template renderer from StaticAccessor instead of the
  // injected one.
  public UserRestService(UserService userService, TeamService teamService, DesignationService designationService, I18nResolver i18n, TemplateRenderer templateRenderer, UserManager userManager, PluginSettingsFactory pluginSettingsFactory, ActivityLogService activityLogService, RoleService roleService, SettingsService settingsService) {
    this.userService = userService;
    this.designationService = designationService;
    this.i18n = i18n;
    this.templateRenderer = templateRenderer;
    this.userManager = userManager;
    this.teamService = teamService;
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.roleService = roleService;
    this.settingsService = settingsService;
  }

  @GET
  @Produces({"application/json"})
  public Response getUsers() {
    Response response = null;
    ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    // Directory records are keyed by the Jira user key, so the caller's own record is found by
    // passing getKey() as the username.
    User loggedInUserInfo = this.userService.findByUsername(null, loggedInUser.getKey());
    if (!CompanyDirectoryPermission.hasViewUsersPermission(loggedInUserInfo)) {
      // A denied caller gets the same 400 status as any other failure, told apart only by the
      // "access" key in the error JSON.
      return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("access", this.i18n.getText("upraise.cant.view.users.permission"))).build();
    } else {
      try {
        UserFilter userFilter = new UserFilter(null, null, null, null, null, 1, 10, "FULL_NAME", "ASC");
        UpraiseSearchResults<User> searchResults = this.userService.findUsers(null, userFilter);
        List<User> users = searchResults.getResults();
        response = Response.ok(Util.getUsersJson(users).toString()).build();
      } catch (Exception e) {
        log.error("Error in getUsers() ", e);
        // Any failure in the search or in serialization becomes the generic "unknown error in
        // getUsers()" message under the "username" key. Details appear only in the log.
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.unknown.error.in", new Serializable[]{"getUsers()"}))).build();
      }

      return response;
    }
  }

  // Turns a designation field into a saved Designation. A value that parses as a long is looked up
  // by id, and anything else is taken as a new name that ends with the localized new-designation
  // suffix. Example: if the suffix were "#new", then "42" loads designation 42 and "Analyst#new"
  // creates "Analyst". A non-numeric value without the suffix makes indexOf return -1, so
  // substring throws, and the callers' catch-all turns that into their generic error response.
  private Designation getDesignation(String designationId) throws Exception {
    Long dId = null;

    try {
      // Parsing failure is silent and leaves dId null, which selects the create branch below.
      dId = Long.parseLong(designationId);
    } catch (NumberFormatException e) {
    }

    if (dId != null) {
      return this.designationService.findById(dId);
    } else {
      // a non-numeric id is a new designation name followed by the "new" suffix
      Designation newDesignation = new Designation();
      String newSuffix = this.i18n.getText("upraise.new.designation.suffix");
      // The name is everything before the first occurrence of the suffix, so any text after it is
      // dropped too.
      String desName = designationId.substring(0, designationId.indexOf(newSuffix));
      newDesignation.setName(desName);
      return this.designationService.createDesignation(newDesignation);
    }
  }

  @POST
  @Produces({"application/json"})
  @RequiresXsrfCheck
  public Response createUser(JSonInputUser inputuser) {
    Response response = null;
    ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    User loggedInUserInfo = this.userService.findByUsername(null, loggedInUser.getKey());
    GlobalPermissionManager gpMgr;
    // The fromJiraAdminPage flag in the body selects which check applies: the Jira ADMINISTER
    // global permission on that path, or the directory add-users permission otherwise.
    if (inputuser.isFromJiraAdminPage()) {
      gpMgr = ComponentAccessor.getGlobalPermissionManager();
      if (!gpMgr.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser)) {
        // This error is built by hand as {"errorMessages":{"access":...}}, not through
        // getErrorJson. If the put fails, the JSONException is swallowed and an empty object is
        // returned.
        JSONObject result = new JSONObject();

        try {
          result.put("errorMessages", (new JSONObject()).put("access", this.i18n.getText("upraise.unauthorised.user.update.msg")));
        } catch (JSONException e) {
        }

        return Response.status(Response.Status.BAD_REQUEST).entity(result.toString()).build();
      }
    } else if (!CompanyDirectoryPermission.hasAddUsersPermission(loggedInUserInfo)) {
      return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.cant.manage.user.permission"))).build();
    }

    try {
      // The username is the only required field. It is checked before any designation or team
      // records can be created.
      if (Util.isBlankOrNull(inputuser.getUsername())) {
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.username.required"))).build();
        return response;
      }

      User user = new User(inputuser.getUsername());
      user.setIsFromJiraAdminPage(inputuser.isFromJiraAdminPage());
      user.setFullName(inputuser.getFullName());
      user.setCreator(loggedInUser.getKey());
      user.setModifiedBy(loggedInUser.getKey());
      // Only the exact role string "NO_ACCESS" denies access. Any other value, including null,
      // leaves the new user able to access.
      user.setCanAccess(!"NO_ACCESS".equals(inputuser.getRole()));
      String designationId = inputuser.getDesignationId();
      // A numeric designation id refers to an existing record. A non-numeric value means a new
      // designation will be created, which additionally needs the manage-designation permission.
      // Example: "7" passes straight through, while "Analyst…" is checked first.
      if (designationId != null && !StringUtils.isBlank(designationId)) {
        Long dId;
        try {
          dId = Long.parseLong(designationId);
        } catch (NumberFormatException e) {
          dId = null;
        }

        if (dId == null && !CompanyDirectoryPermission.hasManageDesignationPermission(loggedInUserInfo)) {
          return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("designationId", this.i18n.getText("upraise.cant.manage.designation.permission"))).build();
        }

        // getDesignation parses the value again, so the numeric/new decision there matches the one
        // made here.
        Designation design = this.getDesignation(designationId);
        user.setDesignation(design);
      }

      // Only the id is set on an otherwise empty User as the manager. Unlike updateUser, the
      // manager record is not loaded here.
      if (inputuser.getManagerId() != null) {
        User manager = new User();
        manager.setId(inputuser.getManagerId());
        user.setManager(manager);
      }

      List<Team> teams = new ArrayList<>();
      String teamString = inputuser.getTeams();
      // Teams arrive as one comma-separated string. Entries that StringUtils.isNumeric accepts
      // (digits only) are team ids, and everything else is the name of a team to create. Example:
      // "12,Design" loads team 12 and creates "Design". " 12", with a space, counts as a name. No
      // "_New Team" marker is stripped on this path.
      if (StringUtils.isNotBlank(teamString)) {
        String[] teamIds = teamString.split(",");

        for (String teamId : teamIds) {
          Team team = null;
          if (StringUtils.isNumeric(teamId)) {
            team = this.teamService.getByIdLighter(Long.valueOf(teamId));
          } else {
            // Creating a team needs the create-team permission. The check runs per new name, but
            // teams created for earlier entries in the same list have already been saved by then.
            if (!CompanyDirectoryPermission.hasCreateTeamPermission(loggedInUserInfo)) {
              return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.cant.create.team.permission"))).build();
            }

            Team newTeam = new Team();
            newTeam.setName(teamId);
            team = this.teamService.create(newTeam);
          }

          // A new user cannot join an inactive team. The team's name goes into the message so the
          // caller can see which entry failed.
          if (!team.getIsActive()) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.inactive.team.add.user.error", new Serializable[]{team.getName()}))).build();
            return response;
          }

          // Teams that have Jira groups configured are refused. Both the team name and its groups
          // are reported in the error.
          if (StringUtils.isNotBlank(team.getJiraGroups())) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.user.team.auto.sync.jira.group.enabled", new Serializable[]{team.getName(), team.getJiraGroups()}))).build();
            return response;
          }

          teams.add(team);
        }

        // When the team string is blank, setTeams is not called, so the new User keeps whatever
        // team list it was constructed with.
        user.setTeams(teams);
      }

      List<UserRole> roles = new ArrayList<>();
      UserRole role = new UserRole();
      // The role is resolved by its name from the body. Exactly one UserRole is attached, so a
      // created user always starts with a single role.
      Role inputuserDbRole = this.roleService.getRoleByName(inputuser.getRole());
      role.setRole(inputuserDbRole);
      roles.add(role);
      user.setRoles(roles);
      User created = this.userService.createUser(user, true);
      response = Response.ok(created.toJsonObject().toString()).build();

      try {
        // The welcome mail goes only to users with access. Catching Throwable keeps a mail failure
        // from replacing the success response built just above.
        if (created.isCanAccess()) {
          this.sendWelcomeUserMail(created);
        }
      } catch (Throwable ex) {
        log.error("Failed to send email notification on welcome user");
      }

      // Admin-page creations also notify HR admins. Passing false makes sendRoleChangeMail use the
      // "role assigned" setting rather than the "role updated" one.
      if (inputuser.isFromJiraAdminPage()) {
        try {
          this.sendRoleChangeMail(loggedInUser, inputuser, false);
        } catch (Throwable ex) {
          log.error("Failed to send email notification to admins.");
        }
      }
    } catch (UserExistsException existsError) {
      log.error("UserExistsException in createUser() ", existsError);
      response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.user.exists"))).build();
    } catch (InvalidRoleException roleError) {
      log.error("InvalidRoleException in createUser() ", roleError);
      response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("role", this.i18n.getText("upraise.must.super.admin.msg"))).build();
    } catch (Throwable e) {
      if (e.getCause() != null && e.getCause().getCause() instanceof UserExistsException) {
        log.error("UserExistsException in createUser() ", e);
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.user.exists"))).build();
      } else if (e.getCause() != null && e.getCause().getCause() instanceof InvalidRoleException) {
        log.error("InvalidRoleException in createUser() ", e);
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("role", this.i18n.getText("upraise.must.super.admin.msg"))).build();
      } else {
        log.error("Throwable in createUser() ", e);
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.unknown.error.in", new Serializable[]{"createUser()"}))).build();
      }
    }

    return response;
  }

  // Mails the newly created user a welcome message sent from the logged-in creator. The subject
  // template is rendered with an empty context, and the body gets both users' Jira details, the
  // designation and manager names, a role label and the Jira base URL.
  public void sendWelcomeUserMail(User created) throws RenderingException, IOException {
    // The directory username holds the Jira user key, so it is used directly as the key for the
    // Jira lookup.
    ApplicationUser user = this.userManager.getUserByKey(created.getUsername());
    JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    ApplicationUser creator = jiraAuthenticationContext.getLoggedInUser();
    UserDetails userDetails = this.userService.findJiraUser(user, user.getKey());
    UserDetails creatorDetails = this.userService.findJiraUser(creator, creator.getName());
    String designation = null;
    String manager = null;
    String role = null;
    if (created.getDesignation() != null) {
      designation = created.getDesignation().getName();
    }

    if (created.getManager() != null) {
      manager = created.getManager().getFullName();
    }

    // The role label stays null for users without access. Otherwise it is super admin, then HR
    // role, then plain user, in that order of precedence, so a super admin who also has the HR
    // role gets the super admin label.
    if (created.isCanAccess()) {
      if (created.isSuperAdmin()) {
        role = this.i18n.getText("upraise.role.super.admin");
      } else if (created.hasHRRole()) {
        role = this.i18n.getText("upraise.sample.obj.user");
      } else {
        role = this.i18n.getText("upraise.user.text");
      }
    }

    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    StringWriter subWriter = new StringWriter();
    Map<String, Object> subContext = new HashMap<>();
    // The subject template gets its own empty context map. Nothing from the user is available to
    // it.
    this.templateRenderer.render("/templates/upraise/mail/welcome_user_subject.vm", subContext, subWriter);
    StringWriter bodyWriter = new StringWriter();
    Map<String, Object> bodyContext = new HashMap<>();
    bodyContext.put("userDetails", userDetails);
    bodyContext.put("creatorDetails", creatorDetails);
    bodyContext.put("designation", designation);
    bodyContext.put("manager", manager);
    bodyContext.put("role", role);
    bodyContext.put("baseUrl", baseUrl);
    this.templateRenderer.render("/templates/upraise/mail/welcome_user_body.vm", bodyContext, bodyWriter);
    EmailMessage emailMessage = new EmailMessage();
    emailMessage.setFrom(creator.getKey());
    emailMessage.setEmailType(5);
    Set<String> toUser = new HashSet<>();
    // The only recipient is the new user's key, and the sender is set to the creator's key, both
    // as plain strings for MailSender.
    toUser.add(user.getKey());
    emailMessage.setTo(toUser);
    emailMessage.setSubject(subWriter.toString());
    emailMessage.setBody(bodyWriter.toString());
    MailSender sender = new MailSender();
    sender.sendEmail(emailMessage);
  }

  @PUT
  @Path("/{id}")
  @Produces({"application/json"})
  @RequiresXsrfCheck
  public Response updateUser(@PathParam("id") Long id, JSonInputUser inputuser, @Context HttpServletRequest request) {
    Response response = null;
    ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    User loggedIn = this.userService.findByUsername(null, loggedInUser.getKey());
    GlobalPermissionManager gpMgr = ComponentAccessor.getGlobalPermissionManager();
    // The target is loaded before authorization because hasEditUsersPermission needs both the
    // editor and the edited user.
    User user = this.userService.findById(id);
    if (inputuser.isFromJiraAdminPage()) {
      if (!gpMgr.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser)) {
        JSONObject result = new JSONObject();

        try {
          result.put("errorMessages", (new JSONObject()).put("access", this.i18n.getText("upraise.unauthorised.user.update.msg")));
        } catch (JSONException e) {
        }

        return Response.status(Response.Status.BAD_REQUEST).entity(result.toString()).build();
      }
    } else if (!CompanyDirectoryPermission.hasEditUsersPermission(loggedIn, user)) {
      return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.cant.manage.user.permission"))).build();
    }

    try {
      // The username in the body only has to be present. It is not copied onto the loaded user.
      if (Util.isBlankOrNull(inputuser.getUsername())) {
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.username.required"))).build();
        return response;
      }

      user.setModifiedBy(loggedInUser.getKey());
      String designationId = inputuser.getDesignationId();
      if (designationId != null && !StringUtils.isBlank(designationId)) {
        Long dId;
        try {
          dId = Long.parseLong(designationId);
        } catch (NumberFormatException e) {
          dId = null;
        }

        if (dId == null && !CompanyDirectoryPermission.hasManageDesignationPermission(loggedIn)) {
          return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("designationId", this.i18n.getText("upraise.cant.manage.designation.permission"))).build();
        }

        Designation design = this.getDesignation(designationId);
        user.setDesignation(design);
      } else {
        user.setDesignation(null);
      }

      // Here the manager is fully loaded by id, so its full name is available for the
      // invalid-manager message in the catch blocks. No manager id clears the current manager.
      if (inputuser.getManagerId() != null) {
        User manager = this.userService.findById(inputuser.getManagerId());
        user.setManager(manager);
      } else {
        user.setManager(null);
      }

      // The current teams are kept so that a team the user already belongs to can stay even if it
      // is now inactive or synced from Jira groups. Only newly added teams are held to those
      // rules.
      List<Team> oldTeams = user.getTeams();
      List<Team> teams = new ArrayList<>();
      String teamString = inputuser.getTeams();
      if (StringUtils.isNotBlank(teamString)) {
        String[] teamIds = teamString.split(",");

        for (String teamId : teamIds) {
          Team team = null;
          if (StringUtils.isNumeric(teamId)) {
            team = this.teamService.getByIdLighter(Long.valueOf(teamId));
          } else {
            Team newTeam = new Team();
            // names of teams to be created carry the "_New Team" marker
            if (teamId.contains("_New Team")) {
              // Both name forms need the create-team permission. Only the marker form has "_New
              // Team" removed, with replaceAll taking out every occurrence. Example: "QA_New Team"
              // becomes "QA", while "QA" stays "QA".
              if (!CompanyDirectoryPermission.hasCreateTeamPermission(loggedIn)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.cant.create.team.permission"))).build();
              }

              String newTeamName = teamId.replaceAll("_New Team", "");
              newTeam.setName(newTeamName);
            } else {
              if (!CompanyDirectoryPermission.hasCreateTeamPermission(loggedIn)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.cant.create.team.permission"))).build();
              }

              newTeam.setName(teamId);
            }

            team = this.teamService.create(newTeam);
          }

          // Example: a user already in inactive team 7 may submit "7" and keep it, but a user not
          // yet in team 7 is refused. Membership is judged with List.contains, so it depends on
          // Team.equals.
          if (!team.getIsActive() && (oldTeams == null || oldTeams != null && !oldTeams.contains(team))) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.inactive.team.add.user.error", new Serializable[]{team.getName()}))).build();
            return response;
          }

          if (StringUtils.isNotBlank(team.getJiraGroups()) && (oldTeams == null || oldTeams != null && !oldTeams.contains(team))) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.user.team.auto.sync.jira.group.enabled", new Serializable[]{team.getName(), team.getJiraGroups()}))).build();
            return response;
          }

          teams.add(team);
        }
      }

      // the user may not be removed from an inactive team
      if (oldTeams != null && oldTeams.size() > 0) {
        // removeAll changes the list returned by user.getTeams() in place, leaving only the teams
        // being dropped. Example: old [A active, B inactive] with request [A] leaves [B], and the
        // update is refused because B is inactive.
        oldTeams.removeAll(teams);
        Iterator<Team> iterator = oldTeams.iterator();

        while (iterator.hasNext()) {
          Team team = iterator.next();
          if (!team.getIsActive()) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teams", this.i18n.getText("upraise.inactive.team.remove.user.error", new Serializable[]{team.getName()}))).build();
            return response;
          }
        }
      }

      user.setTeams(teams);
      // Role handling is skipped when no role is sent or when it equals user.getRole() as a
      // string, so resending the current role triggers no mails.
      if (inputuser.getRole() != null && !StringUtils.isBlank(inputuser.getRole())) {
        Role inputUserDbRole = this.roleService.getRoleByName(inputuser.getRole());
        if (!user.getRole().equals(inputuser.getRole())) {
          String msg = "";
          boolean canChange = false;
          if (inputuser.isFromJiraAdminPage()) {
            // On the admin-page path the role change needs ADMINISTER and bypasses canChangeRole
            // entirely.
            if (!gpMgr.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser)) {
              msg = this.i18n.getText("upraise.can.not.change.role.error.msg");
              return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("role", msg)).build();
            }

            this.userService.changeRole(user.getId(), inputUserDbRole, loggedInUser.getKey());

            try {
              // Chooses the mail code: any role other than SUPER_ADMIN keeps 0, SUPER_ADMIN with a
              // null or non-positive superAdminCount gives 1, and a positive count gives 2.
              // Example: count 3 gives 2, count 0 gives 1.
              int mail = 0;
              if ("SUPER_ADMIN".equals(inputuser.getRole())) {
                if (inputuser.getSuperAdminCount() != null && inputuser.getSuperAdminCount() > 0) {
                  if (inputuser.getSuperAdminCount() != null && inputuser.getSuperAdminCount() > 0) {
                    mail = 2;
                  }
                } else {
                  mail = 1;
                }
              }

              this.sendRoleChangeMail(loggedInUser, user, mail);
            } catch (Exception e) {
              log.error("Error in role change", e);
            }
          } else if (Objects.equals(loggedIn.getId(), user.getId())) {
            if (!"USER".equals(inputuser.getRole()) && !"COMPANY_OKR".equals(inputuser.getRole()) && !"NO_ACCESS".equals(inputuser.getRole())) {
              // canChangeRole answers with string entries: "canChange" (anything other than "true"
              // refuses), "msg" (the refusal text) and "mail" (the numeric code for
              // sendRoleChangeMail).
              Map<String, String> map = this.userService.canChangeRole(loggedIn, user, inputuser.getRole());
              canChange = Boolean.parseBoolean(map.get("canChange"));
              if (!canChange) {
                return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("role", map.get("msg"))).build();
              }

              this.userService.changeRole(user.getId(), inputUserDbRole, loggedInUser.getKey());

              try {
                // A missing or non-numeric "mail" entry throws NumberFormatException inside this
                // try, so the role stays changed and only the mail is skipped.
                this.sendRoleChangeMail(loggedInUser, user, Integer.parseInt(map.get("mail")));
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              msg = this.i18n.getText("upraise.can.not.remove.access.error.msg");
              return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("role", msg)).build();
            }
          } else {
            // Changing someone else's role is decided entirely by canChangeRole, with the same map
            // contract as the self-edit branch.
            Map<String, String> map = this.userService.canChangeRole(loggedIn, user, inputuser.getRole());
            canChange = Boolean.parseBoolean(map.get("canChange"));
            if (!canChange) {
              return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("role", map.get("msg"))).build();
            }

            this.userService.changeRole(user.getId(), inputUserDbRole, loggedInUser.getKey());

            try {
              this.sendRoleChangeMail(loggedInUser, user, Integer.parseInt(map.get("mail")));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // After an admin-page role change the HR admins also get the general notice. true
          // selects the "role updated" setting, and the body's values supply the name and the new
          // role.
          if (inputuser.isFromJiraAdminPage()) {
            try {
              this.sendRoleChangeMail(loggedInUser, inputuser, true);
            } catch (Throwable ex) {
              log.error("Failed to send email notification to admins.");
            }
          }
        }
      }

      // The result of updateUser gets the request's team list set again, so the JSON response and
      // the profile mail show exactly the teams submitted.
      User updated = this.userService.updateUser(user);
      updated.setTeams(teams);

      try {
        // Every successful update mails the user a profile summary. A failure is only logged, and
        // the response still reports success.
        this.sendProfileUpdatedMail(updated, loggedIn);
      } catch (Throwable e) {
        log.error("Failed to send email of updates to user", e);
      }

      response = Response.ok(updated.toJsonObject().toString()).build();
    } catch (InvalidManagerException managerError) {
      log.error("InvalidManagerException in updateUser() ", managerError);
      // The message names the edited user and the manager. The manager was loaded from the request
      // earlier in this call, before the save threw.
      response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("managerId", this.i18n.getText("upraise.user.manager.invalid", new Serializable[]{user.getFullName(), user.getManager().getFullName()}))).build();
    } catch (Throwable e) {
      if (e.getCause() != null && e.getCause().getCause() instanceof InvalidManagerException) {
        log.error("InvalidManagerException in updateUser() ", e);
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("managerId", this.i18n.getText("upraise.user.manager.invalid", new Serializable[]{user.getFullName(), user.getManager().getFullName()}))).build();
      } else {
        log.error("Throwable in updateUser() ", e);
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.unknown.error.in", new Serializable[]{"updateUser()"}))).build();
      }
    }

    return response;
  }

  @PUT
  @Path("/update-my-profile/{id}")
  @Produces({"application/json"})
  @RequiresXsrfCheck
  public Response updateMyProfile(@PathParam("id") Long id, JSonInputUser inputuser) {
    Response response = null;
    PluginSettings settings = this.pluginSettingsFactory.createGlobalSettings();
    String allowUserToEditProfile = (String)settings.get("com.lantetia.upraise.ALLOW_EDIT_PROFILE");
    // A missing or blank setting counts as allowed, and otherwise only the exact string "true"
    // allows. Example: "false" or "TRUE" both lead to the refusal at the end.
    if (StringUtils.isBlank(allowUserToEditProfile) || settings.get("com.lantetia.upraise.ALLOW_EDIT_PROFILE").equals("true")) {
      User user = null;
      try {
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
        if (Util.isBlankOrNull(inputuser.getUsername())) {
          response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.username.required"))).build();
          return response;
        }

        user = this.userService.findById(id);
        // The id must belong to the caller, so the record's username has to equal the caller's
        // Jira key. An id with no record does not fail. Instead a new record is built for the
        // caller below.
        if (user != null && !Objects.equals(user.getUsername(), loggedInUser.getKey())) {
          return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("access", this.i18n.getText("upraise.not.allowed.to.edit.profile"))).build();
        }

        boolean create = false;
        if (user == null) {
          user = new User();
          user.setUsername(loggedInUser.getKey());
          user.setFullName(loggedInUser.getDisplayName());
          user.setCreator(loggedInUser.getKey());
          create = true;
        }

        user.setModifiedBy(loggedInUser.getKey());
        // A blank team string clears all teams, where updateUser would also clear them but
        // createUser leaves them unset. Existing memberships exempt inactive or group-synced teams
        // in the same way as in updateUser.
        if (StringUtils.isNotBlank(inputuser.getTeams())) {
          List<Team> teams = new ArrayList<>();
          String teamString = inputuser.getTeams();
          List<Team> oldTeams = user.getTeams();
          String[] teamIds = teamString.split(",");

          for (String teamId : teamIds) {
            Team team = null;
            if (StringUtils.isNumeric(teamId)) {
              team = this.teamService.getByIdLighter(Long.valueOf(teamId));
            } else {
              if (!CompanyDirectoryPermission.hasCreateTeamPermission(user)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teamId", this.i18n.getText("upraise.cant.create.team.permission"))).build();
              }

              Team newTeam = new Team();
              // Marker and plain names share one permission check above. The marker is removed the
              // same way as in updateUser, so "QA_New Team" and "QA" both create "QA".
              if (teamId.contains("_New Team")) {
                String newTeamName = teamId.replaceAll("_New Team", "");
                newTeam.setName(newTeamName);
              } else {
                newTeam.setName(teamId);
              }

              team = this.teamService.create(newTeam);
            }

            if (!team.getIsActive() && (oldTeams == null || oldTeams != null && !oldTeams.contains(team))) {
              response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teamId", this.i18n.getText("upraise.inactive.team.add.user.error", new Serializable[]{team.getName()}))).build();
              return response;
            }

            if (StringUtils.isNotBlank(team.getJiraGroups()) && (oldTeams == null || oldTeams != null && !oldTeams.contains(team))) {
              response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("teamId", this.i18n.getText("upraise.user.team.auto.sync.jira.group.enabled", new Serializable[]{team.getName(), team.getJiraGroups()}))).build();
              return response;
            }

            teams.add(team);
          }

          user.setTeams(teams);
        } else {
          user.setTeams(null);
        }

        String designationId = inputuser.getDesignationId();
        if (designationId != null && !StringUtils.isBlank(designationId)) {
          Long dId;
          try {
            dId = Long.parseLong(designationId);
          } catch (NumberFormatException e) {
            dId = null;
          }

          if (dId == null && !CompanyDirectoryPermission.hasManageDesignationPermission(user)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("designationId", this.i18n.getText("upraise.cant.manage.designation.permission"))).build();
          }

          Designation design = this.getDesignation(designationId);
          user.setDesignation(design);
        } else {
          user.setDesignation(null);
        }

        if (inputuser.getManagerId() != null) {
          User manager = this.userService.findById(inputuser.getManagerId());
          user.setManager(manager);
        } else {
          user.setManager(null);
        }

        // New records go through createUser with the same flag as the admin create endpoint, and
        // existing ones go through updateUser. The response body is the same user JSON either way.
        User created = create ? this.userService.createUser(user, true) : this.userService.updateUser(user);
        response = Response.ok(created.toJsonObject().toString()).build();
      } catch (InvalidManagerException managerError) {
        log.error("InvalidManagerException in updateUser() ", managerError);
        response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("managerId", this.i18n.getText("upraise.user.manager.invalid", new Serializable[]{user.getFullName(), user.getManager().getFullName()}))).build();
      } catch (Throwable e) {
        if (e.getCause() != null && e.getCause().getCause() instanceof InvalidManagerException) {
          log.error("InvalidManagerException in updateUser() ", e);
          response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("managerId", this.i18n.getText("upraise.user.manager.invalid", new Serializable[]{user.getFullName(), user.getManager().getFullName()}))).build();
        } else {
          log.error("Throwable in updateUser() ", e);
          response = Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("username", this.i18n.getText("upraise.unknown.error.in", new Serializable[]{"updateUser()"}))).build();
        }
      }

      return response;
    } else {
      return Response.status(Response.Status.BAD_REQUEST).entity(this.getErrorJson("access", this.i18n.getText("upraise.not.allowed.to.edit.profile"))).build();
    }
  }

  @GET
  @Path("/all-users-data")
  @Produces({"application/json"})
  public Response doGetUsersData(@Context HttpServletRequest request) throws JSONException {
    String query = request.getParameter("query");
    boolean checkUnit = Boolean.valueOf(request.getParameter("checkUnit"));
    Integer unitId = null;
    String unitIdStr = request.getParameter("unitId");
    if (StringUtils.isNotBlank(unitIdStr)) {
      unitId = NumberUtils.toInt(unitIdStr);
    }

    int maxResults = 10;
    List<User> allUsers = this.userService.findUsers(null, query, maxResults, true, true, checkUnit, unitId);
    JSONObject result = new JSONObject();
    JSONArray arr = new JSONArray();

    for (User user : allUsers) {
      ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(user.getUsername());
      UserDetails userDetails = this.userService.findJiraUser(appUser, user.getUsername());
      // Entries with no Jira details, or that are inactive or deleted, are dropped after the limit
      // is applied, so the list can hold fewer than 10 users even when more match.
      if (userDetails != null && userDetails.isActive() && !userDetails.isDeleted()) {
        JSONObject sumObj = new JSONObject();
        sumObj.put("name", userDetails.getDisplayName());
        sumObj.put("key", userDetails.getKey());
        sumObj.put("email", userDetails.getEmailAddress());
        sumObj.put("avatar", userDetails.getAvatarUrls().get(BaseWebAction.USER_ICON_MEDIUM));
        arr.put(sumObj);
      }
    }

    result.put("all_users", arr);
    return Response.ok().entity(result.toString()).build();
  }

  // Renders the profile-updated mail for the edited user, sent from the editor. The body carries
  // the editor's details, avatar and designation, plus the user's role label, manager details,
  // designation and a team list. If the user has no access, the message is also flagged as access
  // revoked. The subject is a localized string with the editor's display name, not a template.
  private void sendProfileUpdatedMail(User updatedUser, User loggedIn) throws RenderingException, IOException {
    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    UserDetails creatorDetails = this.userService.findJiraUser(loggedIn.getUsername(), loggedIn.getUsername());
    ApplicationUser receiver = this.userManager.getUserByKey(updatedUser.getUsername());
    EmailMessage emailMessage = new EmailMessage();
    int mediumSize = Avatar.Size.MEDIUM.getPixels();
    // The avatar map is keyed by a "WxH" string built from Avatar.Size.MEDIUM's pixel size. For a
    // size of N the key is "NxN".
    String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
    Designation creatorDesignation = new Designation();
    if (loggedIn != null) {
      creatorDesignation = loggedIn.getDesignation();
    }

    // The designation defaults to an empty Designation rather than null, so the template always
    // receives an object. The editor's designation, however, is replaced by whatever
    // loggedIn.getDesignation() returns, which may be null.
    Designation designation = new Designation();
    List<String> teams = new ArrayList<>();
    UserDetails managerDetails = null;
    if (updatedUser.getManager() != null) {
      managerDetails = this.userService.findJiraUser(loggedIn.getUsername(), updatedUser.getManager().getUsername());
    }

    if (updatedUser.getDesignation() != null) {
      designation = updatedUser.getDesignation();
    }

    if (updatedUser.getTeams() != null) {
      List<Team> teamList = updatedUser.getTeams();

      for (Team team : teamList) {
        // Inactive teams get the localized inactive text in parentheses. Example: if that text
        // were "inactive", teams Sales and Ops (inactive) render as "Sales,Ops (inactive)".
        teams.add(team.getName() + (team.getIsActive() ? "" : " (" + this.i18n.getText("upraise.inactive.text") + ")"));
      }
    }

    // The label starts as no-access and is replaced only when the user can access, using the same
    // precedence as the welcome mail: super admin, then HR role, then plain user.
    String role = this.i18n.getText("upraise.role.no.access");
    if (updatedUser.isCanAccess()) {
      if (updatedUser.isSuperAdmin()) {
        role = this.i18n.getText("upraise.role.super.admin");
      } else if (updatedUser.hasHRRole()) {
        role = this.i18n.getText("upraise.sample.obj.user");
      } else {
        role = this.i18n.getText("upraise.user.text");
      }
    } else {
      emailMessage.setUpraiseAccessRevoked(true);
    }

    String subject = this.i18n.getText("upraise.profile.updated.subject", new Serializable[]{creatorDetails.getDisplayName()});
    StringWriter bodyWriter = new StringWriter();
    Map<String, Object> bodyContext = new HashMap<>();
    bodyContext.put("creatorDetails", creatorDetails);
    bodyContext.put("creatorDesignation", creatorDesignation);
    bodyContext.put("role", role);
    // Under "userDetails" the template receives the Jira ApplicationUser of the recipient, not a
    // UserDetails object as in the welcome mail.
    bodyContext.put("userDetails", receiver);
    bodyContext.put("baseUrl", baseUrl);
    bodyContext.put("avatarBaseUrl", avatarSourceUrl);
    bodyContext.put("managerDetails", managerDetails);
    bodyContext.put("designation", designation);
    bodyContext.put("teams", String.join(",", teams));
    this.templateRenderer.render("/templates/upraise/mail/user_profile_updated_mail_body.vm", bodyContext, bodyWriter);
    emailMessage.setFrom(loggedIn.getUsername());
    emailMessage.setEmailType(5);
    Set<String> toUser = new HashSet<>();
    toUser.add(updatedUser.getUsername());
    emailMessage.setTo(toUser);
    emailMessage.setSubject(subject);
    emailMessage.setBody(bodyWriter.toString());
    MailSender sender = new MailSender();
    sender.sendEmail(emailMessage);
  }

  // Notifies HR admins that a role was assigned (isUpdate false) or changed (isUpdate true) from
  // the Jira admin page. Each case has its own setting, and Boolean.parseBoolean treats anything
  // other than "true" in any case, including a missing value, as off, so no mail is sent. The role
  // text is the admin suffix for the HR role, the super admin suffix for SUPER_ADMIN, and
  // otherwise empty.
  private void sendRoleChangeMail(ApplicationUser loggedIn, JSonInputUser user, boolean isUpdate) throws RenderingException, IOException {
    boolean createUserNotification = Boolean.parseBoolean(this.settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_ASSIGN_TO_USER"));
    boolean updateUserNotification = Boolean.parseBoolean(this.settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER"));
    boolean isSendEmail = isUpdate ? updateUserNotification : createUserNotification;
    if (isSendEmail) {
      EmailMessage adminEmail = new EmailMessage();
      adminEmail.setEmailType(5);
      MailSender sender = new MailSender();
      String suffix = "";
      if (Role.ROLE_HR.equals(user.getRole())) {
        suffix = this.i18n.getText("upraise.admin.small.text");
      } else if ("SUPER_ADMIN".equals(user.getRole())) {
        suffix = this.i18n.getText("upraise.super.admin.small.text");
      }

      String adminSub = this.i18n.getText("upraise.mail.from.jira.admin.subject", new Serializable[]{user.getFullName(), suffix});
      String adminBody = this.i18n.getText("upraise.mail.from.jira.admin.body", new Serializable[]{loggedIn.getDisplayName(), user.getFullName(), suffix});
      Set<String> toAdmins = new HashSet<>();
      List<User> admins = this.userService.findHRAdmins(null);

      // The user concerned and the acting admin are left out. The rest are collected into a set,
      // so each admin is listed once.
      for (User admin : admins) {
        if (!admin.getUsername().equals(user.getUsername()) && !admin.getUsername().equals(loggedIn.getKey())) {
          toAdmins.add(admin.getUsername());
        }
      }

      // The renderer comes from StaticAccessor, not the injected field. The shared common template
      // receives only the subject and body text.
      TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
      StringWriter adminBodyWriter = new StringWriter();
      Map<String, Object> bodyContext = new HashMap<>();
      bodyContext.put("subject", adminSub);
      bodyContext.put("bodyMsg", adminBody);
      templateRenderer.render("/templates/upraise/mail/upraise_common_mail_template.vm", bodyContext, adminBodyWriter);
      // Recipients go only into Bcc with To left null, so each admin does not see the other
      // addresses.
      adminEmail.setTo(null);
      adminEmail.setBcc(toAdmins);
      adminEmail.setSubject(adminSub);
      adminEmail.setBody(adminBodyWriter.toString());
      sender.sendEmail(adminEmail);
    }

  }

  // Sends the super-admin role mails for one change: a message to HR admins and a separate one to
  // the affected user, both wrapped in the common template. The admin list is filled only when the
  // "role updated" setting is "true". Codes 1 and 2 share the user's subject and body and differ
  // only in the admin text.
  private void sendRoleChangeMail(ApplicationUser loggedIn, User user, int mail) throws RenderingException, IOException {
    EmailMessage adminEmail = new EmailMessage();
    adminEmail.setEmailType(5);
    EmailMessage userEmail = new EmailMessage();
    userEmail.setEmailType(5);
    MailSender sender = new MailSender();
    String adminSub = "";
    String userSub = "";
    String adminBody = "";
    String userBody = "";
    // Display names for both people come from findJiraUser, with the acting user passed as the
    // first argument in both lookups.
    UserDetails userDetails = this.userService.findJiraUser(loggedIn, user.getUsername());
    UserDetails loggedInDetails = this.userService.findJiraUser(loggedIn, loggedIn.getKey());
    Set<String> toUsers = new HashSet<>();
    Set<String> toAdmins = new HashSet<>();
    List<User> admins = new ArrayList<>();
    boolean updateUserNotification = Boolean.parseBoolean(this.settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER"));
    // 1: first super admin, 2: another super admin added, 3: super admin removed
    switch(mail) {
    case 1:
      adminSub = this.i18n.getText("upraise.first.super.admin.mail.to.admin.sub");
      userSub = this.i18n.getText("upraise.first.super.admin.mail.to.new.admin.sub");
      adminBody = this.i18n.getText("upraise.first.super.admin.mail.to.admin.body", new Serializable[]{userDetails.getDisplayName(), loggedInDetails.getDisplayName()});
      userBody = this.i18n.getText("upraise.first.super.admin.mail.to.new.admin.body", new Serializable[]{loggedInDetails.getDisplayName()});
      if (updateUserNotification) {
        admins = this.userService.findHRAdmins(null);

        for (User admin : admins) {
          if (!admin.getUsername().equals(user.getUsername()) && !admin.getUsername().equals(loggedIn.getKey())) {
            toAdmins.add(admin.getUsername());
          }
        }
      }

      toUsers.add(user.getUsername());
      break;
    case 2:
      adminSub = this.i18n.getText("upraise.add.other.super.admin.mail.to.admin.sub", new Serializable[]{userDetails.getDisplayName()});
      userSub = this.i18n.getText("upraise.first.super.admin.mail.to.new.admin.sub");
      adminBody = this.i18n.getText("upraise.add.other.super.admin.mail.to.admin.body", new Serializable[]{userDetails.getDisplayName(), loggedInDetails.getDisplayName()});
      userBody = this.i18n.getText("upraise.first.super.admin.mail.to.new.admin.body", new Serializable[]{loggedInDetails.getDisplayName()});
      if (updateUserNotification) {
        admins = this.userService.findHRAdmins(null);

        for (User admin : admins) {
          if (!admin.getUsername().equals(user.getUsername()) && !admin.getUsername().equals(loggedIn.getKey())) {
            toAdmins.add(admin.getUsername());
          }
        }
      }

      toUsers.add(user.getUsername());
      break;
    case 3:
      adminSub = this.i18n.getText("upraise.remove.super.admin.to.admin.sub", new Serializable[]{userDetails.getDisplayName()});
      userSub = this.i18n.getText("upraise.remove.super.admin.to.user.sub");
      adminBody = this.i18n.getText("upraise.remove.super.admin.to.admin.body", new Serializable[]{userDetails.getDisplayName(), loggedInDetails.getDisplayName()});
      userBody = this.i18n.getText("upraise.remove.super.admin.to.user.body", new Serializable[]{loggedInDetails.getDisplayName()});
      if (updateUserNotification) {
        admins = this.userService.findHRAdmins(null);

        for (User admin : admins) {
          if (!admin.getUsername().equals(user.getUsername()) && !admin.getUsername().equals(loggedIn.getKey())) {
            toAdmins.add(admin.getUsername());
          }
        }
      }

      toUsers.add(user.getUsername());
    }

    // The admin message is rendered and sent first. The same context map is then reused for the
    // user message, with subject and bodyMsg overwritten.
    TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
    StringWriter adminBodyWriter = new StringWriter();
    Map<String, Object> bodyContext = new HashMap<>();
    bodyContext.put("subject", adminSub);
    bodyContext.put("bodyMsg", adminBody);
    templateRenderer.render("/templates/upraise/mail/upraise_common_mail_template.vm", bodyContext, adminBodyWriter);
    adminEmail.setTo(null);
    adminEmail.setBcc(toAdmins);
    adminEmail.setSubject(adminSub);
    adminEmail.setBody(adminBodyWriter.toString());
    sender.sendEmail(adminEmail);
    StringWriter userBodyWriter = new StringWriter();
    bodyContext.put("subject", userSub);
    bodyContext.put("bodyMsg", userBody);
    templateRenderer.render("/templates/upraise/mail/upraise_common_mail_template.vm", bodyContext, userBodyWriter);
    userEmail.setTo(null);
    userEmail.setBcc(toUsers);
    userEmail.setSubject(userSub);
    userEmail.setBody(userBodyWriter.toString());
    sender.sendEmail(userEmail);
  }

  @GET
  @Produces({"application/json"})
  @Path("/teamdata/{userName}")
  public Response getTeamsByUser(@PathParam("userName") String userName) throws JSONException {
    User loggedInUser = this.userService.findByUsername(null, userName);
    JSONObject result = new JSONObject();
    JSONArray arr = new JSONArray();
    if (loggedInUser != null) {
      List<Team> teams = this.teamService.getTeamsByUserId(loggedInUser.getId().intValue());

      for (Team team : teams) {
        JSONObject sumObj = new JSONObject();
        sumObj.put("id", team.getId());
        sumObj.put("name", team.getName());
        arr.put(sumObj);
      }

      result.put("teams", arr);
    }

    return Response.ok().entity(result.toString()).build();
  }

  static {
    // Runs once when the class is loaded, so the shared final logger is set before any endpoint
    // can log.
    log = LoggerFactory.getLogger(UserRestService.class);
  }
}
