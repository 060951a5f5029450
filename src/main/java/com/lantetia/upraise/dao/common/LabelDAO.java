package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.common.Label;

import java.util.List;

public interface LabelDAO {

	/**
	 * Returns all the labels available in system.
	 * 
	 * @return List<Label>
	 */
	public List<Label> findAll(Long companyId);

	/**
	 * Returns a label by using a labelId.
	 * 
	 * @param labelId
	 * @return
	 */
	public Label findById(Long labelId);

	/**
	 * 
	 * Creates a new label and saves it.
	 * 
	 * @param label
	 * @return
	 */
	public Label createLabel(Label label);

	public List<Label> findObjectiveLabels(Long companyId, String query,
			int maxResults, int type);

	public Label findByLabelname(Long companyId, String labelText,
			int labelType);
	public List<Label> findAllObjectiveLabels();
	public Label findObjLabelByName(String label);
	public boolean isLabelUsed(String labelName, int type);
	public void deleteLabel(Label label);
	public List<Label> getAll(int type);

	public List<Label> getTeamLevelsInUse(boolean onlyActiveTeams);
	
	public boolean isTeamLevelUsed(Long id, boolean onlyActiveTeams);
	public List<Label> getTeamLevels(int page, int size,
			String sortByAttribute, String order);
	
	public int countLabels(int type);
	public Label updateLabel(Label inputLabel);
	
	public int countLabelTeams(long id);


	
	
}
