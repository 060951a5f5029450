/*
 * Converts Objective domain models into the REST beans returned as JSON. build produces the full
 * detail view: it starts from buildShort with key results, then adds attachments, a grading URL,
 * alignment, clone, carry-forward and moved links, sharing, audit users and Jira date formats.
 * buildShort produces the summary used for the main objective, for every related objective shown
 * inside build, and for every search hit in buildSearchResults. Related objectives appear only
 * when the logged-in user may view them, and helper.setOwnerDetails runs on each one first,
 * because buildShort dereferences the owner details.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.rest.v1.common.AttachmentBean;
import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.OwnerBean;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.common.SharingBean;
import com.lantetia.upraise.jira.rest.v1.common.UpRaiseOwnerInfoBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBeanBuilder;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectiveBeanBuilder
{
    /**
     * Collaborators are injected once through the constructor and only read afterwards; i18n
     * supplies the localized labels for status, level and sharing type.
     */
    private final I18nResolver i18n;
    private final UserBeanBuilder userBeanBuilder;
    private final KeyResultBeanBuilder krBeanBuilder;
    private final TeamBeanBuilder teamBeanBuilder;
    private final AttachmentService attachmentService;
    private final ObjectiveHelper helper;
    private final ObjectiveService objectiveService;
    private final UserService userService;
    private final SettingsService settingsService;

    public ObjectiveBeanBuilder(I18nResolver i18n, UserBeanBuilder userBeanBuilder, KeyResultBeanBuilder krBeanBuilder, TeamBeanBuilder teamBeanBuilder,
                                AttachmentService attachmentService, ObjectiveHelper helper, ObjectiveService objectiveService, UserService userService, SettingsService settingsService)
    {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
        this.krBeanBuilder = krBeanBuilder;
        this.teamBeanBuilder = teamBeanBuilder;
        this.attachmentService = attachmentService;
        this.helper = helper;
        this.objectiveService = objectiveService;
        this.userService = userService;
        this.settingsService = settingsService;
    }

    /**
     * Lets a for-each loop run over a collection that may be null by swapping in an empty
     * immutable list, so the loop body simply never runs.
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable)
    {
        return iterable == null ? Collections.<T> emptyList() : iterable;
    }

    /**
     * Builds the detailed view of one objective for loggedInUser, who decides which related
     * objectives are included and whether grades are exposed. The objective must already carry its
     * cycle, owner details, creator and modifier details, and its link collections. Optional lists
     * are set only when they would be non-empty, so callers see an unset field rather than an
     * empty list.
     */
    public ObjectiveBean build(Objective obj, User loggedInUser)
    {
        ObjectiveBean o = buildShort(obj, true);

        // Attachments are looked up by the "OBJ" owner type and the objective ID; each one is
        // copied field by field into an AttachmentBean.
        List<Attachment> attachments = attachmentService.getAllAttachements("OBJ", obj.getID());
        if (attachments != null && attachments.size() > 0) {
            List<AttachmentBean> list = new ArrayList<AttachmentBean>();
            for (Attachment attachment : attachments) {
                AttachmentBean bean = new AttachmentBean(attachment.getId(), attachment.getCreator(), attachment.getCreated(),
                        attachment.getFileName(), attachment.getMimeType(), attachment.getSize());
                list.add(bean);
            }
            o.setAttachments(list);
        }

        // The grading URL is exposed only when at least one grade exists and either the objective
        // is completed or carried forward, or it is ready for grading and some grade was created
        // by the logged-in user. Example: ready for grading, grades by "a" and "b", user "b": the
        // first grade fails, the second sets the flag and the loop stops. With no grades, the URL
        // is never set, whatever the status.
        Boolean isgrading = Boolean.FALSE ;
        for (ObjectiveGrade grade : ObjectiveBeanBuilder.<ObjectiveGrade> emptyIfNull(obj.getObjectiveGrades())) {
            boolean flag = false;
            // The completed and carried-forward test does not depend on the grade, so for those
            // statuses the first grade in the loop already sets the flag.
            if ( Constants.OBJECTIVE_STATUS_COMPLETED == obj.getStatus() || Constants.OBJECTIVE_STATUS_CARRIED_FORWARD == obj.getStatus() ){
                flag = true;
            } else if ( Constants.OBJECTIVE_STATUS_READY_FOR_GRADING == obj.getStatus() && grade.getCreator().equals(loggedInUser.getUsername()) ){
                flag = true;
            }

            if (flag) {
                isgrading = Boolean.TRUE;
                break;
            }
        }

        if ( isgrading ){
            // The absolute URL joins the jira.baseurl application property with a fixed REST path;
            // for ID 42 it ends in "/rest/lantetia-upraise/1.0/okr/objective/42/getgrades".
            String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            o.setGraddingApiUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/objective/" + obj.getID() + "/getgrades");
        }

        // The alignments bean is always attached, even when both of its lists stay unset.
        AlignmentsBean alignmentsBean = new AlignmentsBean();
        // For child alignments the linked end of each link is the contributing objective, so these
        // fill receivesContributionFrom.
        if (obj.getChildObjectiveAlignments() != null && obj.getChildObjectiveAlignments().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> alignments = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getChildObjectiveAlignments()) {
                if (link.getLinkedObject() != null) {
                    // The cast requires that the linked end of a child alignment is an Objective.
                    Objective linkedObj = (Objective) link.getLinkedObject();
                    helper.setOwnerDetails(false, linkedObj);
                    // Owner details are loaded before the permission check and before buildShort,
                    // which reads them; objectives the user cannot view are dropped without
                    // notice.
                    if (linkedObj.hasViewObjectivePermission(loggedInUser)) {
                        com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setCreator(link.getOwner());
                        bean.setId(link.getId());
                        // Related objectives are built without key results, which keeps the nested
                        // summaries small.
                        bean.setLinkedObject(buildShort(linkedObj, false));
                        bean.setWeightage(link.getWeightage());
                        alignments.add(bean);
                    }
                }
            }
            if (alignments.size() > 0) {
                alignmentsBean.setReceivesContributionFrom(alignments);
            }
        }
        // For parent alignments the source end is the objective this one contributes to, so these
        // fill contributesTo; the handling is otherwise the same as for child alignments.
        if (obj.getParentObjectiveAlignments() != null && obj.getParentObjectiveAlignments().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> alignments = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getParentObjectiveAlignments()) {
                if (link.getSourceObject() != null) {
                    Objective linkedObj = (Objective) link.getSourceObject();
                    helper.setOwnerDetails(false, linkedObj);
                    if (linkedObj.hasViewObjectivePermission(loggedInUser)) {
                        com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setCreator(link.getOwner());
                        bean.setId(link.getId());
                        bean.setSourceObject(buildShort(linkedObj, false));
                        bean.setWeightage(link.getWeightage());
                        alignments.add(bean);
                    }
                }
            }
            if (alignments.size() > 0) {
                alignmentsBean.setContributesTo(alignments);
            }
        }
        o.setAlignments(alignmentsBean);

        // The visibility type is a localized label: selected sharing also lists teams and users,
        // sharing with all gives only the label, and any other sharedWith value leaves the type as
        // an empty string.
        SharingBean sharings = new SharingBean();
        String shareWith = "";
        if (obj.getSharedWith() == Objective.SHARED_WITH_SELECTED) {
            shareWith = i18n.getText("upraise.shared.with.selected.users.groups");
            // The team list is set whenever the sharing collection is non-empty, even if every
            // entry has a null team and the list ends up empty.
            if (obj.getObjectiveTeamSharings() != null && obj.getObjectiveTeamSharings().size() > 0) {
                List<TeamBean> teams = new ArrayList<TeamBean>();
                for (ObjectiveTeamSharing ts : obj.getObjectiveTeamSharings()) {
                    if (ts.getTeam() != null) {
                        TeamBean bean = teamBeanBuilder.buildShort(ts.getTeam());
                        teams.add(bean);
                    }
                }
                sharings.setTeams(teams);
            }

            if (obj.getObjectiveSharings() != null && obj.getObjectiveSharings().size() > 0) {
                List<UserBean> users = new ArrayList<UserBean>();
                // Sharing details are filled in before the loop that reads os.getUserDetails();
                // the array holds the same sharing objects that the loop then walks.
                helper.setSharingDetails(obj.getObjectiveSharings().toArray(new ObjectiveSharing[obj.getObjectiveSharings().size()]));
                for (ObjectiveSharing os : obj.getObjectiveSharings()) {
                    if (os.getUsername() != null) {
                        UserBean bean = userBeanBuilder.buildShort(os.getUsername(), null, os.getUserDetails());
                        users.add(bean);
                    }
                }
                sharings.setUsers(users);
            }
        }
        else if (obj.getSharedWith() == Objective.SHARED_WITH_ALL) {
            shareWith = i18n.getText("upraise.shared.with.all");
        }
        sharings.setType(shareWith);
        o.setVisibility(sharings);
        o.setLastPunchedIn(obj.getPunchedIn());
        o.setCreated(obj.getCreated());
        o.setModified(obj.getModified());
        // Creator and modifier are summarized from their usernames plus the user details already
        // attached to the objective.
        UserBean creator = userBeanBuilder.buildShort(obj.getCreator(), null, obj.getCreatorDetails());
        o.setCreator(creator);
        UserBean modifiedBy = userBeanBuilder.buildShort(obj.getModifiedBy(), null, obj.getModifierDetails());
        o.setModifiedBy(modifiedBy);
        // Moved links record cycle changes: the source end is the old cycle and the linked end the
        // new one, each reduced to ID and title. There is no permission check here, and a link is
        // still added when both ends are null.
        if (obj.getMovedLinks() != null && obj.getMovedLinks().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> links = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getMovedLinks()) {
                com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                bean.setCreated(link.getCreated());
                bean.setCreator(link.getOwner());
                bean.setId(link.getId());
                if (link.getSourceObject() != null) {
                    ObjectiveCycle cycle = (ObjectiveCycle) link.getSourceObject();
                    IdNameBean oldCycle = new IdNameBean(cycle.getId(), cycle.getTitle());
                    bean.setSourceObject(oldCycle);
                }
                if (link.getLinkedObject() != null) {
                    ObjectiveCycle cycle = (ObjectiveCycle) link.getLinkedObject();
                    IdNameBean newCycle = new IdNameBean(cycle.getId(), cycle.getTitle());
                    bean.setLinkedObject(newCycle);
                }
                links.add(bean);
            }
            if (links.size() > 0) {
                o.setMovedLinks(links);
            }
        }
        // Clone-from links name their source by ID; entries with an ID of zero or less are
        // skipped, and the others are reloaded without their own links before the permission
        // check. Unlike alignments, these links carry no weightage.
        if (obj.getCloneFromLinks() != null && obj.getCloneFromLinks().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> links = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getCloneFromLinks()) {
                if (link.getSourceId() > 0) {
                    Objective sourceObj = objectiveService.retrieveObjectiveWithoutLinks(link.getSourceId());
                    helper.setOwnerDetails(false, sourceObj);
                    if (sourceObj.hasViewObjectivePermission(loggedInUser)) {
                        com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setCreator(link.getOwner());
                        bean.setId(link.getId());
                        bean.setSourceObject(buildShort(sourceObj, false));
                        links.add(bean);
                    }
                }
            }
            if (links.size() > 0) {
                o.setCloneFromLinks(links);
            }
        }
        // Clone-to links work the same way but follow the linked ID and fill the linked end of the
        // bean.
        if (obj.getCloneToLinks() != null && obj.getCloneToLinks().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> links = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getCloneToLinks()) {
                if (link.getLinkedId() > 0) {
                    Objective linkedObj = objectiveService.retrieveObjectiveWithoutLinks(link.getLinkedId());
                    helper.setOwnerDetails(false, linkedObj);
                    if (linkedObj.hasViewObjectivePermission(loggedInUser)) {
                        com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setCreator(link.getOwner());
                        bean.setId(link.getId());
                        bean.setLinkedObject(buildShort(linkedObj, false));
                        links.add(bean);
                    }
                }
            }
            if (links.size() > 0) {
                o.setCloneToLinks(links);
            }
        }
        // Carry-forward-from links reload the source objective by ID and keep only the objectives
        // the user can view.
        if (obj.getCarryForwardFromLinks() != null && obj.getCarryForwardFromLinks().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> links = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getCarryForwardFromLinks()) {
                if (link.getSourceId() > 0) {
                    Objective sourceObj = objectiveService.retrieveObjectiveWithoutLinks(link.getSourceId());
                    helper.setOwnerDetails(false, sourceObj);
                    if (sourceObj.hasViewObjectivePermission(loggedInUser)) {
                        com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setCreator(link.getOwner());
                        bean.setId(link.getId());
                        bean.setSourceObject(buildShort(sourceObj, false));
                        links.add(bean);
                    }
                }
            }
            if (links.size() > 0) {
                o.setCarryForwardFromLinks(links);
            }
        }
        // Carry-forward-to links reload the linked objective by ID and fill the linked end.
        if (obj.getCarryForwardToLinks() != null && obj.getCarryForwardToLinks().size() > 0) {
            List<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean> links = new ArrayList<com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean>();
            for (ObjectiveLink link : obj.getCarryForwardToLinks()) {
                if (link.getLinkedId() > 0) {
                    Objective linkedObj = objectiveService.retrieveObjectiveWithoutLinks(link.getLinkedId());
                    helper.setOwnerDetails(false, linkedObj);
                    if (linkedObj.hasViewObjectivePermission(loggedInUser)) {
                        com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean bean = new com.lantetia.upraise.jira.rest.v1.okr.ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setCreator(link.getOwner());
                        bean.setId(link.getId());
                        bean.setLinkedObject(buildShort(linkedObj, false));
                        links.add(bean);
                    }
                }
            }
            if (links.size() > 0) {
                o.setCarryForwardToLinks(links);
            }
        }

        // Jira's look-and-feel date patterns, which fall back to defaults when unset, are sent
        // along so the client can format the timestamps in the bean.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

        o.setDateTimeFormat(dateTimeFormat);
        o.setDateFormat(dateFormat);

        return o;
    }

    /**
     * Builds the summary view of an objective; setKeyResults decides whether key results are
     * added. The objective's cycle, status, type and owner details must be non-null, because each
     * of them is dereferenced without a check.
     */
    public ObjectiveBean buildShort(Objective obj, boolean setKeyResults)
    {
        ObjectiveBean o = new ObjectiveBean();
        o.setId(obj.getID());
        // The display key is the ID with a fixed prefix, for example ID 42 gives "OBJ-42".
        o.setKey("OBJ-" + obj.getID());
        o.setTitle(obj.getTitle());
        o.setDescription(obj.getMessage());
        if (obj.getUnit() != null) {
            IdNameBean unit = new IdNameBean(Long.valueOf(obj.getUnit().getId()), obj.getUnit().getName());
            o.setUnit(unit);
        }
        // The status label is looked up with the numeric status appended to the key prefix, for
        // example status 3 gives "upraise.objective.status.3"; level works the same way with its
        // own prefix.
        IdNameBean status = new IdNameBean(Long.valueOf(obj.getStatus().longValue()), i18n.getText("upraise.objective.status." + obj.getStatus()));
        o.setStatus(status);
        IdNameBean cycle = new IdNameBean(obj.getObjectiveCycle().getId(), obj.getObjectiveCycle().getTitle());
        o.setObjectiveCycle(cycle);
        IdNameBean level = new IdNameBean(Long.valueOf(obj.getType().longValue()), i18n.getText("upraise.obj.level." + obj.getType()));
        o.setLevel(level);
        UserBean owner = userBeanBuilder.buildShort(obj.getOwner(), null, obj.getOwnerDetails());
        OwnerBean ownerBean = new OwnerBean();
        ownerBean.setJiraInfo(owner);
        UpRaiseOwnerInfoBean upOwnerBean = new UpRaiseOwnerInfoBean();
        // The full user record is fetched by the key from the owner details, because the owner's
        // designation and teams are not on the objective itself.
        User ownerDetails = userService.findByUsername(null, obj.getOwnerDetails().getKey());
        if (ownerDetails.getDesignation() != null) {
            IdNameBean designation = new IdNameBean(ownerDetails.getDesignation().getId(), ownerDetails.getDesignation().getName());
            upOwnerBean.setOwnerDesignation(designation);
        }
        // The owner's team list is always set and may be empty; the designation is set only when
        // present.
        List<IdNameBean> ownerTeams = new ArrayList<IdNameBean>();
        if (ownerDetails.getTeams() != null) {
            for (Team t : ownerDetails.getTeams()) {
                IdNameBean team = new IdNameBean(t.getId(), t.getName());
                ownerTeams.add(team);
            }
        }
        upOwnerBean.setOwnerTeams(ownerTeams);
        ownerBean.setUpRaiseInfo(upOwnerBean);
        o.setOwner(ownerBean);
        o.setStartDate(obj.getStartDate());
        o.setDueDate(obj.getDueDate());

        ConfidenceStatus confStatus =  obj.getConfidenceStatus();
        ProgressBean progress = null;

        // Progress is rounded to two decimals with HALF_UP, for example 66.6667 becomes 66.67. The
        // BigDecimal is built from the exact binary value of the double, so a value that only
        // looks like a halfway case can round down.
        double percent = new BigDecimal(obj.getProgressPercent()).setScale(2, RoundingMode.HALF_UP).doubleValue();

        // Confidence status is reported only for objectives in the ready or in-progress states
        // that have one; otherwise progress carries only the percentage.
        if ( confStatus != null && ((obj.getStatus() == Constants.OBJECTIVE_STATUS_READY) || (obj.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS)) ){
            IdNameBean confStatusBean = new IdNameBean(Long.valueOf(confStatus.getId()), confStatus.getDisplayName());

            // Boolean.valueOf yields true only for "true" in any case; a missing setting or any
            // other text turns scores off.
            boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
            // The score is included only when scores are enabled and the score is non-null and
            // non-negative: with scores on, a score of 0 is sent, while -1 gives a null score.
            if ( confStatusScoresEnabled && (obj.getConfidenceScore() != null && obj.getConfidenceScore() >= 0) ){
                progress = new ProgressBean(percent, confStatusBean, obj.getConfidenceScore());
            } else {
                progress = new ProgressBean(percent, confStatusBean, null);
            }
        } else {
            progress = new ProgressBean(percent, null, null);
        }
        o.setProgress(progress);

        // Labels are reduced to ID and name and set only when at least one exists.
        if (obj.getLabels() != null && obj.getLabels().size() > 0) {
            List<IdNameBean> labels = new ArrayList<IdNameBean>();
            for (Label l : obj.getLabels()) {
                IdNameBean lb = new IdNameBean(l.getId(), l.getName());
                labels.add(lb);
            }
            o.setLabels(labels);
        }
        // Native key results come first, then those derived from issue links with the objective
        // passed in; the combined list is set only when non-empty.
        if (setKeyResults) {
            List<KeyResultBean> krBeans = new ArrayList<KeyResultBean>();
            List<ObjectiveKeyResult> krs = obj.getObjectiveKeyResults();
            if (krs != null) {
                for (ObjectiveKeyResult kr : krs) {
                    KeyResultBean krb = krBeanBuilder.buildShort(kr);
                    krBeans.add(krb);
                }
            }
            List<ObjectiveLink> krLinks = obj.getObjectiveIssueLinks();
            if (krLinks != null) {
                for(ObjectiveLink ol : krLinks) {
                    KeyResultBean krb = krBeanBuilder.buildShortIssueKR(ol, obj);
                    krBeans.add(krb);
                }
            }

            if (krBeans.size() > 0) {
                o.setKeyResults(krBeans);
            }
        }
        // Only team-level objectives get a team summary, built from the objective's team.
        if (obj.getType() == Constants.OBJ_TYPE_TEAM) {
            TeamBean teamBean = teamBeanBuilder.buildShort(obj.getTeam());
            o.setTeam(teamBean);
        }


        return o;
    }

    /**
     * Wraps one page of search hits. A null result yields an empty page with start, size and total
     * all zero; otherwise the paging numbers are copied unchanged and each objective is summarized
     * with its key results. The objective list must be non-null when results is.
     */
    public SearchResultsBean<ObjectiveBean> buildSearchResults(ObjectiveSearchResult results)
    {
        if (results == null)
            return new SearchResultsBean<ObjectiveBean>(0, 0, 0, new ArrayList<ObjectiveBean>());
        int startAt = results.getStartAt();
        int maxResults = results.getPageSize();
        int total = results.getTotalRows();
        List<Objective> objectives = results.getObjectives();
        List<ObjectiveBean> objectiveResults = new ArrayList<ObjectiveBean>();
        for (Objective obj : objectives) {
            ObjectiveBean o = buildShort(obj, true);
            objectiveResults.add(o);
        }
        SearchResultsBean<ObjectiveBean> beanResults = new SearchResultsBean<ObjectiveBean>(startAt, maxResults, total, objectiveResults);

        // The same Jira date patterns as in the detail view are attached at page level, so they
        // apply to every objective in the page.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

        beanResults.setDateTimeFormat(dateTimeFormat);
        beanResults.setDateFormat(dateFormat);

        return beanResults;
    }
}
