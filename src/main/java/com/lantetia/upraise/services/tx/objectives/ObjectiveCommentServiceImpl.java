/*
 * Handles objective comments by passing storage to ObjectiveCommentDAO and then running side
 * effects on the stored result. Create and update first widen the objective's sharing so that
 * users named in the comment can view it. They then mail the objective's watchers, with the owner
 * getting one template and the other watchers another, and finally mail the users tagged in the
 * comment text. Delete reads the comment before removing it so the same watcher mail can go out
 * with a delete subject. The mail builders rewrite the messages on the passed comment and
 * objective in place, and later steps in the same call see that rewritten text.
 */
package com.lantetia.upraise.services.tx.objectives;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.dao.objectives.ObjectiveCommentDAO;
import com.lantetia.upraise.models.common.CommentSharing;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveCommentServiceImpl implements ObjectiveCommentService {
    final private static Logger log = LoggerFactory.getLogger(ObjectiveCommentServiceImpl.class);
    private final ObjectiveCommentDAO ocDAO;
    private final UserService userService;
    private final I18nResolver i18n;
    private final TemplateRenderer templateRenderer;
    private final WatcherService watcherService;

    /**
     * Collaborators arrive through the constructor and are not checked for null, so each must be
     * supplied because the methods below dereference all of them.
     */
    public ObjectiveCommentServiceImpl(ObjectiveCommentDAO ocDAO, UserService userService, I18nResolver i18n, TemplateRenderer templateRenderer, WatcherService watcherService) {
        this.ocDAO = ocDAO;
        this.userService = userService;
        this.i18n = i18n;
        this.templateRenderer = templateRenderer;
        this.watcherService = watcherService;
        
    }

    /**
     * Plain pass-through to the DAO; deleteObjectiveComment also uses it to load a comment before
     * removing it.
     */
    @Override
    public ObjectiveComment getObjectiveComment(Integer objectiveCommentId) {
        return ocDAO.getObjectiveComment(objectiveCommentId);
    }

    @Override
    public ObjectiveComment createObjectiveComment(ObjectiveComment objectiveComment, boolean isCreate) {
        // From here on the DAO result is used, not the argument, so the sharing, watcher and mail
        // steps all work on the stored comment and its objective.
        ObjectiveComment comment = ocDAO.createObjectiveComment(objectiveComment, isCreate);
        // Sharing is widened for every created comment, whatever its event value, before the event
        // check below.
        updateObjectiveSharing(comment);
        // event 1: comment added
        if (comment.getEvent().intValue() == Constants.OBJ_COMMENT_EVENT_DEFAULT) {
            // The creator is made a watcher of the objective before sendEmailNotification reads
            // that objective's watchers.
            User creatorUser = userService.findByUsername(null, comment.getCreator());
            Watcher watcherOwner = new Watcher(null, comment.getObjective().getID(), creatorUser, Constants.WATCH_OBJECTIVE,
                    creatorUser.getUsername(), null);
            watcherService.startWatching(watcherOwner);
            sendEmailNotification(comment, false, false);

            // Tags are read from the original message rather than getMessage, which
            // sendEmailNotification has just replaced with its decrypted form.
            List<String> taggedUsers = Util.getTaggedUsersInMessage(comment.getOriginalMessage());

            if (taggedUsers != null && taggedUsers.size() > 0) {
                // The typed catches only choose the log text; the final Throwable catch means any
                // failure in the tagged mail still lets the created comment be returned.
                try {

                    sendCommentTaggedUsersMail(comment, taggedUsers);

                }
                catch (RenderingException e) {
                    log.error("Failed to render the email template", e);
                }
                catch (IOException e) {
                    log.error("Failed to send the email to tagged users", e);
                }
                catch (Throwable e) {
                    log.error("Failed to send the email to tagged users", e);
                }
            }
        }

        // Returned for every event value; a comment whose event is not the default gets its
        // sharing updated but no watcher entry and no mail.
        return comment;
    }

    /**
     * Renders objective_comment_body.vm with the creator's details, avatar and designation, the
     * objective, its type label and page name, and the comment. It then sends the mail to whatever
     * recipients sendEmailNotification has already set on emailMessage.
     */
    private void sendObjectiveAssignedMail(EmailMessage emailMessage, ObjectiveComment objectiveComment,
            Objective objective, boolean isEdit, boolean isDelete) throws RenderingException, IOException {
        // The base url is read from the application properties on each call and handed to the
        // template for building links.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        UserDetails messageCreatorUserDetails = userService.findJiraUser(objectiveComment.getCreator(),
                objectiveComment.getCreator());
        // The avatar map is keyed by width-x-height strings, so a 32-pixel size looks up "32x32";
        // without that key avatarSourceUrl is null.
        int size = Avatar.Size.MEDIUM.getPixels();
        String avatarSourceUrl = messageCreatorUserDetails.getAvatarUrls().get(size + "x" + size);
        // Holds the comment creator's designation; the empty Designation stays when no User is
        // found for the creator, so the template always gets a value.
        Designation objectiveOwnerDesignation = new Designation();
        if (userService.findByUsername(null, objectiveComment.getCreator()) != null) {
            User objectiveOwner = userService.findByUsername(null, objectiveComment.getCreator());
            objectiveOwnerDesignation = objectiveOwner.getDesignation();
        }
        // Any type other than 1, 2 or 3 leaves both the type label and the page name as empty
        // strings.
        String redirectTo = "";
        String objectiveTypeStr = "";
        // objective types: 3 individual, 2 team, 1 company
        if (objective.getType().intValue() == 3) {
            objectiveTypeStr = i18n.getText("upraise.personal.text");
            redirectTo = "Individual";
        }
        else if (objective.getType().intValue() == 2) {
            objectiveTypeStr = i18n.getText("upraise.team.text");
            redirectTo = "Team";
        }
        else if (objective.getType().intValue() == 1) {
            objectiveTypeStr = i18n.getText("upraise.company.text");
            redirectTo = "Company";
        }
        // Both messages are replaced in place on the passed objects, so the caller's objective and
        // comment keep the decrypted text after this returns.
        objective.setMessage(userService.decryptTaggedUsersFromMessage(objective.getMessage()));
        objectiveComment.setMessage(userService.decryptTaggedUsersFromMessage(objectiveComment.getMessage()));
        StringWriter messageBody = new StringWriter();
        Map<String, Object> bodyContext = new HashMap<String, Object>();
        bodyContext.put("creatorDetails", messageCreatorUserDetails);
        bodyContext.put("creatorDesignation", objectiveOwnerDesignation);
        bodyContext.put("objective", objective);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);
        bodyContext.put("isEditComment", isEdit);
        bodyContext.put("isDeleteComment", isDelete);
        bodyContext.put("objectiveType", objectiveTypeStr);
        bodyContext.put("redirectTo", redirectTo);
        bodyContext.put("comment", objectiveComment);
        // Rendering and sending failures propagate to sendEmailNotification, which logs them.
        templateRenderer.render("/templates/upraise/mail/objective_comment_body.vm", bodyContext, messageBody);

        // The added subject is the default. isEdit is checked first, so when both flags are true
        // the edited subject is used.
        String messageTitle = i18n.getText("upraise.assigned.objective.comment.added.subject",
                new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveTypeStr });
        if (isEdit) {
            messageTitle = i18n.getText("upraise.edited.comment.assigned.objective.subject",
                    new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveTypeStr });
        }
        else if (isDelete) {
            messageTitle = i18n.getText("upraise.deleted.comment.assigned.objective.subject",
                    new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveTypeStr });
        }

        emailMessage.setSubject(messageTitle);
        emailMessage.setBody(messageBody.toString());
        // A new MailSender is created for each mail; recipients, subject and body all come from
        // emailMessage.
        MailSender mailSender = new MailSender();
        mailSender.sendEmail(emailMessage);
    }

    /**
     * Follows the same steps as sendObjectiveAssignedMail for the watchers who are not the owner.
     * It also passes the owner's details and an owner label, renders
     * objective_comment_shared_body.vm, and fixes the subject before rendering.
     */
    private void sendObjectiveSharedMail(EmailMessage emailMessage, ObjectiveComment objectiveComment,
            Objective objectiveItem, boolean isEdit, boolean isDelete) throws RenderingException, IOException {

        UserDetails objectiveOwnerDetails = userService.findJiraUser(objectiveItem.getOwner(), objectiveItem.getOwner());
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        StringWriter messageBody = new StringWriter();
        UserDetails messageCreatorUserDetails = userService.findJiraUser(objectiveComment.getCreator(),
                objectiveComment.getCreator());
        int size = Avatar.Size.MEDIUM.getPixels();
        String avatarSourceUrl = messageCreatorUserDetails.getAvatarUrls().get(size + "x" + size);
        Designation objectiveOwnerDesignation = new Designation();
        if (userService.findByUsername(null, objectiveComment.getCreator()) != null) {
            User objectiveOwner = userService.findByUsername(null, objectiveComment.getCreator());
            objectiveOwnerDesignation = objectiveOwner.getDesignation();
        }
        String objectiveTypeStr = "";
        String ownerType = "";
        String redirectTo = "";
        // Individual objectives (3) link to ListAll here instead of Individual and get the owner
        // label, while team and company objectives get the responsible label.
        if (objectiveItem.getType().intValue() == 3) {
            objectiveTypeStr = i18n.getText("upraise.personal.text");
            ownerType = i18n.getText("upraise.owner.text");
            redirectTo = "ListAll";
        }
        else if (objectiveItem.getType().intValue() == 2) {
            objectiveTypeStr = i18n.getText("upraise.team.text");
            ownerType = i18n.getText("upraise.responsible.text");
            redirectTo = "Team";
        }
        else if (objectiveItem.getType().intValue() == 1) {
            objectiveTypeStr = i18n.getText("upraise.company.text");
            ownerType = i18n.getText("upraise.responsible.text");
            redirectTo = "Company";
        }
        // When sendEmailNotification calls this after sendObjectiveAssignedMail, the objects are
        // the same ones, so the text decrypted here is what the assigned mail already left on
        // them.
        objectiveItem.setMessage(userService.decryptTaggedUsersFromMessage(objectiveItem.getMessage()));
        objectiveComment.setMessage(userService.decryptTaggedUsersFromMessage(objectiveComment.getMessage()));

        Map<String, Object> bodyContext = new HashMap<String, Object>();
        bodyContext.put("creatorDetails", messageCreatorUserDetails);
        bodyContext.put("creatorDesignation", objectiveOwnerDesignation);
        bodyContext.put("ownerDetails", objectiveOwnerDetails);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);
        bodyContext.put("isEditComment", isEdit);
        bodyContext.put("isDeleteComment", isDelete);
        bodyContext.put("objective", objectiveItem);
        bodyContext.put("objectiveType", objectiveTypeStr);
        bodyContext.put("ownerLabel", ownerType);
        bodyContext.put("redirectTo", redirectTo);
        bodyContext.put("comment", objectiveComment);

        String messageTitle = i18n.getText("upraise.shared.objective.comment.added.subject",
                new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveTypeStr });
        if (isEdit) {
            messageTitle = i18n.getText("upraise.edited.comment.shared.objective.subject",
                    new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveTypeStr });
        }
        else if (isDelete) {
            messageTitle = i18n.getText("upraise.deleted.comment.shared.objective.subject",
                    new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveTypeStr });
        }
        templateRenderer.render("/templates/upraise/mail/objective_comment_shared_body.vm", bodyContext, messageBody);

        emailMessage.setSubject(messageTitle);
        emailMessage.setBody(messageBody.toString());
        MailSender mailSender = new MailSender();
        mailSender.sendEmail(emailMessage);
    }

    /**
     * Splits the objective's watchers into the owner and everyone else and sends each group its
     * mail through one shared EmailMessage, with the comment creator as sender. The edit and
     * delete flags pass through so that templates and subjects show whether the comment was added,
     * edited or deleted.
     */
    private void sendEmailNotification(ObjectiveComment objectiveComment, boolean isEdit, boolean isDelete) {
        try {
            Objective tempObjective = objectiveComment.getObjective();
            EmailMessage emailMessage = new EmailMessage();
            emailMessage.setFrom(objectiveComment.getCreator());
            emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);
            // Sets drop repeated usernames, so a user who watches twice gets one copy.
            Set<String> assignedUserKeys = new HashSet<String>();
            Set<String> sharedUserKeys = new HashSet<String>();
            List<Watcher> watchers = watcherService.getAllWatcherForEntity(tempObjective.getID(), Constants.WATCH_OBJECTIVE);
            // the owner gets the assigned mail, every other watcher the shared one
            for (Watcher watcher : watchers) {
                // Watchers with no user are skipped. Ownership is an exact, case-sensitive
                // String.equals match against the objective's owner.
                if (watcher.getUser() != null) {
                    if (watcher.getUser().getUsername().equals(tempObjective.getOwner()))
                        assignedUserKeys.add(watcher.getUser().getUsername());
                    else {
                        sharedUserKeys.add(watcher.getUser().getUsername());
                    }
                }
            }
            // The owner group goes in To with Bcc cleared, then the same message is switched to
            // Bcc-only for the other watchers, so neither group sees the other.
            // sendObjectiveAssignedMail is called even when assignedUserKeys is empty.
            emailMessage.setTo(assignedUserKeys);
            emailMessage.setBcc(null);
            // Both sends sit in one try, so an exception in the assigned mail skips the shared
            // mail and is only logged.
            sendObjectiveAssignedMail(emailMessage, objectiveComment, tempObjective, isEdit, isDelete);
            emailMessage.setTo(null);
            emailMessage.setBcc(sharedUserKeys);
            sendObjectiveSharedMail(emailMessage, objectiveComment, tempObjective, isEdit, isDelete);
        }
        catch (Exception ex) {
            log.error("Exception while sending Objective comment email", ex);
        }
    }

    /**
     * Sends one Bcc mail to every tagged username. It renders user_tagged_body.vm with flags
     * marking the mail as an objective comment and five text blocks, content0 to content4, built
     * from i18n keys with the objective title, id and base url.
     */
    private void sendCommentTaggedUsersMail(ObjectiveComment objectiveComment, List<String> taggedUsers)
            throws RenderingException, IOException {
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        UserDetails messageCreatorUserDetails = userService.findJiraUser(objectiveComment.getCreator(),
                objectiveComment.getCreator());
        int size = Avatar.Size.MEDIUM.getPixels();
        String avatarSourceUrl = messageCreatorUserDetails.getAvatarUrls().get(size + "x" + size);
        // The creator's User is used without a null check; if none is found, the exception reaches
        // the caller's Throwable catch and only this mail is lost.
        User objectiveOwner = userService.findByUsername(null, objectiveComment.getCreator());
        Designation objectiveOwnerDesignation = objectiveOwner.getDesignation();
        String messageTitle = i18n.getText("upraise.user.tagged.objective.description.subject",
                new Serializable[] { messageCreatorUserDetails.getDisplayName(), objectiveComment.getObjective().getTitle() });

        StringWriter messageBody = new StringWriter();
        Map<String, Object> bodyContext = new HashMap<String, Object>();
        bodyContext.put("creatorDetails", messageCreatorUserDetails);
        bodyContext.put("creatorDesignation", objectiveOwnerDesignation);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);
        bodyContext.put("isObjectiveDescription", false);
        bodyContext.put("isObjectiveComment", true);
        bodyContext.put("isFeedbackDescription", false);
        bodyContext.put("isFeedbackComment", false);
        bodyContext.put("content0", i18n.getText("upraise.user.tagged.objective.description.subject1",
                new Serializable[] { objectiveComment.getObjective().getTitle() }));
        bodyContext.put("content1", i18n.getText("upraise.user.tagged.objective.comment.body1",
                new Serializable[] { messageCreatorUserDetails.getDisplayName() }));
        bodyContext.put("content2",
                i18n.getText("upraise.user.tagged.objective.description.body2", new Serializable[] {
                        objectiveComment.getObjective().getTitle(), objectiveComment.getObjective().getID().toString(),
                        baseUrl }));
        // In both callers sendEmailNotification runs first, so this decrypts the message text that
        // call left on the comment.
        bodyContext.put("content3", userService.decryptTaggedUsersFromMessage(objectiveComment.getMessage()));
        bodyContext.put("content4", i18n.getText("upraise.user.tagged.objective.description.body3", new Serializable[] {
                objectiveComment.getObjective().getID().toString(), baseUrl }));
        templateRenderer.render("/templates/upraise/mail/user_tagged_body.vm", bodyContext, messageBody);

        // No sender is set here, unlike the watcher mail, which uses the comment creator.
        EmailMessage emailMessage = new EmailMessage();
        emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);

        // Copying into a set collapses repeats, so tags [a, b, a] give Bcc {a, b}.
        Set<String> bccUser = new HashSet<String>();
        for (String user : taggedUsers) {
            bccUser.add(user);
        }
        emailMessage.setBcc(bccUser);
        emailMessage.setSubject(messageTitle);
        emailMessage.setBody(messageBody.toString());
        MailSender mailSender = new MailSender();
        mailSender.sendEmail(emailMessage);
    }

    /**
     * Unlike create, there is no event check: every update widens sharing, sends the watcher mail
     * with the edit flag, and mails every user tagged in the current text, not only newly added
     * tags.
     */
    @Override
    public ObjectiveComment updateObjectiveComment(ObjectiveComment objectiveComment, boolean isCreate) {
        ObjectiveComment comment = ocDAO.updateObjectiveComment(objectiveComment, isCreate);
        updateObjectiveSharing(comment);
        sendEmailNotification(comment, true, false);
        List<String> taggedUsers = Util.getTaggedUsersInMessage(comment.getOriginalMessage());

        if (taggedUsers != null && taggedUsers.size() > 0) {
            try {

                sendCommentTaggedUsersMail(comment, taggedUsers);

            }
            catch (RenderingException e) {
                log.error("Failed to render the email template", e);
            }
            catch (IOException e) {
                log.error("Failed to send the email to tagged users", e);
            }
            catch (Throwable e) {
                log.error("Failed to send the email to tagged users", e);
            }
        }
        return comment;
    }

    /**
     * Adds an ObjectiveSharing entry for each user named in the comment who cannot yet view the
     * objective, and saves the objective only when something was added. For example, a comment
     * shared with A and B where only B can view, plus a tag for C who cannot view, adds A and C
     * and calls updateObjective once.
     */
    private void updateObjectiveSharing(ObjectiveComment comment) {
        List<String> taggedUsers = Util.getTaggedUsersInMessage(comment.getOriginalMessage());
        List<ObjectiveSharing> objSharings = comment.getObjective().getObjectiveSharings();
        // only objectives shared with specific users (3) get extra sharings
        if (comment.getObjective().getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_SELECTED) {
            boolean updateSharing = false;
            // A missing list is replaced by an empty one, which is set back on the objective even
            // when nothing is added.
            if (objSharings == null) {
                objSharings = new ArrayList<ObjectiveSharing>();
            }
            // Comment-level sharing counts only when the comment itself is shared with selected
            // users; setSharedWith then writes the value the objective already has.
            if (comment.getSharedWith().intValue() == Constants.COMMENT_SHARED_WITH_SELECTED) {
                List<CommentSharing> sharings = comment.getCommentSharing();
                comment.getObjective().setSharedWith(Constants.OBJECTIVE_SHARED_WITH_SELECTED);
                for (CommentSharing share : sharings) {
                    User usr = userService.findByUsername(null, share.getUsername());
                    // Permission is checked against the objective as loaded; entries added in
                    // these loops are only persisted by the updateObjective call below.
                    boolean hasAccess = comment.getObjective().hasViewObjectivePermission(usr);
                    if (!hasAccess) {
                        ObjectiveSharing fSharing = new ObjectiveSharing();
                        fSharing.setUsername(share.getUsername());
                        objSharings.add(fSharing);
                        updateSharing = true;
                    }
                }
            }
            if (taggedUsers != null && taggedUsers.size() > 0) {
                for (String usr : taggedUsers) {
                    User uprUsr = userService.findByUsername(null, usr);
                    boolean hasAccess = comment.getObjective().hasViewObjectivePermission(uprUsr);
                    if (!hasAccess) {
                        ObjectiveSharing fSharing = new ObjectiveSharing();
                        fSharing.setUsername(usr);
                        objSharings.add(fSharing);
                        updateSharing = true;
                    }
                }
            }
            comment.getObjective().setObjectiveSharings(objSharings);
            if (updateSharing) {
                // The save goes through StaticAccessor rather than an injected service and happens
                // once at most, after both loops.
                StaticAccessor.getObjectiveService().updateObjective(comment.getObjective());
            }
        }
    }

    @Override
    public boolean deleteObjectiveComment(Long objectiveCommentId, String username) {
        // The comment is loaded before the DAO delete so that sendEmailNotification still has it
        // and its objective afterwards. The Long id is narrowed with intValue for this lookup but
        // passed whole to the DAO.
        ObjectiveComment comment = getObjectiveComment(objectiveCommentId.intValue());
        // Mail goes out only when the DAO reports success; a false result sends nothing.
        if (ocDAO.deleteObjectiveComment(objectiveCommentId, username)) {
            sendEmailNotification(comment, false, true);
            return true;
        }
        else
            return false;
    }

    @Override
    public List<ObjectiveComment> getObjectiveComments(Long objectiveId) {
        return ocDAO.getObjectiveComments(objectiveId);
    }
}
