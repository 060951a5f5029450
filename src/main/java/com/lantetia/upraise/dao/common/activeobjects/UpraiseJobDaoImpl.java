/*
 * Persists scheduled job records through Active Objects and converts each entity to the UpraiseJob
 * model through TransformationUtils before returning it. Jobs are found by integer primary key,
 * listed all at once, or matched by name regardless of case.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.common.UpraiseJobDao;
import com.lantetia.upraise.models.common.activeobjects.UpraiseJobMapping;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.Query;

public class UpraiseJobDaoImpl implements UpraiseJobDao {

    private final ActiveObjects ao;

    public UpraiseJobDaoImpl(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public UpraiseJob findById(int id) {

        UpraiseJobMapping mapping = ao.get(UpraiseJobMapping.class, id);
        return TransformationUtils.transformUpraiseJob(mapping);

    }

    @Override
    public List<UpraiseJob> findByAll() {

        UpraiseJobMapping[] jobs = ao.find(UpraiseJobMapping.class);
        return TransformationUtils.transformUpraiseJobCollection(Lists.newArrayList(jobs));
    }

    @Override
    public UpraiseJob create(String name) {

        // A null or empty name creates no row and yields null instead of an exception.
        if (name == null || name.isEmpty()) {
            return null;
        }

        UpraiseJobMapping mapping = ao.create(UpraiseJobMapping.class);
        mapping.setName(name);
        mapping.save();

        return TransformationUtils.transformUpraiseJob(mapping);
    }

    @Override
    public void remove(UpraiseJob job) {

        // Only the job's id is used; the entity is reloaded by that id before it is deleted.
        UpraiseJobMapping mapping = ao.get(UpraiseJobMapping.class, job.getId());
        ao.delete(mapping);
    }

    @Override
    public UpraiseJob findByName(String name) {

        // The column name is quoted for the current database through DaoHelper, and both sides are
        // lowercased, so "Nightly" matches a stored "nightly".
        String userNameColumn = DaoHelper.quote("NAME", ao);
        UpraiseJobMapping[] mappings = ao.find(UpraiseJobMapping.class,
                Query.select()
                        .where("LOWER(" + userNameColumn + ") = LOWER(?)", name));
        // When several jobs match, the first returned is used; with no match the result is null.
        if (mappings.length > 0) {
            return TransformationUtils.transformUpraiseJob(mappings[0]);
        }
        return null;
    }
}
