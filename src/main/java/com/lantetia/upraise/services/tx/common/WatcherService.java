/*
 * Transactional interface for watcher records: start and stop watching, look up watchers by entity
 * and type, by entity, user and type, or by id, and add default objective watchers.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.common.Watcher;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface WatcherService {
    Watcher startWatching(Watcher watcher);

    void stopWatching(Watcher watcher);

    List<Watcher> getAllWatcherForEntity(Long entityId, int type);

    Watcher retrieveWatcher(Long entityId, Long userId, int type);

    Watcher retrieveById(Long id);

    void addDefaultObjectiveWatchers(String modifiedBy);
}
