/*
 * Records which users watch which entities, one row per entity id, user id and type, in the Active
 * Objects watcher table, and returns rows as Watcher models through TransformationUtils.
 * startWatching looks for an existing row first and adds nothing when one is found.
 * addDefaultObjectiveWatchers relies on that check to add watchers for the owner and creator of
 * every objective without creating duplicates. The creation time stored on each row is the moment
 * the row is created.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.common.WatcherDAO;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.common.activeobjects.WatcherMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

@SuppressWarnings("unchecked")
public class WatcherDAOImpl implements WatcherDAO {

    private final ActiveObjects ao;
    private final UserService userService;

    public WatcherDAOImpl(ActiveObjects ao, UserService userService) {
        this.ao = Preconditions.checkNotNull(ao);
        this.userService = userService;
    }
    
    @Override
    public List<Watcher> getAllWatcherForEntity(Long entityId, int type) {
        
        // Type is part of the match, so the same entity id under another type yields a separate
        // list.
        Query query = Query.select()
                .where(" ENTITY_ID = ? AND TYPE = ? ", entityId, type);
        WatcherMapping[] list = ao.find(WatcherMapping.class, query);
        return TransformationUtils.transformWatcherCollection(Lists.newArrayList(list));
    }
    
    @Override
    public Watcher retrieveWatcher(Long entityId, Long userId, int type) {
        
        Query query = Query.select()
                .where(" ENTITY_ID = ? AND USER_ID = ? AND TYPE = ? ", entityId, userId, type);
        WatcherMapping watcherMapping[] = ao.find(WatcherMapping.class, query);
        // The loop returns on its first element, so the result is the first matching row, or null
        // when none match.
        if (watcherMapping!=null) {
            for(WatcherMapping objectiveWatcherMapping:watcherMapping) {
                return TransformationUtils.transformWatcher(objectiveWatcherMapping);                
            }
        }
        return null;
    }
    
    @Override
    public Watcher startWatching(Watcher watcher) {
        
        // For a duplicate no row is written and null is returned, so a null result means the user
        // was already watching.
        Watcher existingWatcher = retrieveWatcher(watcher.getEntityId(), watcher.getUser().getId(), watcher.getType());
        if (existingWatcher == null) {
            // CREATED is stamped here rather than taken from the passed Watcher; the UTC calendar
            // has no effect on the millisecond value, which does not depend on time zone.
            final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Timestamp current = new Timestamp(cal.getTimeInMillis());
            WatcherMapping mapping = ao.create(WatcherMapping.class,
                    new DBParam("ENTITY_ID", watcher.getEntityId()),
                    new DBParam("USER_ID", watcher.getUser().getId()),
                    new DBParam("TYPE", watcher.getType()),
                    new DBParam("CREATOR", watcher.getCreator()),
                    new DBParam("CREATED", current));

            return TransformationUtils.transformWatcher(mapping);
        }
        
        return null;
        
    }
    
    @Override
    public void stopWatching(Watcher watcher) {
        
        // Only the given watcher's id is used to find the row to delete.
        WatcherMapping watcherMapping = ao.get(WatcherMapping.class, watcher.getId());
        ao.delete(watcherMapping);
    }
    
    @Override
    public Watcher retrieveById(Long id) {
        
        WatcherMapping watcher = ao.get(WatcherMapping.class, id);
        return TransformationUtils.transformWatcher(watcher);
    }

    @Override
    public void addDefaultObjectiveWatchers(String modifiedBy) {

        // Every objective is loaded at once; each user name is resolved through userService once
        // and then reused from the users map, unless that lookup returned null.
        ObjectiveMapping objectiveMappings[] = ao.find(ObjectiveMapping.class);

        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());

        Map<String, User> users = new HashMap<String, User>();

        for (ObjectiveMapping mapping : objectiveMappings) {
            if (mapping != null) {
                User owner = users.get(mapping.getOwner());
                if (owner == null) {
                    owner = userService.findByUsername(null, mapping.getOwner());
                    users.put(mapping.getOwner(), owner);
                }
                User creator = users.get(mapping.getCreator());
                if (creator == null) {
                    creator = userService.findByUsername(null, mapping.getCreator());
                    users.put(mapping.getCreator(), creator);
                }

                // The new watcher has no id yet, and modifiedBy is stored as its creator;
                // startWatching skips pairs already present, so running this twice adds nothing.
                Watcher ownerWatcher = new Watcher(null, (long) mapping.getID(), owner, Constants.WATCH_OBJECTIVE, modifiedBy, current);
                this.startWatching(ownerWatcher);

                // A creator watcher is added only when the creator differs from the owner, e.g.
                // owner "a" and creator "b" give two watchers, while owner and creator both "a"
                // give one.
                if (!mapping.getOwner().equals(mapping.getCreator())) {
                    Watcher creatorWatcher = new Watcher(null, (long) mapping.getID(), creator, Constants.WATCH_OBJECTIVE, modifiedBy, current);
                    this.startWatching(creatorWatcher);
                }
            }
        }
    }
}
