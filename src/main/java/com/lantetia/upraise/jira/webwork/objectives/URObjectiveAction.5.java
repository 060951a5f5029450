/*
 * Validates submitted objectives and keeps their watchers and notifications in line with the
 * objective's sharing settings. doValidation reads request parameters alongside the bound
 * objective and records field errors for title, owner, dates, cycle, team, sharing and weightage,
 * plus page-level permission errors. It also stores the chosen cycle in the objectiveCycle field,
 * which validateObjectiveCycle then reads for its date-range checks. configureWatchers reconciles
 * the watchers of an objective and its key results with the sharing list, and makes sure the
 * creator and, when allowed, the owner are watching. The mail helpers render a Velocity template
 * for users tagged in the description, and split objective watchers into the owner (To) and
 * everyone else (Bcc).
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {
	
    private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
	
    private final ObjectiveCycleService objectiveCycleService;
    private final TemplateRenderer templateRenderer;
    private final UserService userService;
    private final I18nResolver i18n;
    private final TeamService teamService;
    private final SettingsService settingsService;
    private final WatcherService watcherService;

    /**
     * The submitted objective; doValidation dereferences it and its type without checks, so it
     * must be populated before validation runs.
     */
    private Objective objective;
    /**
     * Stored version of the objective being edited; when present, a changed team (type 2) or
     * changed owner (type 3) triggers a create-permission check in doValidation.
     */
    private Objective savedObjective;
    
    /**
     * Cycle chosen in the request; doValidation assigns it only when the id resolves, and
     * validateObjectiveCycle reads it, so that call must come after the assignment.
     */
    private ObjectiveCycle objectiveCycle;
    /**
     * True in the clone flow, which reads the cycle from objectiveCycleId, reports owner errors
     * under objOwner and skips the sharing checks.
     */
    private boolean isCloning;
    private final UnitsService unitsService;
    /**
     * Set from the isChangeType request parameter during validation; Boolean.parseBoolean turns a
     * missing parameter into false.
     */
    private boolean isChangeType = false;

    /**
     * With isEdit false, the creator always starts watching, and the owner does too when
     * sharedWith is 1 or the owner has view permission. With isEdit true, existing watchers are
     * first pruned against the sharing list, and the creator and owner are added only if absent.
     * Entity type 1 is used with objective IDs and 2 with key result IDs.
     */
    private void configureWatchers(Objective objective, boolean isEdit) {
        if (isEdit) {
            List<ObjectiveSharing> objSharings = objective.getObjectiveSharings();

            List<Watcher> watchers = watcherService.getAllWatcherForEntity(objective.getID(), 1);
            for (Watcher watcher : watchers) {
                boolean isObjectiveShared = false;
                // Objective watchers are pruned only when sharedWith is 3. A watcher is kept if
                // any ObjectiveSharing has the same username, so an empty sharing list stops every
                // objective watcher.
                if (objective.getSharedWith().intValue() == 3) {
                    for (ObjectiveSharing sharing : objSharings) {
                        if (sharing.getUsername().equals(watcher.getUser().getUsername())) {
                            isObjectiveShared = true;
                        }
                    }
                    if (!isObjectiveShared) {
                        watcherService.stopWatching(watcher);
                    }
                }
            }
            List<ObjectiveKeyResult> okrs = objective.getObjectiveKeyResults();
            for (ObjectiveKeyResult okr : okrs) {
                List<Watcher> okrWatchers = watcherService.getAllWatcherForEntity(okr.getID(), 2);
                for (Watcher watcher : okrWatchers) {
                    boolean isObjectiveShared = false;
                    // Key result watchers are pruned under the opposite condition, when sharedWith
                    // is not 3, using the same username match against the sharing list.
                    if (objective.getSharedWith().intValue() != 3) {
                        for (ObjectiveSharing sharing : objSharings) {
                            if (sharing.getUsername().equals(watcher.getUser().getUsername())) {
                                isObjectiveShared = true;
                            }
                        }
                        if (!isObjectiveShared) {
                            watcherService.stopWatching(watcher);
                        }
                    }
                }
            }
            // Scans the same list fetched at the start, not a fresh query made after the
            // stopWatching calls above.
            boolean isOwnerWatching = false;
            for (Watcher watcher : watchers) {
                if (watcher.getUser().getUsername().equals(objective.getOwner())) {
                    isOwnerWatching = true;
                    break;
                }
            }
            // The owner watcher passes the objective's modifiedBy as the fifth Watcher argument,
            // whereas the creator watcher passes the creator's own username.
            User ownerUser = userService.findByUsername(null, objective.getOwner());
            if (objective.getSharedWith().intValue() == 1 || objective.hasViewObjectivePermission(ownerUser)) {
                if (!isOwnerWatching) {
                    Watcher watcherOwner = new Watcher(null, objective.getID(), ownerUser, 1, objective.getModifiedBy(), null);
                    watcherService.startWatching(watcherOwner);
                }
            }
            boolean isCreatorWatching = false;
            for (Watcher watcher : watchers) {
                if (watcher.getUser().getUsername().equals(objective.getCreator())) {
                    isCreatorWatching = true;
                    break;
                }
            }
            // The creator's watcher is added regardless of the sharing settings.
            if (!isCreatorWatching) {
                User user = userService.findByUsername(null, objective.getCreator());
                Watcher watcherCreator = new Watcher(null, objective.getID(), user, 1, user.getUsername(), null);
                watcherService.startWatching(watcherCreator);
            }
        } else {
            User user = userService.findByUsername(null, objective.getCreator());
            Watcher watcherCreator = new Watcher(null, objective.getID(), user, 1, user.getUsername(), null);
            watcherService.startWatching(watcherCreator);
            User ownerUser = userService.findByUsername(null, objective.getOwner());
            if (objective.getSharedWith().intValue() == 1 || objective.hasViewObjectivePermission(ownerUser)) {
                Watcher watcherOwner = new Watcher(null, objective.getID(), ownerUser, 1, user.getUsername(), null);
                watcherService.startWatching(watcherOwner);
            }
        }
    }

    /**
     * Send an email to the users tagged in the description of the Objective
     *
     * @param objective
     * @param taggedUsers
     * @throws RenderingException
     * @throws IOException
     */
    private void sendTaggedUsersMail(Objective objective, List<String> taggedUsers) throws RenderingException, IOException {
        // The sender shown in the mail is the logged-in user submitting this request, not
        // objective.getCreator().
        ApplicationUser creator = getLoggedInUser();
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());

        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        // Avatar URLs are keyed by a size string built as pixels + "x" + pixels from the medium
        // size; the map value is cast to String.
        String avatarSourceUrl = (String) creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

        User creatorUser = userService.findByUsername(null, creator.getKey());
        Designation creatorDesignation = creatorUser.getDesignation();

        // The subject and content0 to content4 are localized strings; content2 and content4
        // receive the objective ID and base URL so the template can link back to the objective.
        final String finalTitle = i18n.getText("upraise.user.tagged.objective.description.subject", creatorDetails.getDisplayName(), objective.getTitle());

        StringWriter w = new StringWriter();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("creatorDetails", creatorDetails);
        params.put("creatorDesignation", creatorDesignation);
        params.put("baseUrl", baseUrl);
        params.put("avatarBaseUrl", avatarSourceUrl);
        // These four flags select which variant of the shared user_tagged_body template renders;
        // only the objective-description flag is true here.
        params.put("isObjectiveDescription", true);
        params.put("isObjectiveComment", false);
        params.put("isFeedbackDescription", false);
        params.put("isFeedbackComment", false);

        params.put("content0", i18n.getText("upraise.user.tagged.objective.description.subject1", objective.getTitle()));
        params.put("content1", i18n.getText("upraise.user.tagged.objective.description.body1", creatorDetails.getDisplayName()));
        params.put("content2", i18n.getText("upraise.user.tagged.objective.description.body2", objective.getTitle(), objective.getID().toString(), baseUrl));
        // The description is passed through decryptTaggedUsersFromMessage before it is embedded as
        // content3.
        params.put("content3", userService.decryptTaggedUsersFromMessage(objective.getMessage()));
        params.put("content4", i18n.getText("upraise.user.tagged.objective.description.body3", objective.getID().toString(), baseUrl));

        // Rendering writes into w; a RenderingException or IOException propagates to the caller
        // and is not caught here.
        templateRenderer.render("/templates/upraise/mail/user_tagged_body.vm", params, w);

        EmailMessage emailMessage = new EmailMessage();
        emailMessage.setEmailType(2);

        // Tagged users go only into Bcc, deduplicated by the HashSet, so recipients don't see each
        // other; no To is set.
        Set<String> bccUser = new HashSet<String>();
        for (String user : taggedUsers) {
            bccUser.add(user);
        }
        emailMessage.setBcc(bccUser);

        emailMessage.setSubject(finalTitle);
        emailMessage.setBody(w.toString());
        MailSender sender = new MailSender();
        sender.sendEmail(emailMessage);
    }

    /**
     * Collects every error instead of stopping at the first, so one submission can report several
     * problems together. Field errors are keyed by form input IDs, and these differ between the
     * normal and cloning flows.
     */
    @Override
    protected void doValidation() {
        HttpServletRequest request = getHttpRequest();

        // A blank title gets the required error; a title of 256 characters or more gets the
        // 255-limit error.
        if (StringUtils.isBlank(objective.getTitle())) {
            addError("title", i18n.getText("upraise.title.required"));
        }else if(objective.getTitle().length() > 255){
        	addError("title", i18n.getText("upraise.max.255.char.limit"));
        }
        isChangeType = Boolean.parseBoolean(request.getParameter("isChangeType"));

        String ownerInputId = "owner";
        if (isCloning) {
            ownerInputId = "objOwner";
        }
        if (StringUtils.isBlank(objective.getOwner())) {
            addError(ownerInputId, i18n.getText("upraise.this.field.required"));
        } else {
            // Owner checks run in order: missing Jira user, inactive user, then, only with
            // multiple units enabled, membership in the objective's unit. A null unit is passed to
            // isUserInUnit as null.
            ApplicationUser ownerDetails = getUserManager().getUserByKey(objective.getOwner());
            if (null == ownerDetails) {
                addError(ownerInputId, i18n.getText("upraise.jira.user.deleted"));
            } else if (!ownerDetails.isActive()) {
                addError(ownerInputId, i18n.getText("upraise.jira.user.disabled"));
            }else if(isSupportMultipleUnits()) {
            	User owner = userService.findByUsername(null, objective.getOwner());
            	// If the owner has no Upraise user record, the unit check is skipped.
            	if(owner!=null && !unitsService.isUserInUnit(owner.getId(), objective.getUnit()!=null ? Integer.valueOf(objective.getUnit().getId()) : null)) {
            		addError(ownerInputId, i18n.getText("upraise.user.not.in.obj.unit"));
            	}
            }
        }

        String dueDateStr = request.getParameter("dueDate");
        String cycleIdStr = null;
        if(!isCloning ){
        	cycleIdStr = request.getParameter("objectiveCycle.id");
        }else{
        	cycleIdStr = request.getParameter("objectiveCycleId");
        }
        String statusStr = request.getParameter("objectiveStatus");

        Long cycleId = null;
        Integer status = null;

        Calendar currentCal = Calendar.getInstance();
        currentCal.add(Calendar.DATE, 0);
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 0);
        currentCal.set(Calendar.MILLISECOND, 0);

        boolean isSharingObj = false;
        // isSharing marks a sharing-only submission; when true, due-date, date-order, status and
        // cycle-date checks are skipped. A missing or blank parameter means false.
        String isSharingStr = request.getParameter("isSharing");
        if (StringUtils.isNotBlank(isSharingStr)) {
            isSharingObj = Boolean.parseBoolean(isSharingStr);
        }
        
        String startDateStr = request.getParameter("startDate");
        // The raw start date is parsed only to test its format against the dd/MMM/yyyy pattern;
        // the parsed value is discarded and objective.getStartDate() is used for the later checks.
        try{
        	DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
        }catch(Exception e){
        	addError("startDate", i18n.getText("upraise.date.invalid.format"));
        }
        
        if (objective.getStartDate() == null) {
        	addError("startDate", i18n.getText("upraise.this.date.required"));
        }
        
        // Start after due is an error only when both dates are set; equal dates pass because
        // after() is strict.
        if(!isSharingObj && objective.getDueDate() != null && objective.getStartDate() != null && objective.getStartDate().after(objective.getDueDate())){
        	addError("dueDate", i18n.getText("upraise.end.date.before.start"));
        }

        // Type 2 objectives need a team whose unit matches the objective's unit. Both units null
        // passes, exactly one null fails, and otherwise the IDs are compared.
        if (objective.getType().intValue() == 2) {
            if (objective.getTeam() == null) {
                addError("team", i18n.getText("upraise.this.field.required"));
            } else {
                Unit teamUnit = objective.getTeam().getUnit();
                Unit objUnit = objective.getUnit();
                if(objUnit != null && teamUnit == null || 
              		(objUnit == null && teamUnit != null) ||
                  	(objUnit != null && teamUnit != null && objUnit.getId() != teamUnit.getId())){
                  	addError("team", i18n.getText("upraise.obj.team.diff.unit.error"));
              	}
            }
        }
        
        // NumberUtils.toLong returns 0 for a non-numeric id, which the > 0 test below treats the
        // same as a missing cycle.
        if (!StringUtils.isBlank(cycleIdStr)) {
            cycleId = NumberUtils.toLong(cycleIdStr);
        }
        ObjectiveCycle objectiveCycle = (cycleId != null && cycleId > 0) ? objectiveCycleService.findById(cycleId) : null;
        // Cycle errors are reported under the selector of whichever form is in use.
        String cycleIdSelectorId = (isCloning ? "objectiveCycleId" : "select_objective_cycle");
        if (objectiveCycle == null) {
            addError(cycleIdSelectorId, i18n.getText("upraise.this.field.required"));
        } else {
            this.objectiveCycle = objectiveCycle;
            // validateObjectiveCycle reads this.objectiveCycle, so the field is set just before
            // the call.
            validateObjectiveCycle(cycleIdSelectorId, true, isSharingObj, true);
        }

        if (!isSharingObj) {
            if (!StringUtils.isBlank(statusStr)) {
                status = NumberUtils.toInt(statusStr);
                // On an existing objective (ID > 0), a submitted status of 3 or 4 is rejected,
                // with the error attached to the title field.
                if (objective.getID() != null && objective.getID() > 0 && (status.equals(3) || status.equals(4))) {
                    addError("title", i18n.getText("upraise.invalid.objective.edit"));
                }
            }
        }
        
        // Sharing rules are skipped when cloning. With sharedWith 3, the listed usernames must be
        // active Jira users. Only if all of them are, and multiple units are enabled, are they
        // also checked for membership in the objective's unit.
        if (!isCloning) {
            if (objective.getSharedWith() == null) {
                addError("objSharedWithOptions", i18n.getText("upraise.objective.should.be.shared.with.atleast.one.user"));
            } else if (objective.getSharedWith().equals(3)) {
                if (objective.getObjectiveSharings() != null) {
                	StringBuilder sb = new StringBuilder();
                    for (ObjectiveSharing share : objective.getObjectiveSharings()) {
                        if (StringUtils.isNotBlank(share.getUsername())) {
                            ApplicationUser sDetails = getUserManager().getUserByKey(share.getUsername().trim());
                            if (null == sDetails || !sDetails.isActive()){
                            	// Names are joined with ", ", so two invalid users a and b appear
                            	// as "a, b" in the message.
                            	if(sb.toString().length()>0){
                            		sb.append(", ");
                            	}
                            	sb.append(share.getUsername());
                            }
                        }
                    }
                    
                    if(sb.toString().length() > 0){
                    	addError("objectiveSharings", i18n.getText("upraise.jira.users.disabled.or.deleted", sb.toString()));
                    }else if(isSupportMultipleUnits()){
                    	Integer objUnitId = objective.getUnit() !=null ? Integer.valueOf(objective.getUnit().getId()) : null;
                    	for (ObjectiveSharing share : objective.getObjectiveSharings()) {
                            if (StringUtils.isNotBlank(share.getUsername())) {
                            	User usr = userService.findByUsername(null, share.getUsername().trim());
                            	if(usr!=null && !unitsService.isUserInUnit(usr.getId(), objUnitId)){
                            		if(sb.toString().length()>0){
                                		sb.append(", ");
                                	}
                                	sb.append(share.getUsername());
                            	}
                            }
                        }
                    	
                    	if(sb.toString().length() > 0){
                        	addError("objectiveSharings", i18n.getText("upraise.users.not.in.obj.unit", sb.toString()));
                        }
                    }
                }
                // Team sharings are checked whenever multiple units are enabled, independently of
                // the user checks above. Each team is reloaded by ID and compared using the same
                // unit rule as type 2 objectives.
                if(isSupportMultipleUnits() && objective.getObjectiveTeamSharings()!=null) {
                	Unit objUnit = objective.getUnit();
                	StringBuilder sb = new StringBuilder();
                	for(ObjectiveTeamSharing share: objective.getObjectiveTeamSharings()) {
                		if(share.getTeam()!=null) {
                			Team t = teamService.getByIdLighter(share.getTeam().getId());
                			if(t!=null) {
                				Unit teamUnit = t.getUnit();
                				if(objUnit != null && teamUnit == null || 
                                	(objUnit == null && teamUnit != null) ||
                                	(objUnit != null && teamUnit != null && objUnit.getId() != teamUnit.getId())){
                					if(sb.toString().length()>0){
                						sb.append(", ");
                					}
                            		sb.append(t.getName());
                                }
                			}
                		}
                	}
                	
                	if(sb.toString().length() > 0){
                    	addError("objectiveTeamSharings", i18n.getText("upraise.teams.not.in.obj.unit", sb.toString()));
                    }
                }
            }
        }

        if (!isSharingObj) {
            // The due date is format-checked here and its presence is checked below, both only for
            // non-sharing submissions.
            try {
                 DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
            } catch (Exception e) {
                addError("dueDate", i18n.getText("upraise.date.invalid.format"));
            }
        }

        if (!isSharingObj && objective.getDueDate() == null) {
            addError("dueDate", i18n.getText("upraise.this.date.required"));
        }
        
        // Weightage Validation
        Long contributesToObjectiveId = NumberUtils.toLong(request.getParameter("contributesToObjId"));
        if (contributesToObjectiveId > 0) {
            String wtgStr = request.getParameter("weightage");
            if (StringUtils.isBlank(wtgStr)) {
                addError("weightage", i18n.getText("upraise.this.field.required"));
            } else {
                try {
                    int wtg = Integer.parseInt(wtgStr);
                    if (wtg < 0 || wtg > 10) {
                        addError("weightage", i18n.getText("upraise.invalid.weightage"));
                    }
                } catch (NumberFormatException e) {
                    addError("weightage", i18n.getText("upraise.invalid.weightage"));
                }
            }
        }
        
        User loggedInUpraiseUser = getLoggedInUpraiseUser();
        // The logged-in user is reloaded through findByUsername so that the permission checks use
        // that User record.
        User loggedInUser = userService.findByUsername(null, loggedInUpraiseUser.getUsername());
        // Edits re-check create permission only when a type 2 objective changes team or a type 3
        // objective changes owner compared with savedObjective. Type 1 edits, and edits without a
        // savedObjective, add no permission error here.
        if (objective.getID() != null && objective.getID() > 0) {
        	if(objective.getType().intValue() != 1 && savedObjective!=null) {
        		if(objective.getType().intValue() == 2) {
                	if(objective.getTeam() != null && savedObjective.getTeam() != null && !objective.getTeam().getId().equals(savedObjective.getTeam().getId())) {
                		if (!OkrPermission.hasCreateTeamObjectivePermission(loggedInUser, objective)) {
                			addErrorMessage(i18n.getText("upraise.objective.create.permission.error.message." + objective.getType()));
                        }
                	}
                }else if(objective.getType().intValue() == 3) {
                	if(StringUtils.isNotBlank(objective.getOwner()) && StringUtils.isNotBlank(savedObjective.getOwner()) && !objective.getOwner().equals(savedObjective.getOwner())) {
                		if (!OkrPermission.hasCreateIndividualObjectivePermission(loggedInUser, objective)) {
                			addErrorMessage(i18n.getText("upraise.objective.create.permission.error.message." + objective.getType()));
                        }
                	}
                }
        	}
        } else {
        	// New objectives need the setting for their type to be enabled: type 1 reads the
        	// company key, type 2 the team key, and any other type the individual key.
        	// Boolean.valueOf yields false for a null or unrecognized value.
        	String okrTypeEnabledKey = "";
        	if(objective.getType().intValue() == 1) {
        		okrTypeEnabledKey = "OKR_TYPE_COMPANY_ENABLED";
        	}else {
        		okrTypeEnabledKey = objective.getType().intValue() == 2 ? "OKR_TYPE_TEAM_ENABLED" : "OKR_TYPE_INDIVIDUAL_ENABLED";
        	}
        	boolean okrTypeEnabled = Boolean.valueOf(settingsService.get(okrTypeEnabledKey));
        	
        	if (!OkrPermission.hasCreateObjectivePerm(loggedInUser, objective, objective.getType(), okrTypeEnabled)) {
        		// Clone failures get a generic message; other failures get a type-specific key
        		// made by appending the type, so type 2 uses the key ending in ".2".
        		if (isCloning) {
        			addErrorMessage(i18n.getText("upraise.obj.common.permission.error", i18n.getText("upraise.clone.small.text")));
        		} else {
        			addErrorMessage(i18n.getText("upraise.objective.create.permission.error.message." + objective.getType()));
        		}
            }
        }
    }


    /**
     * Requires objectiveCycle to be non-null. Cycles with status 3 or 4 can't take objectives. The
     * due date, and the start date when validateStartDate is set, must lie within the cycle's
     * start and end dates; the bounds themselves pass because before() and after() are strict.
     * Nothing is checked for sharing submissions.
     */
    private void validateObjectiveCycle(String cycleIdSelectorId, boolean checkUserPerm, boolean isSharingObj, boolean validateStartDate) {
        if (!isSharingObj) {
            if (objectiveCycle.getStatus().equals(4) || objectiveCycle.getStatus().equals(3)) {
                addError("title", i18n.getText("upraise.cant.add.to.this.cycle"));
            }
            if (objectiveCycle.getStartDate() != null && objectiveCycle.getEndDate() != null && objective.getDueDate() != null
                    && (objective.getDueDate().before(objectiveCycle.getStartDate())
                    || (objective.getDueDate().after(objectiveCycle.getEndDate())))) {
                addError("dueDate", i18n.getText("upraise.should.be.between.start.and.end.date"));
            }
            if (validateStartDate && objectiveCycle.getStartDate() != null && objectiveCycle.getEndDate() != null && objective.getStartDate() != null
                    && (objective.getStartDate().before(objectiveCycle.getStartDate())
                    || (objective.getStartDate().after(objectiveCycle.getEndDate())))) {
	            addError("startDate", i18n.getText("upraise.should.be.between.start.and.end.date"));
        	}
        }
    }

    /**
     * Picks the type's enabled flag from the inherited okrType*Enabled fields rather than from
     * settingsService: type 1 uses the company flag, 2 the team flag, and anything else the
     * individual flag.
     */
    private boolean checkAllowAddObjectiveAction(User loggedInUser, Integer type, Objective objective) {
    	
    	Boolean okrTypeEnabled = false;
    	if(Integer.valueOf(1).equals(type)) {
    		okrTypeEnabled = okrTypeCompanyEnabled;
    	}else {
    		okrTypeEnabled = Integer.valueOf(2).equals(type) ? okrTypeTeamEnabled : okrTypeIndividualEnabled;
    	}
    	
        return OkrPermission.hasCreateObjectivePerm(loggedInUser, objective, type, okrTypeEnabled);
    }
    
    /**
     * Sends up to two mails built on one EmailMessage: first the owner, if watching, in To, then
     * every other watcher in Bcc. Watchers with no user are skipped. Any exception is logged and
     * swallowed, so a notification failure doesn't fail the caller.
     */
    private void filterUsersForEmailNotification(Objective created, boolean isEditObjective, boolean isDeleteObjective) {
    	try {
    		EmailMessage emailMessage = new EmailMessage();
			emailMessage.setFrom(getLoggedInUser().getKey());
			emailMessage.setEmailType(2);
			Set<String> allAssignedUserKeys = new HashSet<String>();
			Set<String> allSharedUserKeys = new HashSet<String>();

			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(created.getID(), 1);
			for (Watcher watcher : allWatchers) {
				if(watcher.getUser() != null) {
					if(watcher.getUser().getUsername().equals(created.getOwner())) {
						allAssignedUserKeys.add(watcher.getUser().getUsername());
					} else {
						allSharedUserKeys.add(watcher.getUser().getUsername());
					}
				}
			}
			
			emailMessage.setTo(allAssignedUserKeys);
			// The same message object is reused, so Bcc is cleared before the owner mail and To is
			// cleared before the shared mail.
			emailMessage.setBcc(null);

			if (allAssignedUserKeys.size() > 0) {
				sendObjectiveAssignedMail(emailMessage, created, isEditObjective, isDeleteObjective, false);
			}

			emailMessage.setTo(null);
			emailMessage.setBcc(allSharedUserKeys);
			if(allSharedUserKeys.size() > 0) {
				sendObjectiveSharedMail(created, emailMessage, isEditObjective, isDeleteObjective);
			}
    	} catch(Exception ex) {
    		log.error("Exception while sending Objective email", ex);
    	}
    }
    
}
