/*
 * Implements WatcherService by forwarding every call, with the same arguments, to WatcherDAO and
 * adding no checks of its own. So null ids, duplicate watches and missing records behave however
 * the DAO handles them, and any change to those rules belongs in the DAO.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.WatcherDAO;
import com.lantetia.upraise.models.common.Watcher;

import java.util.List;

public class WatcherServiceImpl implements WatcherService {
    private final WatcherDAO dao;

    public WatcherServiceImpl(WatcherDAO dao){ this.dao = dao; }

    @Override
    public Watcher startWatching(Watcher watcher) {
        return dao.startWatching(watcher);
    }

    @Override
    public void stopWatching(Watcher watcher) {
        dao.stopWatching(watcher);
    }

    @Override
    public List<Watcher> getAllWatcherForEntity(Long entityId, int type) {
        return dao.getAllWatcherForEntity(entityId, type);
    }

    @Override
    public Watcher retrieveWatcher(Long entityId, Long userId, int type) {
        return dao.retrieveWatcher(entityId, userId, type);
    }

    @Override
    public Watcher retrieveById(Long id) {
        return dao.retrieveById(id);
    }

    @Override
    public void addDefaultObjectiveWatchers(String modifiedBy) {
        dao.addDefaultObjectiveWatchers(modifiedBy);
    }
}
