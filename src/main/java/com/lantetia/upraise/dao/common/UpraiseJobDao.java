/*
 * Declares lookup by id, by name or all, creation from a name, and removal of UpraiseJob scheduler
 * records.
 */
package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.scheduler.UpraiseJob;

import java.util.List;

public interface UpraiseJobDao {

	public UpraiseJob findById(int id);
	public List<UpraiseJob> findByAll();
	public UpraiseJob findByName(String name);
	public UpraiseJob create(String name);
	public void remove(UpraiseJob j);

}
