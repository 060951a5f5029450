/*
 * Implements the label service as a thin pass-through: each method calls the same-named LabelDAO
 * method with the same arguments and returns its result. Filtering, paging, sorting and usage
 * checks therefore all live in the DAO. The class holds no state beyond that DAO and adds no
 * validation, so null or out-of-range arguments reach the DAO as given.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.LabelDAO;
import com.lantetia.upraise.models.common.Label;

import java.util.List;

public class LabelServiceImpl implements LabelService {

	/**
	 * Supplied once by the constructor; every method depends on it.
	 */
	private final LabelDAO labelDAO;

	public LabelServiceImpl(LabelDAO labelDAO) {
		this.labelDAO = labelDAO;
	}

	@Override
	public List<Label> findAll(Long companyId) {
		return labelDAO.findAll(companyId);
	}

	@Override
	public Label findById(Long id) {
		return labelDAO.findById(id);
	}

	@Override
	public Label createLabel(Label label) {
		return labelDAO.createLabel(label);
	}

	@Override
	public List<Label> findObjectiveLabels(Long companyId, String query,
			int maxResults,int type) {
		// Arguments pass through in the same order, type last, as the DAO method takes them.
		return labelDAO.findObjectiveLabels(companyId, query, maxResults,type);
	}

	@Override
	public Label findByLabelname(Long companyId, String labelName,int type) {
		return labelDAO.findByLabelname(companyId, labelName,type);
	}

	@Override
	public List<Label> findAllObjectiveLabels() {
		return labelDAO.findAllObjectiveLabels();
	}

	@Override
	public Label findObjLabelByName(String labelName) {
		return labelDAO.findObjLabelByName(labelName);
	}

	@Override
	public boolean isLabelUsed(String name, int labelType) {
		return labelDAO.isLabelUsed(name, labelType);
	}

	@Override
	public void deleteLabel(Label label) {
		labelDAO.deleteLabel(label);
	}

	@Override
	public List<Label> getAll(int labelType) {
		return labelDAO.getAll(labelType);
	}

	@Override
	public List<Label> getTeamLevelsInUse(boolean onlyActiveTeams) {
		return labelDAO.getTeamLevelsInUse(onlyActiveTeams);
	}

	@Override
	public boolean isTeamLevelUsed(Long labelId, boolean onlyActiveTeams){
		return labelDAO.isTeamLevelUsed(labelId, onlyActiveTeams);
	}

	@Override
	public List<Label> getTeamLevels(int pagenumber, int pagesize, String sortCol,
			String sortAsc) {
		// Page number, size and sort settings are forwarded untouched; how pages are counted and
		// sorted is decided by the DAO.
		return labelDAO.getTeamLevels(pagenumber, pagesize, sortCol, sortAsc);
	}

	@Override
	public int countLabels(int type) {
		return labelDAO.countLabels(type);
	}

	@Override
	public Label updateLabel(Label label) {
		return labelDAO.updateLabel(label);
	}
	@Override
	public int countLabelTeams(long id) {
		// Takes a primitive long, so a caller passing a null Long fails on unboxing before
		// reaching the DAO, unlike the Long-based lookups.
		return labelDAO.countLabelTeams(id);
	}

}
