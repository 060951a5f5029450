/*
 * Declares starting and stopping a watch, and finding watchers by entity and type, by entity, user
 * and type, or by id.
 */
package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.common.Watcher;

import java.util.List;

public interface WatcherDAO {

	public Watcher startWatching(Watcher w);
	public void stopWatching(Watcher w);
	public List<Watcher> getAllWatcherForEntity(Long entityId, int type);
	public Watcher retrieveWatcher(Long entityId, Long user, int objType);
	public Watcher retrieveById(Long id);
	public void addDefaultObjectiveWatchers(String modifiedBy);
}
