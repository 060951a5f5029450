/*
 * Lists the columns an OKR table can show, each with a fixed numeric id and a flag for whether it
 * is shown by default. A static map, filled once when the class loads, looks up a column from its
 * stored id.
 */
package com.lantetia.upraise.models.objectives;

import java.util.HashMap;
import java.util.Map;

public enum OkrColumnsEnum {

	/**
	 * Ids run from 1 to 31 in declaration order. Only TITLE, OWNER, STATUS, PROGRESS and DUE_DATE
	 * are default columns.
	 */
	TITLE_COLUMN(1, true), ID_COLUMN(2, false), OWNER_COLUMN(3, true), STATUS_COLUMN(4, true), PROGRESS_COLUMN(5,
			true), DUE_DATE_COLUMN(6,
					true), START_DATE_COLUMN(7, false), WEIGHT_COLUMN(8, false), OBJECTIVE_CYCLE_COLUMN(9, false), CREATED_DATE_COLUMN(
							10, false), MODIFIED_DATE_COLUMN(11, false), CREATED_BY_COLUMN(12, false), MODIFIED_BY_COLUMN(13,
									false), LABELS_COLUMN(14, false), GRADES_COLUMN(15, false), LAST_PUNCH_IN_COLUMN(16,
											false), CONFIDENCE_STATUS_COLUMN(17, false), OWNER_TEAMS_COLUMN(18, false), TEAM_COLUMN(
													19, false), UNIT_COLUMN(20, false), DESCRIPTION_COLUMN(21, false), LATEST_COMMENT_COLUMN(
															22, false), GRADE_REMARKS_COLUMN(23, false), CONF_STATUS_SCORE_COLUMN(24,
																	false), VISIBILITY_COLUMN(25, false), LATEST_COMMENT_BY_COLUMN(26,
																			false), LATEST_COMMENT_DATE_COLUMN(27, false), CONTRIBUTE_TO_OBJ_ID_COLUMN(28,
																					false), CONTRIBUTE_TO_OBJ_COLUMN(29, false), GRADE_ON(30,
																							false), GRADE_BY(31, false);

	private int id;
	private boolean isDefault;

	/**
	 * Filled after every constant exists; the ids are distinct, so each constant gets exactly one
	 * entry.
	 */
	private static final Map<Integer, OkrColumnsEnum> enumMap = new HashMap<Integer, OkrColumnsEnum>();
	static {
		for (OkrColumnsEnum en : OkrColumnsEnum.values()) {
			enumMap.put(en.id, en);
		}
	}

	private OkrColumnsEnum(int value, boolean isDafault) {
		this.id = value;
		this.isDefault = isDafault;
	}

	/**
	 * Returns the shared map itself, for example get(6) gives DUE_DATE_COLUMN and an unknown id
	 * gives null.
	 */
	public static Map<Integer, OkrColumnsEnum> getEnummap() {
		return OkrColumnsEnum.enumMap;
	}

	public int getId() {
		return id;
	}

	public boolean isDefault() {
		return isDefault;
	}

}
