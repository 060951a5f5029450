package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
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
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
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

public class InitialSetupJob extends UpraiseBaseJobRunner
{
    private final ActiveObjects ao;
    
    private final RoleService roleService;
    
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
                startAt += mappings.length;

                for (FeedbackMapping mapping : mappings)
                {
                    UserMapping u = getUserFromDB(mapping.getCreator());
                    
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
        String userNameColumn = DaoHelper.quote("USERNAME", ao);

        UserMapping[] creatorMappings = ao.find(UserMapping.class,
                Query.select().where("LOWER(" + userNameColumn + ") = LOWER(?)", userName));

        if (creatorMappings.length > 0)
        {
            u = creatorMappings[0];
        }
        
        return u;
    }
    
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

                    try
                    {
                        FeedbackSearchFilter searchFilter = mapper.readValue(jsonInString,
                                FeedbackSearchFilter.class);
                        
                        Set<String> creatorsIdSet = new HashSet<String>();

                        
                        String[] creatorsList = searchFilter.getCreators();
                        
                        if (creatorsList != null && creatorsList.length > 0)
                        {
                            for ( String user : searchFilter.getCreators())
                            {
                                if (StringUtils.isBlank(user)) continue;
                                
                                UserMapping u = getUserFromDB(user);
                                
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
                    if (!mapping.getCanAccess() && !mapping.getIsDeleted())
                    {
                        // just in case if something went wrong and someone have roles, so first of delete all existing assigned roles
                        ao.delete(mapping.getRoles());
                        ao.create(UserRoleMapping.class, new DBParam("ROLE_ID", dbRole.getId()), new DBParam("USER_ID", mapping.getID()));
                    }
                    
                    // set the status from the deleted and active flags
                    if (mapping.getIsDeleted())
                    {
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
        Role dbNoAccessRole = roleService.getRoleByName("NO_ACCESS");
        UserHistoryMapping[] mappings = ao.find(UserHistoryMapping.class,
                Query.select().order("USER_ID asc, ID asc"));
        
        UserHistoryMapping oldHistory = null;

        // make sure this loop should always be in ASC due to dependant logic
        for (UserHistoryMapping currentHistory : mappings)
        {
            boolean isCreate = false;
            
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
            
            UserMapping createdBy = getUserFromDB(currentHistory.getModifiedBy());
            
            if (createdBy != null)
            {
                // get value for newly created history
                // if value was not null then only create an entry
                // for usr history and history revision
                String value = "";

                JsonArray ja = new JsonArray();
                JsonObject mainObj = new JsonObject();
                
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
                    
                    UserRoleHistoryMapping[] userRoleHistoryMapping = ao.find(UserRoleHistoryMapping.class,
                            Query.select().where("USER_HISTORY_ID = ?", currentHistory.getID()));

                    if (userRoleHistoryMapping != null && userRoleHistoryMapping.length > 0)
                    {
                        // get Role related custom field history JsonObject
                        JsonObject roleJsonField = this.getRoleFieldHistory(currentHistory, null, dbNoAccessRole, userRoleHistoryMapping, null);
                        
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
                
                mainObj.add("value", ja);
                
                value = ja.size() > 0 ? mainObj.toString() : null;
                
                // only create an entry if history value was not null
                if (value != null)
                {
                    // create a history revision
                    HistoryRevisionMapping historyRevisionMapping = (HistoryRevisionMapping) ao.create(HistoryRevisionMapping.class,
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
        
        if (oldHistory != null) 
        {
            JsonObject designationOldJsonField = new JsonObject();
            if (oldHistory.getDesignation() != null)
            {
                DesignationMapping desiMapping = (DesignationMapping) ao.get(DesignationMapping.class, oldHistory.getDesignation().getID());
                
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
            DesignationMapping desiMapping = (DesignationMapping) ao.get(DesignationMapping.class, currentHistory.getDesignation().getID());
            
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

}
