/*
 * Writes one history entry for a user. createNewUserHistory compares the new user with the old
 * one, or on create takes the new user's fields alone. It collects per-field old/new values from
 * the private get*FieldHistory helpers into a JSON document. Designation and manager names are
 * read from their ActiveObjects rows, and status and role labels come from I18nResolver. If at
 * least one field entry was collected, a HistoryRevisionMapping row with the time and author is
 * created first, and a UsrHistoryMapping row holding the JSON and the action points to its ID.
 * When nothing changed, no rows are written.
 */
package com.lantetia.upraise.dao.user.activeobjects;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.user.UserHistoryDAO;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.models.user.activeobjects.DesignationMapping;
import com.lantetia.upraise.models.user.activeobjects.HistoryAction;
import com.lantetia.upraise.models.user.activeobjects.HistoryRevisionMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UsrHistoryMapping;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for UserHistory
 */
public class UserHistoryDAOImpl implements UserHistoryDAO {
    
    public static final Logger log = LoggerFactory.getLogger(UserHistoryDAOImpl.class);

    private final ActiveObjects ao;
    /**
     * Unlike ao, this is not null-checked; it is read only when status or role entries are built.
     */
    private final I18nResolver i18n;   
    public UserHistoryDAOImpl(ActiveObjects ao, final I18nResolver i18n) {
        this.ao = Preconditions.checkNotNull(ao);
        this.i18n = i18n; 
    }

    /**
     * On update, oldUser must be non-null because its designation, manager and deleted/active
     * flags are read unconditionally. Role and team changes are decided by the caller through the
     * two flags, while designation, manager and status changes are detected here. createdBy may be
     * null, which stores a null CREATED_BY.
     */
    @Override
    public void createNewUserHistory(User newUser, User oldUser, boolean isTeamChanged, boolean isRoleChanged, boolean isCreate, User createdBy) {
        // getTimeInMillis is the current instant whatever the calendar's zone, so the stored
        // timestamp is the same moment; the UTC zone does not shift it.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        String value = "";
        JsonArray ja = new JsonArray();
        JsonObject mainObj = new JsonObject();
        // On create there is no old user, so each helper gets null and emits only "new". The
        // status entry is always added, designation and manager only when set, and role and team
        // only when flagged.
        if (isCreate) {
            if (newUser.getDesignation() != null) {
                JsonObject jsonField = getDesignationFieldHistory(newUser, null);
                if (!jsonField.isJsonNull() && jsonField.has("field")){
                    ja.add(jsonField);
                }
            }
            if (newUser.getManager() != null) {
                JsonObject jsonField = getManagerFieldHistory(newUser, null);
                if (!jsonField.isJsonNull() && jsonField.has("field")){
                    ja.add(jsonField);
                }
            }
            JsonObject jsonField = getStatusFieldHistory(newUser, null);
            if (!jsonField.isJsonNull() && jsonField.has("field")){
                ja.add(jsonField);
            }
            
            if (isRoleChanged) {
                JsonObject roleJsonField = getRoleFieldHistory(newUser, null);
                if (!roleJsonField.isJsonNull() && roleJsonField.has("field")){
                    ja.add(roleJsonField);
                }
            }
            
            if (isTeamChanged) {
                JsonObject roleJsonField = getTeamFieldHistory(newUser, null);
                if (!roleJsonField.isJsonNull() && roleJsonField.has("field")){
                    ja.add(roleJsonField);
                }
            }
            
        } else {
            // Null-aware comparison: the designation counts as changed when exactly one side has
            // one, or both have one with different ids; both null stays false. Example: old id 3,
            // new id 5 gives true.
            boolean isDesignationChanged = false;
            if (newUser.getDesignation() != null && oldUser.getDesignation() == null) {
                isDesignationChanged = true;
            } else if (newUser.getDesignation() == null && oldUser.getDesignation() != null) {
                isDesignationChanged = true;
            } else if (newUser.getDesignation() != null && oldUser.getDesignation() != null) {
                isDesignationChanged = !newUser.getDesignation().getId().equals(oldUser.getDesignation().getId());
            }
            
            if (isDesignationChanged) {
                JsonObject jsonField = getDesignationFieldHistory(newUser, oldUser);
                if (!jsonField.isJsonNull() && jsonField.has("field")){
                    ja.add(jsonField);
                }
            } 
            
            // The same three-way test as for designation, comparing manager ids.
            boolean isManagerChanged = false;
            if (newUser.getManager() != null && oldUser.getManager() == null) {
                isManagerChanged = true;
            } else if (newUser.getManager() == null && oldUser.getManager() != null) {
                isManagerChanged = true;
            } else if (newUser.getManager() != null && oldUser.getManager() != null) {
                isManagerChanged = !newUser.getManager().getId().equals(oldUser.getManager().getId());
            }
            
            if (isManagerChanged) {
                JsonObject jsonField = getManagerFieldHistory(newUser, oldUser);
                if (!jsonField.isJsonNull() && jsonField.has("field")){
                    ja.add(jsonField);
                }
            }
            
            // Status becomes one letter, and deleted wins over active, so a deleted user that is
            // still active is "D". An entry is written only when the letters differ, for example
            // "A" to "I".
            String currentStatus = newUser.isDeleted() ? "D" : (newUser.isActive() ? "A" : "I");
            String oldStatus = oldUser.isDeleted() ? "D" : (oldUser.isActive() ? "A" : "I");
            if(!currentStatus.equals(oldStatus)) {
                JsonObject jsonField = getStatusFieldHistory(newUser, oldUser);
                if (!jsonField.isJsonNull() && jsonField.has("field")){
                    ja.add(jsonField);
                }
            } 
            
            if (isRoleChanged) {
                JsonObject roleJsonField = getRoleFieldHistory(newUser, oldUser);
                if (!roleJsonField.isJsonNull() && roleJsonField.has("field")){
                    ja.add(roleJsonField);
                }
            }
            
            if (isTeamChanged) {
                JsonObject roleJsonField = getTeamFieldHistory(newUser, oldUser);
                if (!roleJsonField.isJsonNull() && roleJsonField.has("field")){
                    ja.add(roleJsonField);
                }
            }
            
        }
        
        // The stored payload is {"value":[...]} with one object per changed field; an empty array
        // makes value null, so the write below is skipped.
        mainObj.add("value", ja);
        value = ja.size()>0 ? mainObj.toString() : null;
        
        if (value != null) { 
            // The revision row must exist first because the history row stores its generated ID.
            HistoryRevisionMapping historyRevisionMapping = ao.create(HistoryRevisionMapping.class,
                    new DBParam("CREATED", current), 
                    new DBParam("CREATED_BY", (createdBy != null ? createdBy.getId() : null)));
            // The row also holds the user's current manager and designation ids. The action is
            // INSERTED on create, and DELETED only when this update newly sets the deleted flag
            // (old not deleted, new deleted). Every other update is UPDATED, for example re-saving
            // a user who was already deleted.
            ao.create(UsrHistoryMapping.class, 
                    new DBParam("HISTORY_REVISION_ID", historyRevisionMapping.getID()),
                    new DBParam("USER_ID", newUser.getId()),
                    new DBParam("MANAGER_ID", (newUser.getManager() != null ? newUser.getManager().getId(): null)),
                    new DBParam("DESIGNATION_ID", (newUser.getDesignation() != null ? newUser.getDesignation().getId(): null)),
                    new DBParam("VALUE", value), 
                    new DBParam("ACTION", isCreate ? HistoryAction.INSERTED.toString() : (newUser.isDeleted() && !oldUser.isDeleted()) ? HistoryAction.DELETED.toString() : HistoryAction.UPDATED.toString())
            );
        }
    }

    /**
     * Design Field Details.
     *
     * @param currentHistory the currentHistory
     * @param oldHistory the oldHistory
     */
    private JsonObject getDesignationFieldHistory(final User currentHistory, final User oldHistory) {
        
        // Builds {"field":"designation","old":{id,name},"new":{id,name}}, where "old" is present
        // only when an old user is passed.
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("designation"));
        if (oldHistory != null) {
            JsonObject designationOldJsonField = new JsonObject();
            if (oldHistory.getDesignation() != null) {
                // The name is read fresh from the DesignationMapping row, with the id narrowed to
                // int for ao.get. If that row is gone, this side is written as JSON null.
                DesignationMapping desiMapping = ao.get(DesignationMapping.class, oldHistory.getDesignation().getId().intValue());
                if (desiMapping != null) {
                    designationOldJsonField.add("id", new JsonPrimitive(oldHistory.getDesignation().getId()));
                    designationOldJsonField.add("name", new JsonPrimitive(desiMapping.getName()));
                } else {
                    designationOldJsonField = null;
                }
            } else {
                designationOldJsonField = null;
            }
            // A missing or unresolvable designation is written as JsonNull, so the "old" key is
            // still present.
            jsonField.add("old", designationOldJsonField != null ? (designationOldJsonField instanceof JsonElement ? designationOldJsonField : new JsonPrimitive(designationOldJsonField.toString())) : JsonNull.INSTANCE);
        }
        
        JsonObject designationNewJsonField = new JsonObject();
        if (currentHistory.getDesignation() != null) {
            DesignationMapping desiMapping = ao.get(DesignationMapping.class, currentHistory.getDesignation().getId().intValue());
            if (desiMapping != null) {
                designationNewJsonField.add("id", new JsonPrimitive(currentHistory.getDesignation().getId()));
                designationNewJsonField.add("name", new JsonPrimitive(desiMapping.getName()));
            } else {
                designationNewJsonField = null; 
            }
        } else {
            designationNewJsonField = null;
        }
        // "new" is always present, as an {id,name} object or as JsonNull.
        jsonField.add("new", designationNewJsonField != null ? (designationNewJsonField instanceof JsonElement ? designationNewJsonField : new JsonPrimitive(designationNewJsonField.toString())) : JsonNull.INSTANCE);
                
        return jsonField;
    }

    /**
     * Manager Field Details.
     *
     * @param currentHistory the currentHistory
     * @param oldHistory the oldHistory
     */
    private JsonObject getManagerFieldHistory(final User currentHistory, final User oldHistory) {
        
        // Follows the designation helper, but the name is the manager's full name read from the
        // manager's UserMapping row.
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("manager"));
        if (oldHistory != null) {
            JsonObject managerJsonField = new JsonObject();
            if (oldHistory.getManager() != null) {
                // The manager id is narrowed to int for ao.get; a manager whose row no longer
                // exists is recorded as null.
                UserMapping mapping = ao.get(UserMapping.class, oldHistory.getManager().getId().intValue());
                if (mapping != null) {
                    managerJsonField.add("id", new JsonPrimitive(oldHistory.getManager().getId()));
                    managerJsonField.add("name", new JsonPrimitive(mapping.getFullName()));
                } else {
                    managerJsonField = null;
                }
            } else {
                managerJsonField = null;
            }
            jsonField.add("old", managerJsonField != null ? (managerJsonField instanceof JsonElement ? managerJsonField : new JsonPrimitive(managerJsonField.toString())) : JsonNull.INSTANCE);
        }
        
        JsonObject managerJsonField = new JsonObject();
        if (currentHistory.getManager() != null) {
            UserMapping mapping = ao.get(UserMapping.class, currentHistory.getManager().getId().intValue());
            if (mapping != null) {
                managerJsonField.add("id", new JsonPrimitive(currentHistory.getManager().getId()));
                managerJsonField.add("name", new JsonPrimitive(mapping.getFullName()));
            } else {
                managerJsonField = null;
            }
        } else {
            managerJsonField = null;
        }
        jsonField.add("new", managerJsonField != null ? (managerJsonField instanceof JsonElement ? managerJsonField : new JsonPrimitive(managerJsonField.toString())) : JsonNull.INSTANCE);
                
        return jsonField;
    }
    
    /**
     * Status Field Details.
     *
     * @param currentHistory the currentHistory
     * @param oldHistory the oldHistory
     */
    private JsonObject getStatusFieldHistory(final User currentHistory, final User oldHistory) {
        
        JsonObject jsonField = new JsonObject();
        // Status values are stored as localized display texts, not one-letter codes, so the
        // history keeps the wording the resolver returned when it was written.
        jsonField.add("field", new JsonPrimitive("status"));
        
        if (oldHistory != null) {
            // Deleted takes precedence over active here, matching the letter codes used in
            // createNewUserHistory.
            jsonField.add("old", new JsonPrimitive((oldHistory.isDeleted() ? i18n.getText("upraise.deleted.text.large") : (oldHistory.isActive() ? i18n.getText("upraise.active.text") : i18n.getText("upraise.inactive.text")))));
        }
        jsonField.add("new", new JsonPrimitive((currentHistory.isDeleted() ? i18n.getText("upraise.deleted.text.large") : (currentHistory.isActive() ? i18n.getText("upraise.active.text") : i18n.getText("upraise.inactive.text")))));
        
        return jsonField;
    }
    
    /**
     * Role Field Details.
     *
     * @param currentHistory the currentHistory
     * @param oldHistory the oldHistory
     */
    private JsonObject getRoleFieldHistory(final User currentHistory, final User oldHistory) {
        
        JsonObject jsonField = new JsonObject();
        // Only the first role in each user's collection is recorded, because the loop breaks after
        // one pass. Its id, raw name and localized label are stored.
        jsonField.add("field", new JsonPrimitive("role"));
        // When the old user has no roles, the "old" key is left out entirely rather than set to
        // null, unlike the designation and manager helpers.
        if (oldHistory != null && oldHistory.getRoles() != null && oldHistory.getRoles().size() > 0) {
            JsonObject designationJsonField = new JsonObject();
            for (UserRole userRoleHistory: oldHistory.getRoles()) {
                String roleName = getRolename(userRoleHistory.getRole().getName());
                designationJsonField.add("id", new JsonPrimitive(userRoleHistory.getRole().getId()));
                designationJsonField.add("name", new JsonPrimitive(userRoleHistory.getRole().getName()));
                designationJsonField.add("label", new JsonPrimitive(roleName));
                break;
            }
            jsonField.add("old", designationJsonField != null ? (designationJsonField instanceof JsonElement ?  designationJsonField : new JsonPrimitive(designationJsonField.toString())) : JsonNull.INSTANCE);
        }
        
        // When the current user has no roles, "new" is also left out, and the entry holds only
        // "field".
        if (currentHistory.getRoles() != null && currentHistory.getRoles().size() > 0) {
            JsonObject designationJsonField = new JsonObject();
            for (UserRole userRoleHistory: currentHistory.getRoles()) {
                String roleName = getRolename(userRoleHistory.getRole().getName());
                designationJsonField.add("id", new JsonPrimitive(userRoleHistory.getRole().getId()));
                designationJsonField.add("name", new JsonPrimitive(userRoleHistory.getRole().getName()));
                designationJsonField.add("label", new JsonPrimitive(roleName));
                break;
            }
            jsonField.add("new", designationJsonField != null ? (designationJsonField instanceof JsonElement ?  designationJsonField : new JsonPrimitive(designationJsonField.toString())) : JsonNull.INSTANCE);
        }
        
        return jsonField;
    }
    
    /**
     * Team Field Details.
     *
     * @param currentHistory the currentHistory
     * @param oldHistory the oldHistory
     */
    private JsonObject getTeamFieldHistory(final User currentHistory, final User oldHistory) {
        
        JsonObject jsonField = new JsonObject();
        // Each side is an array of {id,name} objects, one per team, in the collection's order.
        jsonField.add("field", new JsonPrimitive("teams"));
        // "old" is left out when there is no old user or the old user has no teams.
        if (oldHistory != null && oldHistory.getTeams() != null && oldHistory.getTeams().size() > 0) {
            JsonArray ja = new JsonArray();
            for (Team userTeamMapping: oldHistory.getTeams()) {
                JsonObject teamJsonField = new JsonObject();
                teamJsonField.add("id", new JsonPrimitive(userTeamMapping.getId()));
                teamJsonField.add("name", new JsonPrimitive(userTeamMapping.getName()));
                ja.add(teamJsonField);
            }
            jsonField.add("old", ((ja.size()>0) ? ja : JsonNull.INSTANCE));
        }
        
        JsonArray ja = new JsonArray();
        if (currentHistory.getTeams() != null && currentHistory.getTeams().size() > 0) {
            for (Team userTeamMapping: currentHistory.getTeams()) {
                JsonObject teamJsonField = new JsonObject();
                teamJsonField.add("id", new JsonPrimitive(userTeamMapping.getId()));
                teamJsonField.add("name", new JsonPrimitive(userTeamMapping.getName()));
                ja.add(teamJsonField);
            }
        }
            
        // Unlike "old", "new" is always present, and it is JsonNull when the user has no teams.
        jsonField.add("new", ((ja.size()>0) ? ja : JsonNull.INSTANCE));
        
        return jsonField;
    }
    
    /**
     * Turns the fixed role names into localized labels; any other name gives an empty label, and a
     * null name throws NullPointerException on equals.
     */
    private String getRolename(final String roleName) {
        if (roleName.equals("HR_ADMIN")) {
            return i18n.getText("upraise.admin.role.text");
        } else if (roleName.equals("SUPER_ADMIN")) {
            return i18n.getText("upraise.super.admin.role.text");
        } else if (roleName.equals("USER")) {
            return i18n.getText("upraise.user.role.text"); 
        } else if (roleName.equals("COMPANY_OKR")) {
            return i18n.getText("upraise.settings.role.COMPANY_OKR"); 
        } else if (roleName.equals("NO_ACCESS")) {
            return i18n.getText("upraise.no.access.role.text");
        }
        return "";
    }
    
    private User findByUsernameDB(String userName) {
        TimeLogger.logEntry("UserDAOImpl.findByUsernameDB");
        // Case-insensitive username lookup.
        String userNameColumn = DaoHelper.quote("USERNAME", ao);
        UserMapping[] mappings = ao.find(UserMapping.class, Query.select().where("LOWER(" + userNameColumn + ") = LOWER(?)", userName));
        User u = null;
        if(mappings.length > 0) {
            u = TransformationUtils.transformUser(mappings[0], true);
        }
        TimeLogger.logExit("UserDAOImpl.findByUsernameDB");
        return u;
     }
}
