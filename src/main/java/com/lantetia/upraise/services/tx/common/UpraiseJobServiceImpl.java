/*
 * Implements UpraiseJobService by passing each call unchanged to UpraiseJobDao. Results, including
 * what happens when nothing matches a name or id, come from the DAO alone.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.UpraiseJobDao;
import com.lantetia.upraise.models.scheduler.UpraiseJob;

import java.util.List;

public class UpraiseJobServiceImpl implements UpraiseJobService {
    private final UpraiseJobDao dao;

    public UpraiseJobServiceImpl(UpraiseJobDao dao){ this.dao = dao; }
    @Override
    public UpraiseJob findById(int id) {
        return dao.findById(id);
    }

    @Override
    public UpraiseJob create(String name) {
        return dao.create(name);
    }

    @Override
    public void remove(UpraiseJob job) {
        dao.remove(job);
    }

    @Override
    public List<UpraiseJob> findByAll() {
        return dao.findByAll();
    }

    @Override
    public UpraiseJob findByName(String name) {
        return dao.findByName(name);
    }
}
