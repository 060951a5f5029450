/*
 * Declares label lookup, creation, update and deletion, mostly scoped by company or by an int
 * label type. It also declares queries on team levels and on their use by teams. Calls run in an
 * Active Objects transaction.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.common.Label;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface LabelService {

	public List<Label> findAll(Long companyId);

	public Label findById(Long id);

	public Label createLabel(Label label);

	public List<Label> findObjectiveLabels(Long companyId, String query,
			int maxResults,int type);

	public Label findByLabelname(Long companyId, String labelName,int type);

	public List<Label> findAllObjectiveLabels();

	public Label findObjLabelByName(String labelName);

	public boolean isLabelUsed(String name, int labelType);

	public void deleteLabel(Label label);

	public List<Label> getAll(int labelType);

	public List<Label> getTeamLevelsInUse(boolean onlyActiveTeams);

	public boolean isTeamLevelUsed(Long labelId, boolean onlyActiveTeams);

	/**
	 * Pages through team levels, with sort column and direction passed as strings.
	 */
	public List<Label> getTeamLevels(int pagenumber, int pagesize,
			String sortCol, String sortAsc);

	public int countLabels(int type);

	public Label updateLabel(Label label);

	public int countLabelTeams(long id);
	
}
