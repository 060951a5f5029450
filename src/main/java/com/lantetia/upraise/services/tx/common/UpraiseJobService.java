/*
 * Transactional interface for finding UpraiseJob records by id or name, listing them all, creating
 * one from a name and removing one.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface UpraiseJobService {
    UpraiseJob findById(int id);
    UpraiseJob findByName(String name);
    List<UpraiseJob> findByAll();
    UpraiseJob create(String name);
    void remove(UpraiseJob job);
}
