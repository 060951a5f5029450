/*
 * Writes objectives, their key results and their linked issues or JQL queries into an Apache POI
 * spreadsheet, one row per item, under a header row whose columns must line up with every data
 * row. The caller first invokes createHeaderRow, then createDataRows once per objective, feeding
 * each returned row index into the next call so blocks stack without gaps. Each row starts with
 * three fixed cells and then walks the caller's selected column ids, dropping the unit and
 * confidence-score columns when their settings are off and falling back to the default columns
 * when nothing survives. Grade-related columns are padded with blanks up to maxGradeCount, and
 * owner designations are cached in a caller-supplied map shared by every row of the export.
 */
package com.lantetia.upraise.utils;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.OkrColumnsEnum;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The class keeps only its three injected collaborators and no per-export state; the current row
 * index, the selected columns, the grade slot count and the designation cache all belong to the
 * caller and are passed in on every call, so one instance can serve several exports in turn.
 */
public class ObjectiveExportUtil {

    /**
     * Resolves every header label and every translated cell value, such as status names, row-type
     * labels, key-result type labels and sharing labels, by message key; it is dereferenced on
     * every row, so it must be set before any export call.
     */
    private I18nResolver i18n;
    /**
     * Consulted only when an owner designation cell is written and the user key is not yet in the
     * caller's designation map; each result, including a null one, is then stored in that map.
     */
    private DesignationService designationService;
    /**
     * Supplies string settings: the two column toggles, the three level names and the team-level
     * flag. Flags go through Boolean.valueOf, so a missing setting or any value other than a
     * case-insensitive "true" reads as false and hides the guarded column.
     */
    private SettingsService settingsService;

    /**
     * Stores the collaborators as given; no argument is checked here, and each is dereferenced
     * during export, so all three must be non-null for the export methods to run.
     */
    public ObjectiveExportUtil(I18nResolver i18n, DesignationService designationService, SettingsService settingsService){
        this.i18n = i18n;
        this.designationService = designationService;
        this.settingsService = settingsService;
    }

    //create header row
    public void createHeaderRow(HSSFWorkbook workbook, Sheet sheet, Row row, Cell cell, int rowCount, int maxGradeCount, int [] columns)
    {
        //init cell count
        int columnCount = -1;

        //get header cell style
        CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);

        //create header row
        rowCount++;
        // The header goes at index rowCount + 1. The method returns nothing, so the caller's own
        // counter is not advanced; because createDataRows also writes at its argument plus one, it
        // must be given at least this header index. Example: a header call with rowCount 0 fills
        // row 1, so the first createDataRows call needs rowCount 1 to start its objective at row
        // 2.
        row = sheet.createRow(rowCount);
        // Only the header gets a fixed height in points; none of the data-row methods set a
        // height, so their rows keep the sheet's default.
        row.setHeightInPoints(25);

        //primary type
        columnCount++;
        // The three fixed header cells are written whatever columns are selected, matching the
        // row-type, secondary-type and level cells each data-row method puts at indexes 0 to 2.
        // Starting at -1 and incrementing before each cell leaves columnCount at 2 before the
        // selectable columns begin.
        cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("upraise.primary.type.text"));
        cell.setCellStyle(headerStyle);

        //secondary type
        columnCount++;
        cell = row.createCell(columnCount);
        // Secondary type heads the cell that is empty for objectives, holds the key-result type
        // for key results, and the JQL or issue label for links.
        cell.setCellValue(i18n.getText("upraise.secondary.type.text"));
        cell.setCellStyle(headerStyle);

        //level
        columnCount++;
        cell = row.createCell(columnCount);
        // Level heads the cell that only objective rows fill; key-result and link rows leave it
        // empty.
        cell.setCellValue(i18n.getText("upraise.level.text"));
        cell.setCellStyle(headerStyle);

        //map of columns
        Map<Integer, OkrColumnsEnum> columnMap = OkrColumnsEnum.getEnummap();

        //support multiple units
        boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));

        //support confident status score
        boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));

        //if selected columns are present
        int visibleCount = 0;
        // Selected columns follow the caller's array order, not the enum's. A null or empty array
        // skips this loop and goes straight to the defaults. Ids repeated in the array are not
        // removed, so a duplicate gets two header cells here and, by the same loop in each
        // data-row method, two data cells.
        if (columns != null && columns.length > 0) {

            //create header cell for each column
            for (int columnId : columns) {
                // Unknown ids are skipped here; without this check the lookup below would yield
                // null, and a switch on a null enum throws NullPointerException.
                if (columnMap.containsKey(columnId)) {

                    //visible check
                    boolean showColumn = true;

                    //unit
                    if (columnId == OkrColumnsEnum.UNIT_COLUMN.getId()) {
                        // The unit column is dropped when multiple units are off and the
                        // confidence-score column when scores are disabled. The objective,
                        // key-result and link row methods repeat this exact test, which is what
                        // keeps each data cell under its header; any change here must be made in
                        // all four places.
                        showColumn = supportMultipleUnits;

                        //confidence status score
                    } else if (columnId == OkrColumnsEnum.CONF_STATUS_SCORE_COLUMN.getId()) {
                        // Any other id passes with showColumn still true, so only these two
                        // columns are subject to settings.
                        showColumn = confStatusScoresEnabled;
                    }

                    //if visible
                    if (showColumn) {

                        //get column
                        OkrColumnsEnum column = columnMap.get(columnId);

                        //create header cell for this column
                        columnCount = createHeader(column, maxGradeCount, row, cell, columnCount, headerStyle);
                        // visibleCount counts columns actually written, not ids received, so a
                        // selection made only of filtered or unknown ids still triggers the
                        // default layout. Example: columns holding only the unit id while
                        // SUPPORT_MULTIPLE_UNITS is false writes nothing in the loop, leaves
                        // visibleCount at 0, and the defaults follow.
                        visibleCount++;
                    }
                }
            }
        }

        //if no visible columns found then mark default columns as visible
        if (visibleCount == 0) {
            // Default columns are written in the enum map's key iteration order, ignoring any
            // caller order. The unit and score toggles are not checked in this branch, so a
            // default column appears whatever the settings. The data-row methods iterate the same
            // map the same way, which keeps both layouts equal provided header and rows receive
            // the same columns array.
            for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {

                //get column
                OkrColumnsEnum column = columnMap.get(columnId);

                //if is default column
                if (column.isDefault()) {

                    //create header cell for this column
                    columnCount = createHeader(column, maxGradeCount, row, cell, columnCount, headerStyle);
                }
            }
        }
    }

    //create header for column
    private int createHeader(OkrColumnsEnum column, int maxGradeCount, Row row, Cell cell, int columnCount, CellStyle headerStyle) {
        // Writes the header cells for one column and returns the index of the last cell written,
        // which the caller passes back as the next starting point. Most columns take one cell;
        // OWNER takes two; GRADES and GRADE_REMARKS take two per grade slot; GRADE_ON and GRADE_BY
        // take one per slot. Example: columnCount 2 with OWNER returns 4. Each data-cell switch
        // must use the same number of indexes per column.
        switch (column) {

            // A column constant with no case in this switch adds no cell and returns columnCount
            // unchanged.
            case TITLE_COLUMN:
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.title.text"));
                break;

            case ID_COLUMN:
                //id
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.id.text"));
                break;

            case OWNER_COLUMN:

                //owner
                columnCount++;
                // The owner column spans two cells, the owner name and then the designation; each
                // data-cell method writes the designation directly after the owner so the pair
                // stays together.
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.owner.text"));

                //owner designation
                columnCount++;
                // The designation header has no column id of its own; it exists only as the second
                // half of OWNER, so it cannot be selected or hidden separately.
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.owner.designation.text"));

                break;

            case STATUS_COLUMN:
                //status
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.status.text"));
                break;

            case PROGRESS_COLUMN:
                //progress
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.progress.text"));
                break;

            case DUE_DATE_COLUMN:
                //due date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.due.date"));
                break;

            case START_DATE_COLUMN:
                //start date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.start.date"));
                break;

            case WEIGHT_COLUMN:
                //weight
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.weightage.text"));
                break;

            case OBJECTIVE_CYCLE_COLUMN:
                //objective cycle
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.objective.cycle.text"));
                break;

            case CREATED_DATE_COLUMN:
                //created date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.created.date"));
                break;

            case MODIFIED_DATE_COLUMN:
                //updated date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.updated.date"));
                break;

            case CREATED_BY_COLUMN:
                //created by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.created.by.text"));
                break;

            case MODIFIED_BY_COLUMN:
                //modified by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.updated.by.text"));
                break;

            case LABELS_COLUMN:
                //labels
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.labels.text"));
                break;

            case GRADES_COLUMN:
                //create grade and grader columns upto max grades
                for (int i = 0; i < maxGradeCount; i++) {
                    //grade
                    columnCount++;
                    // Grade and grader headers alternate per slot. With maxGradeCount 2 this
                    // writes grade, graded-by, grade, graded-by and advances columnCount by 4;
                    // with maxGradeCount 0 the column contributes no cells at all, even when
                    // selected.
                    cell = row.createCell(columnCount);
                    cell.setCellValue(i18n.getText("upraise.grade.text"));
                    cell.setCellStyle(headerStyle);

                    //grader
                    columnCount++;
                    // The grader header uses the same label as the GRADE_BY column, so a sheet
                    // showing both columns carries that label in both places.
                    cell = row.createCell(columnCount);
                    cell.setCellValue(i18n.getText("upraise.graded.by"));
                    cell.setCellStyle(headerStyle);
                }
                break;

            case LAST_PUNCH_IN_COLUMN:
                // last punch in
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.last.punch.in.text"));
                break;

            case CONFIDENCE_STATUS_COLUMN:
                //confidence status
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.confidence.status.text"));
                break;

            case OWNER_TEAMS_COLUMN:
                //owner teams
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.owner.teams.text"));
                break;

            case TEAM_COLUMN:
                //team
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.team.text"));
                break;

            case UNIT_COLUMN:
                //unit
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.unit.text"));
                break;

            case DESCRIPTION_COLUMN:
                //description
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.description.text"));
                break;

            case LATEST_COMMENT_COLUMN:
                //latest comment
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.latest.comment.text"));
                break;

            case LATEST_COMMENT_BY_COLUMN:
                //comment by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.latest.comment.by.text"));
                break;

            case LATEST_COMMENT_DATE_COLUMN:
                //comment date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.latest.comment.date.text"));
                break;

            case GRADE_REMARKS_COLUMN:
                //create remark and remark by columns upto max grades
                for (int i = 0; i < maxGradeCount; i++) {

                    //remarks
                    columnCount++;
                    // Remark and remark-by headers alternate the same way as grade pairs, 2 *
                    // maxGradeCount cells in total, and the data rows fill each slot with a
                    // comment and its author or with blanks.
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(headerStyle);
                    cell.setCellValue(i18n.getText("upraise.grade.remarks.text"));

                    // remark by
                    columnCount++;
                    // This loop writes the label before applying the style, unlike the remark cell
                    // above; order does not affect the result, since both calls act on the same
                    // new cell.
                    cell = row.createCell(columnCount);
                    cell.setCellValue(i18n.getText("upraise.remark.by.text"));
                    cell.setCellStyle(headerStyle);
                }
                break;

            case CONF_STATUS_SCORE_COLUMN:
                //confidence status score
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.confidence.score.text"));
                break;

            case VISIBILITY_COLUMN:
                //visibility
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.visibility.text"));
                break;

            case CONTRIBUTE_TO_OBJ_ID_COLUMN:
                //contributing to id
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.contributing.to.id.text"));
                break;

            case CONTRIBUTE_TO_OBJ_COLUMN:
                //contributing to objective
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(headerStyle);
                cell.setCellValue(i18n.getText("upraise.contibuting.to.objective.title.text"));
                break;

            case GRADE_ON:
                //graded on columns
                for (int i = 0; i < maxGradeCount; i++) {
                    //graded on
                    columnCount++;
                    // One graded-on header per slot, unpaired; the data methods fill the same
                    // count of cells with grade modification dates or blanks.
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(headerStyle);
                    cell.setCellValue(i18n.getText("upraise.graded.on"));
                }
                break;

            case GRADE_BY:
                //graded by columns
                for (int i = 0; i < maxGradeCount; i++) {
                    //graded by
                    columnCount++;
                    // One graded-by header per slot; with maxGradeCount 3 this adds exactly three
                    // cells, matching the three the data methods write for this column.
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(headerStyle);
                    cell.setCellValue(i18n.getText("upraise.graded.by"));
                }
                break;
        }

        //return column count
        return columnCount;
    }

    //create data rows for objectives
    public int createDataRows(Objective obj, Sheet sheet, Row row, Cell cell, int rowCount, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, int maxGradeCount, int [] columns, Map<String, Designation> designationMap)
    {
        ///create row
        rowCount++;
        // Each call writes one objective block: the objective at rowCount + 1, then one row per
        // key result, then one row per link, each on the next index. The return value is the last
        // index written. Example: rowCount 5 with two key results and one link writes rows 6, 7, 8
        // and 9 and returns 9, which the caller passes to the next objective's call.
        row = sheet.createRow(rowCount);

        //create objective data row
        createObjectiveRow(obj, row, cell, cellStyle, dateStyle, loggedInUser, maxGradeCount, columns, designationMap);

        //create okrs
        if(obj.getObjectiveKeyResults() != null){

            //loop through okrs
            for (ObjectiveKeyResult okr : obj.getObjectiveKeyResults()) {

                //create row
                rowCount++;
                // Key-result rows follow the list's iteration order; a null list is skipped by the
                // check above and an empty one writes no rows, so the objective row is then the
                // block's last row.
                row = sheet.createRow(rowCount);

                //create okr data row
                createOkrRow(obj, okr, row, cell, cellStyle, dateStyle, loggedInUser, maxGradeCount, columns, designationMap);
            }
        }

        //create links
        if(obj.getObjectiveIssueLinks() != null){

            //loop through links
            for (ObjectiveLink link : obj.getObjectiveIssueLinks()) {

                //create row
                rowCount++;
                // Link rows always come after all key-result rows of the same objective, so the
                // two kinds are never interleaved within a block.
                row = sheet.createRow(rowCount);

                //create link data row
                createLinkRow(obj, link, row, cell, cellStyle, dateStyle, loggedInUser, maxGradeCount, columns, designationMap);
            }
        }

        //return
        return rowCount;
    }

    ///create objective row
    private void createObjectiveRow(Objective obj, Row row, Cell cell, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, int maxGradeCount, int [] columns, Map<String, Designation> designationMap)
    {
        //init cell count
        int columnCount = -1;

        //row type
        columnCount++;
        // The first cell labels the row as an objective; key-result and link rows both use a
        // different shared label, so this column distinguishes objectives from their children.
        cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("upraise.objective.text"));
        cell.setCellStyle(cellStyle);

        //okr type
        columnCount++;
        cell = row.createCell(columnCount);
        // Objectives have no secondary type, so an empty string is written to keep index 1
        // occupied and the following cells aligned with the header.
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        //level
        columnCount++;
        cell = row.createCell(columnCount);
        String level = "";
        // The level name comes from settings by objective type: company, team or individual. Any
        // other type leaves the empty string. getType() is unboxed by intValue(), so a null type
        // throws NullPointerException here.
        if (obj.getType().intValue() == Constants.OBJ_TYPE_COMPANY) {
            // A missing setting may leave level null; the cell then receives whatever POI stores
            // for a null string.
            level = settingsService.get("OKR_TYPE_COMPANY_NAME");

        } else if (obj.getType().intValue() == Constants.OBJ_TYPE_TEAM) {
            level = settingsService.get("OKR_TYPE_TEAM_NAME");

            //team type as objective level enabled
            boolean teamTypeAsObjLevelEnabled = Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED"));

            //if is objective level enabled and team type defined
            if (teamTypeAsObjLevelEnabled && obj.getTeam() != null && obj.getTeam().getLevel() != null) {
                // With the team-type flag on, a team objective shows the level name of its own
                // team in place of the configured team label, but only when both the team and its
                // level exist; otherwise the setting value from above stays.
                level = obj.getTeam().getLevel().getName();
            }

        } else if (obj.getType().intValue() == Constants.OBJ_TYPE_INDIVIDUAL) {
            level = settingsService.get("OKR_TYPE_INDIVIDUAL_NAME");
        }
        // The level cell is filled only after the type branches finish, so each branch just
        // chooses the string.
        cell.setCellValue(level);
        cell.setCellStyle(cellStyle);

        //support multiple units
        boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));

        //support confident status score
        boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));

        //map of columns
        Map<Integer, OkrColumnsEnum> columnMap = OkrColumnsEnum.getEnummap();

        //if selected columns are present
        int visibleCount = 0;
        // Same selection, toggle and fallback rules as createHeaderRow; the settings are read
        // again for every row rather than passed in, and the same column id filtering keeps each
        // objective cell under its header.
        if (columns != null && columns.length > 0) {

            //create objective cell for each column
            for (int columnId : columns) {
                // Unknown ids are skipped just as in the header, so the header and this row skip
                // the same ids.
                if (columnMap.containsKey(columnId)) {

                    //visible check
                    boolean showColumn = true;

                    //unit
                    if (columnId == OkrColumnsEnum.UNIT_COLUMN.getId()) {
                        showColumn = supportMultipleUnits;

                        //confidence status score
                    } else if (columnId == OkrColumnsEnum.CONF_STATUS_SCORE_COLUMN.getId()) {
                        showColumn = confStatusScoresEnabled;
                    }

                    //if visible
                    if (showColumn) {

                        //get column
                        OkrColumnsEnum column = columnMap.get(columnId);

                        //create objective cell for column
                        columnCount = createObjectiveCell(obj, column, row, cell, columnCount, maxGradeCount, cellStyle, dateStyle, loggedInUser, designationMap);
                        visibleCount++;
                    }
                }
            }
        }

        //if no visible columns found then mark default columns as visible
        if(visibleCount == 0) {
            // The default fallback mirrors the header's, including ignoring the unit and score
            // toggles, so a default layout lines up with a default header.
            for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {

                //get column
                OkrColumnsEnum column = columnMap.get(columnId);

                //if is default column
                if (column.isDefault()) {

                    //create objective cell for column
                    columnCount = createObjectiveCell(obj, column, row, cell, columnCount, maxGradeCount, cellStyle, dateStyle, loggedInUser, designationMap);
                }
            }
        }
    }

    //create objective cell for column
    private int createObjectiveCell(Objective obj, OkrColumnsEnum column, Row row, Cell cell, int columnCount, int maxGradeCount, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, Map<String, Designation> designationMap)
    {
        // Writes one column's cells for the objective and returns the last index used; cell counts
        // per case match createHeader. Dates are written as preformatted text with dateStyle
        // applied, so the spreadsheet holds strings, not numeric dates.
        switch(column) {

            case  TITLE_COLUMN:
                //title
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(obj.getTitle());
                cell.setCellStyle(cellStyle);
                break;

            case  ID_COLUMN:
                //ID
                columnCount++;
                cell = row.createCell(columnCount);
                // IDs get an "OBJ-" prefix; an objective with ID 42 shows "OBJ-42". Key-result and
                // link rows write the same form in their contributing-to column, so their value
                // equals this cell.
                cell.setCellValue("OBJ-" + obj.getID());
                cell.setCellStyle(cellStyle);
                break;

            case  OWNER_COLUMN:
                //owner
                columnCount++;
                cell = row.createCell(columnCount);
                // The owner's display name is read without a null check, so owner details must be
                // present for each objective exported with the owner column.
                cell.setCellValue(obj.getOwnerDetails().getDisplayName());
                cell.setCellStyle(cellStyle);

                //user designation
                Designation designation;

                //if user designation is already defined
                if (designationMap.containsKey(obj.getOwner())) {
                    // The designation map is keyed by user key and shared with the key-result and
                    // link methods, so a user is fetched from the service only when the map has no
                    // entry for that key. The fetched value is stored even when null, and a cached
                    // null later writes an empty cell.
                    designation = designationMap.get(obj.getOwner());

                    //fetch user designation
                } else {

                    //fetch designation from service
                    designation = designationService.findUserDesignation(obj.getOwner());

                    //store in map
                    designationMap.put(obj.getOwner(), designation);
                }

                //owner designation
                columnCount++;
                // The designation cell is written even when no designation exists, so OWNER always
                // takes its two header positions.
                cell = row.createCell(columnCount);
                // An empty string when no designation is found keeps the cell typed as text.
                cell.setCellValue(designation != null ? designation.getName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  STATUS_COLUMN:
                //status
                columnCount++;
                cell = row.createCell(columnCount);
                // The status label is looked up by a message key ending in the status number, then
                // upper-cased; getStatus() must not be null for the key to be built as intended.
                cell.setCellValue(i18n.getText("upraise.objective.status." + obj.getStatus()).toUpperCase());
                cell.setCellStyle(cellStyle);
                break;

            case  PROGRESS_COLUMN:
                //progress
                columnCount++;
                cell = row.createCell(columnCount);
                // Progress is written as a number, so sheet formulas can use it;
                // getProgressPercent() is unboxed and must be non-null.
                cell.setCellValue(obj.getProgressPercent().doubleValue());
                cell.setCellStyle(cellStyle);
                break;

            case  DUE_DATE_COLUMN:
                //due date
                columnCount++;
                cell = row.createCell(columnCount);
                // The due date arrives as formatted text; dateStyle is applied, but the cell value
                // is a string, not a spreadsheet date.
                cell.setCellValue(obj.getDueDateFormatted());
                cell.setCellStyle(dateStyle);
                break;

            case  START_DATE_COLUMN:
                //start date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(obj.getStartDateFormatted());
                cell.setCellStyle(dateStyle);
                break;

            case  WEIGHT_COLUMN:
                //weight
                columnCount++;
                cell = row.createCell(columnCount);
                // The objective row has no weight of its own, so the weight column is blank here
                // and filled only on key-result and link rows.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case  OBJECTIVE_CYCLE_COLUMN:
                //objective cycle
                columnCount++;
                cell = row.createCell(columnCount);
                // An objective without a cycle shows an empty cell instead of failing.
                cell.setCellValue(obj.getObjectiveCycle() != null ? obj.getObjectiveCycle().getTitle() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  CREATED_DATE_COLUMN:
                //created date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                // Here the style is set before the value, the reverse of most cases; both act on
                // the same new cell, so the result is the same.
                cell.setCellValue(obj.getCreatedFormatted());
                break;

            case  MODIFIED_DATE_COLUMN:
                //modified date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                cell.setCellValue(obj.getModifiedFormatted());
                break;

            case  CREATED_BY_COLUMN:
                //created by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                // Creator details are read without a null check, as are modifier details below, so
                // both must be present when these columns are selected.
                cell.setCellValue(obj.getCreatorDetails().getDisplayName());
                break;

            case  MODIFIED_BY_COLUMN:
                //modified by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                // The modifier's display name is taken from modifier details, which must be
                // present for this column.
                cell.setCellValue(obj.getModifierDetails().getDisplayName());
                break;

            case  LABELS_COLUMN:
                //labels
                columnCount++;
                cell = row.createCell(columnCount);
                // Labels arrive already joined as one comma-separated string, so they occupy a
                // single cell.
                cell.setCellValue(obj.getLabelsCSV());
                cell.setCellStyle(cellStyle);
                break;

            case  GRADES_COLUMN:
                //grade column counter
                int gradeColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //get grading type and grade settings
                    int gradingType;
                    // Grading type and settings steer createGradeCell: numeric scale or named
                    // choices.
                    String gradingSettings;
                    // The objective's own grading settings win when present; otherwise both values
                    // come from its cycle, so an objective lacking its own settings must have a
                    // non-null cycle or this throws.
                    if(obj.getGradingSettings() != null){
                        gradingType = obj.getGradingType();
                        gradingSettings = obj.getGradingSettings();

                    }else{
                        // The cycle's grading type is unboxed into an int here.
                        gradingType = obj.getObjectiveCycle().getGradingType();
                        gradingSettings = obj.getObjectiveCycle().getGradingSettings();
                    }

                    //if status is 6 or 3 all grades are shown
                    if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                        //for each grading
                        for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                            //if not okr grades
                            if(grade.getOkrId() == null){

                                //create cell for grades
                                columnCount = createGradeCell(grade, row, cell, columnCount, cellStyle, gradingType, gradingSettings);
                                // Only grades with a null okrId fill objective slots; key-result
                                // and link rows claim grades by matching okrId, so each grade
                                // appears on one row kind. In completed or carried-forward status
                                // every such grade is shown, one pair each.
                                gradeColCount++;
                            }
                        }

                        //get logged in user's direct grade
                    }else{

                        //get grade
                        ObjectiveGrade grade = obj.getDirectObjectiveGrade(loggedInUser);

                        //if grade exists
                        if(grade != null){

                            //create cell for grades
                            columnCount = createGradeCell(grade, row, cell, columnCount, cellStyle, gradingType, gradingSettings);
                            // In any other status only the logged-in user's direct grade is looked
                            // up, so at most one slot is filled and other graders' grades stay
                            // hidden.
                            gradeColCount++;
                        }
                    }
                }

                //if fewer columns found
                if(gradeColCount < maxGradeCount){

                    //fill remaining grade grader columns
                    for(int i=gradeColCount+1; i<=maxGradeCount; i++){

                        //grade
                        columnCount++;
                        // Padding writes blank grade and grader pairs for the unused slots.
                        // Example: maxGradeCount 3 with one grade written runs i = 2 and 3, adding
                        // four blank cells for six in total, as in the header. When the count
                        // reaches maxGradeCount nothing is added.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);

                        //grader
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case  LAST_PUNCH_IN_COLUMN:
                //last punched in
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                // Last punch-in is preformatted text under dateStyle, like the other date columns.
                cell.setCellValue(obj.getPunchedInFormatted());
                break;

            case  CONFIDENCE_STATUS_COLUMN:
                //confidence status
                columnCount++;
                cell = row.createCell(columnCount);
                // Confidence status is dereferenced without a check, so it must be set when this
                // column is shown.
                cell.setCellValue(obj.getConfidenceStatus().getDisplayName());
                cell.setCellStyle(cellStyle);
                break;

            case  OWNER_TEAMS_COLUMN:
                //owner teams
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                // Owner teams arrive as one comma-separated string.
                cell.setCellValue(obj.getOwnerTeamsCsv());
                break;

            case  TEAM_COLUMN:
                //team
                columnCount++;
                cell = row.createCell(columnCount);
                // A missing team gives an empty cell.
                cell.setCellValue(obj.getTeam() != null ? obj.getTeam().getName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  UNIT_COLUMN:
                //unit
                columnCount++;
                cell = row.createCell(columnCount);
                // Shown only when SUPPORT_MULTIPLE_UNITS is on or in the default layout; a missing
                // unit gives an empty cell.
                cell.setCellValue(obj.getUnit() != null ? obj.getUnit().getName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  DESCRIPTION_COLUMN:
                //description
                columnCount++;
                cell = row.createCell(columnCount);
                // The objective's message serves as its description; null becomes an empty string.
                cell.setCellValue(obj.getMessage() != null ? obj.getMessage() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  LATEST_COMMENT_COLUMN:
                //latest comment
                columnCount++;
                cell = row.createCell(columnCount);
                // The latest comment may be null, in which case all three latest-comment columns
                // are blank.
                cell.setCellValue(obj.getLatestComment() != null ? obj.getLatestComment().getMessage() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  LATEST_COMMENT_BY_COLUMN:
                //latest comment by
                columnCount++;
                cell = row.createCell(columnCount);
                // The author column also guards the comment's creator details, so a comment
                // without them shows a blank author.
                cell.setCellValue(obj.getLatestComment() != null && obj.getLatestComment().getCreatorDetails() != null ? obj.getLatestComment().getCreatorDetails().getDisplayName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  LATEST_COMMENT_DATE_COLUMN:
                //latest comment date
                columnCount++;
                cell = row.createCell(columnCount);
                // The comment date is preformatted text, and unlike the objective's own dates it
                // is written with cellStyle, not dateStyle.
                cell.setCellValue(obj.getLatestComment() != null ? obj.getLatestComment().getCreatedFormatted() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  GRADE_REMARKS_COLUMN:
                //grade column counter
                gradeColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //if status is 6 or 3 all grades are shown
                    if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                        //for each grading
                        for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                            //if not okr grade
                            if(grade.getOkrId() == null) {

                                //get direct objective grading comment
                                ObjectiveComment remark = obj.getDirectGradingComment(grade.getCreator());

                                //if comment exist
                                if (remark != null) {

                                    //comment message
                                    columnCount++;
                                    // A grade fills a remark slot only when its grader left a
                                    // direct grading comment; grades without one take no slot and
                                    // the padding fills the rest. Example: maxGradeCount 2, two
                                    // grades, one commented, gives one remark pair and one blank
                                    // pair.
                                    cell = row.createCell(columnCount);
                                    cell.setCellValue(remark.getMessage());
                                    cell.setCellStyle(cellStyle);

                                    //comment by
                                    columnCount++;
                                    cell = row.createCell(columnCount);
                                    // When no user details are attached to the comment, the raw
                                    // creator key is shown instead of a display name.
                                    cell.setCellValue(remark.getCreatorDetails() != null ? remark.getCreatorDetails().getDisplayName() : remark.getCreator());
                                    cell.setCellStyle(cellStyle);

                                    gradeColCount++;
                                }
                            }
                        }

                        //get logged in user's direct grade
                    }else{

                        //get grade
                        ObjectiveGrade grade = obj.getDirectObjectiveGrade(loggedInUser);

                        //if grade exists
                        if(grade != null) {

                            //get direct objective grading comment
                            ObjectiveComment remark = obj.getDirectGradingComment(grade.getCreator());

                            //if comment exist
                            if (remark != null) {

                                //comment message
                                columnCount++;
                                // Outside completed or carried-forward status only the logged-in
                                // user's own grade is considered, and its remark is shown only if
                                // that grader commented.
                                cell = row.createCell(columnCount);
                                cell.setCellValue(remark.getMessage());
                                cell.setCellStyle(cellStyle);

                                //comment by
                                columnCount++;
                                cell = row.createCell(columnCount);
                                cell.setCellValue(remark.getCreatorDetails() != null ? remark.getCreatorDetails().getDisplayName() : remark.getCreator());
                                cell.setCellStyle(cellStyle);

                                gradeColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeColCount < maxGradeCount){

                    //fill remaining remark columns
                    for(int i=gradeColCount+1; i<=maxGradeCount; i++){

                        //grade message
                        columnCount++;
                        // Blank remark pairs pad up to maxGradeCount, matching the header's 2 *
                        // maxGradeCount cells for this column.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);

                        //grade by
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case  CONF_STATUS_SCORE_COLUMN:
                //confidence status score
                columnCount++;
                cell = row.createCell(columnCount);
                // A null or negative score leaves the cell styled but without a value, so it reads
                // as blank; zero is written as 0.
                if (obj.getConfidenceScore() != null && obj.getConfidenceScore() >= 0) {
                    cell.setCellValue(obj.getConfidenceScore().doubleValue());
                }
                cell.setCellStyle(cellStyle);
                break;

            case  VISIBILITY_COLUMN:
                //shared with
                String sharedWith = "";
                // Sharing is shown as a translated label for all, selected or unit sharing; any
                // other value leaves the cell empty. getSharedWith() is unboxed, so it must not be
                // null.
                if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_ALL) {
                    sharedWith = i18n.getText("upraise.pr.menu.all");

                } else if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_SELECTED) {
                    sharedWith = i18n.getText("upraise.dropdown.select.choice.text");

                } else if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_UNIT) {
                    sharedWith = i18n.getText("upraise.okr.shared.with.unit");
                }
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(sharedWith);
                cell.setCellStyle(cellStyle);
                break;

            case  CONTRIBUTE_TO_OBJ_ID_COLUMN:
                // contributing to objective ID
                columnCount++;
                // The objective row lists all its parent objectives, whereas key-result and link
                // rows write only their own objective.
                cell = row.createCell(columnCount);

                //parent objectives
                List<String> ids = new ArrayList<>();
                if (obj.getParentObjectives() != null) {
                    for (Objective obje : obj.getParentObjectives()) {
                        // Each parent's ID is prefixed like the ID column. Example: parents 3 and
                        // 9 produce "OBJ-3, OBJ-9"; no parents, or a null list, produce an empty
                        // cell.
                        ids.add("OBJ-" + obje.getID().toString());
                    }
                }
                cell.setCellValue(ids.size() > 0 ? String.join(", ", ids) : "");
                cell.setCellStyle(cellStyle);
                break;

            case  CONTRIBUTE_TO_OBJ_COLUMN:
                //contribute to objective
                columnCount++;
                cell = row.createCell(columnCount);

                //parent objectives
                List<String> titles = new ArrayList<>();
                if (obj.getParentObjectives() != null) {
                    for (Objective obje : obj.getParentObjectives()) {
                        // Parent titles are collected in the same order as the IDs in the previous
                        // column, so the two cells list parents in one order.
                        titles.add(obje.getTitle());
                    }
                }
                // Titles are joined with a comma and space, so a title that itself contains a
                // comma cannot be told apart from a separator.
                cell.setCellValue(titles.size() > 0 ? String.join(", ", titles) : "");
                cell.setCellStyle(cellStyle);
                break;

            case  GRADE_ON:
                //grade on column counter
                int gradeOnColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //if status is 6 or 3 all grades are shown
                    if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                        //for each grading
                        for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                            //if not okr grades
                            if(grade.getOkrId() == null){

                                //grade on
                                columnCount++;
                                // Graded-on cells follow the same selection as the grades column:
                                // all grades with a null okrId when completed or carried forward,
                                // else only the user's direct grade.
                                cell = row.createCell(columnCount);
                                // The modification date of the grade is written as text with
                                // cellStyle, not dateStyle.
                                cell.setCellValue(grade.getModifiedFormatted());
                                cell.setCellStyle(cellStyle);

                                gradeOnColCount++;
                            }
                        }

                        //get logged in user's direct grade
                    }else{

                        //get grade
                        ObjectiveGrade grade = obj.getDirectObjectiveGrade(loggedInUser);

                        //if grade exists
                        if(grade != null){

                            //grade on
                            columnCount++;
                            // At most one graded-on cell is written in this branch, since
                            // getDirectObjectiveGrade returns a single grade.
                            cell = row.createCell(columnCount);
                            cell.setCellValue(grade.getModifiedFormatted());
                            cell.setCellStyle(cellStyle);

                            gradeOnColCount++;
                        }
                    }
                }

                //if fewer columns found
                if(gradeOnColCount < maxGradeCount){

                    //fill remaining graded on columns
                    for(int i=gradeOnColCount+1; i<=maxGradeCount; i++){

                        //grade on
                        columnCount++;
                        // Padding here adds one blank per missing slot, not a pair, because
                        // GRADE_ON has one header cell per slot.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case  GRADE_BY:
                //grade by column counter
                int gradeByColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //if status is 6 or 3 all grades are shown
                    if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                        //for each grading
                        for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                            //if not okr grades
                            if(grade.getOkrId() == null){

                                //grade by
                                columnCount++;
                                cell = row.createCell(columnCount);
                                // The grader's display name is read without a null check, so each
                                // shown grade needs creator details.
                                cell.setCellValue(grade.getCreatorDetails().getDisplayName());
                                cell.setCellStyle(cellStyle);

                                gradeByColCount++;
                            }
                        }

                        //get logged in user's direct grade
                    }else{

                        //get grade
                        ObjectiveGrade grade = obj.getDirectObjectiveGrade(loggedInUser);

                        //if grade exists
                        if(grade != null){

                            //grade by
                            columnCount++;
                            // Same single-grade rule as graded on: only the logged-in user's
                            // direct grade outside the final statuses.
                            cell = row.createCell(columnCount);
                            cell.setCellValue(grade.getCreatorDetails().getDisplayName());
                            cell.setCellStyle(cellStyle);

                            gradeByColCount++;
                        }
                    }
                }

                //if fewer columns found
                if(gradeByColCount < maxGradeCount){

                    //fill remaining graded by columns
                    for(int i=gradeByColCount+1; i<=maxGradeCount; i++){

                        //grade by
                        columnCount++;
                        // One blank per missing slot, matching GRADE_BY's one header cell per
                        // slot.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;
        }

        //return cell count
        return columnCount;
    }

    ///create okr row
    private void createOkrRow(Objective obj, ObjectiveKeyResult okr, Row row, Cell cell, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, int maxGradeCount, int [] columns, Map<String, Designation> designationMap)
    {
        //init cell count
        int columnCount = -1;

        //row type
        columnCount++;
        // Key-result rows and link rows share this row-type label; the secondary-type column tells
        // them apart.
        cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("upraise.okr.text"));
        cell.setCellStyle(cellStyle);

        //okr type
        columnCount++;
        cell = row.createCell(columnCount);
        // The secondary type is a translated label looked up by a message key ending in the key
        // result's type number.
        cell.setCellValue(i18n.getText("upraise.okr.type." + okr.getType()));
        cell.setCellStyle(cellStyle);

        //level
        columnCount++;
        cell = row.createCell(columnCount);
        // Key results carry no level, so the level column is blank.
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        //support multiple units
        boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));

        //support confident status score
        boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));

        //map of columns
        Map<Integer, OkrColumnsEnum> columnMap = OkrColumnsEnum.getEnummap();

        //if selected columns are present
        int visibleCount = 0;
        // Same selection, toggle and fallback rules as the header and objective rows, so
        // key-result cells sit under the same headers.
        if (columns != null && columns.length > 0) {

            //create KR cell for each column
            for (int columnId : columns) {
                if (columnMap.containsKey(columnId)) {

                    //visible check
                    boolean showColumn = true;

                    //unit
                    if (columnId == OkrColumnsEnum.UNIT_COLUMN.getId()) {
                        showColumn = supportMultipleUnits;

                        //confidence status score
                    } else if (columnId == OkrColumnsEnum.CONF_STATUS_SCORE_COLUMN.getId()) {
                        showColumn = confStatusScoresEnabled;
                    }

                    //if visible
                    if (showColumn) {

                        //get column
                        OkrColumnsEnum column = columnMap.get(columnId);

                        //create okr cell for column
                        columnCount = createKRCell(obj, okr, column, row, cell, columnCount, maxGradeCount, cellStyle, dateStyle, loggedInUser, designationMap);
                        visibleCount++;
                    }
                }
            }
        }

        //if no visible columns found then mark default columns as visible
        if (visibleCount == 0) {
            for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {

                //get column
                OkrColumnsEnum column = columnMap.get(columnId);

                //if is default column
                if (column.isDefault()) {

                    //create okr cell for column
                    columnCount = createKRCell(obj, okr, column, row, cell, columnCount, maxGradeCount, cellStyle, dateStyle, loggedInUser, designationMap);
                }
            }
        }
    }

    //create KR cell for column
    private int createKRCell(Objective obj, ObjectiveKeyResult okr, OkrColumnsEnum column, Row row, Cell cell, int columnCount, int maxGradeCount, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, Map<String, Designation> designationMap)
    {
        // Writes one column for a key result, returning the last index used. Most values come from
        // the key result; start date, team, visibility, grading settings and contributing-to
        // columns come from the parent objective passed in.
        switch(column) {

            case  TITLE_COLUMN:
                //title
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(okr.getName());
                cell.setCellStyle(cellStyle);
                break;

            case  ID_COLUMN:
                //ID
                columnCount++;
                cell = row.createCell(columnCount);
                // Key-result IDs use an "OKR-" prefix, so a key result with ID 7 shows "OKR-7",
                // distinct from objective IDs.
                cell.setCellValue("OKR-" + okr.getID());
                cell.setCellStyle(cellStyle);
                break;

            case OWNER_COLUMN:
                //owner
                columnCount++;
                cell = row.createCell(columnCount);
                // Owner details of the key result are read without a null check.
                cell.setCellValue(okr.getOwnerDetails().getDisplayName());
                cell.setCellStyle(cellStyle);

                //user designation
                Designation designation;

                //if user designation is already defined
                if (designationMap.containsKey(okr.getOwner())) {
                    // Uses the same shared designation map as objective and link rows, so an owner
                    // seen on an earlier row is not fetched again.
                    designation = designationMap.get(okr.getOwner());

                    //fetch user designation
                } else {

                    //fetch designation from service
                    designation = designationService.findUserDesignation(okr.getOwner());

                    //store in map
                    designationMap.put(okr.getOwner(), designation);
                }

                //owner designation
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(designation != null ? designation.getName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  STATUS_COLUMN:
                //status
                columnCount++;
                cell = row.createCell(columnCount);
                // Checkbox key results show a status label; KPI key results show their values;
                // other types show an empty cell. getType() must be non-null.
                if (okr.getType().intValue() == Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX) {

                    //completed
                    if (okr.getCurrentValue().doubleValue() == 1.0) {
                        // A checkbox counts as complete only when its current value is exactly
                        // 1.0.
                        cell.setCellValue(i18n.getText("upraise.pr.status.completed"));
                        cell.setCellStyle(cellStyle);

                        //in progress or pending
                    } else {
                        // An incomplete checkbox shows in progress if it has a punch-in time and
                        // pending otherwise. Example: current value 0.0 with a punch-in set shows
                        // in progress.
                        cell.setCellValue(okr.getPunchedIn() != null ? i18n.getText("upraise.pr.status.in.progress") : i18n.getText("upraise.obj.pending.status.text"));
                        cell.setCellStyle(cellStyle);
                    }

                } else if (okr.getType().intValue() == Constants.OBJ_KEY_RESULT_TYPE_KPI) {
                    // KPI status joins the original, current and target values with colons in that
                    // order, using each value's decimal-formatted text.
                    cell.setCellValue(okr.getOriginalValueDecimalFormat()+":"+okr.getCurrentValueDecimalFormat()+":"+okr.getTargetValueDecimalFormat());
                    cell.setCellStyle(cellStyle);

                } else {
                    // Any other type gets an empty cell so the column is still written.
                    cell.setCellValue("");
                    cell.setCellStyle(cellStyle);
                }
                break;

            case  PROGRESS_COLUMN:
                //progress
                columnCount++;
                cell = row.createCell(columnCount);
                // Progress comes from a shared utility as a string and is parsed to a number; a
                // non-numeric string throws NumberFormatException, which is not caught here and
                // stops the export.
                cell.setCellValue(Double.parseDouble(Util.countOkrProgress(okr)));
                cell.setCellStyle(cellStyle);
                break;

            case  DUE_DATE_COLUMN:
                //due date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(okr.getDueDateFormatted());
                cell.setCellStyle(dateStyle);
                break;

            case  START_DATE_COLUMN:
                //start date
                columnCount++;
                cell = row.createCell(columnCount);
                // The start-date cell takes the parent objective's start date, not a value from
                // the key result.
                cell.setCellValue(obj.getStartDateFormatted());
                cell.setCellStyle(dateStyle);
                break;

            case  WEIGHT_COLUMN:
                //weight
                columnCount++;
                cell = row.createCell(columnCount);
                // Weight is written as a whole number; getWeightage() is unboxed and must be
                // non-null.
                cell.setCellValue(okr.getWeightage().intValue());
                cell.setCellStyle(cellStyle);
                break;

            case  OBJECTIVE_CYCLE_COLUMN:
                //objective cycle
                columnCount++;
                cell = row.createCell(columnCount);
                // The cycle cell is left blank on key-result rows; the cycle title appears only on
                // objective rows.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case  CREATED_DATE_COLUMN:
                //created date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                // Created date is preformatted text under dateStyle.
                cell.setCellValue(okr.getCreatedFormatted());
                break;

            case  MODIFIED_DATE_COLUMN:
                //modified date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                cell.setCellValue(okr.getModifiedFormatted());
                break;

            case  CREATED_BY_COLUMN:
                //created by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(okr.getCreatorDetails().getDisplayName());
                break;

            case  MODIFIED_BY_COLUMN:
                //modified by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(okr.getModifierDetails().getDisplayName());
                break;

            case  LABELS_COLUMN:
                //labels
                columnCount++;
                cell = row.createCell(columnCount);
                // Labels are blank for key results.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case  GRADES_COLUMN:
                //grade column counter
                int gradeColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //get grading type and grade settings
                    int gradingType;
                    // Grading type and settings are resolved from the parent objective exactly as
                    // on the objective row, so key-result grades render on the same scale or
                    // choice list.
                    String gradingSettings;
                    // Without its own settings the objective's cycle supplies them and must be
                    // non-null.
                    if(obj.getGradingSettings() != null){
                        gradingType = obj.getGradingType();
                        gradingSettings = obj.getGradingSettings();

                    }else{
                        gradingType = obj.getObjectiveCycle().getGradingType();
                        gradingSettings = obj.getObjectiveCycle().getGradingSettings();
                    }

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if okr grade
                            if(okr.getID().equals(grade.getOkrId()) && (grade.getOkrType().equals(1) || grade.getOkrType().equals(2))){

                                //create cell for grades
                                columnCount = createGradeCell(grade, row, cell, columnCount, cellStyle, gradingType, gradingSettings);
                                // A grade lands on this row only when its okrId equals this key
                                // result's ID and its okrType is 1 or 2. In completed or
                                // carried-forward status every grader qualifies; otherwise only
                                // grades whose creator equals the logged-in user, which requires
                                // each grade's creator to be non-null.
                                gradeColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeColCount < maxGradeCount){

                    //fill remaining grade grader columns
                    for(int i=gradeColCount+1; i<=maxGradeCount; i++){

                        //grade
                        columnCount++;
                        // Blank grade and grader pairs pad to maxGradeCount, as on objective rows.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);

                        //grader
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case  LAST_PUNCH_IN_COLUMN:
                //last punched in
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                // Punch-in time of the key result as preformatted text.
                cell.setCellValue(okr.getPunchedInFormatted());
                break;

            case  CONFIDENCE_STATUS_COLUMN:
                //confidence status
                columnCount++;
                cell = row.createCell(columnCount);
                // Confidence status must be set, as it is dereferenced directly.
                cell.setCellValue(okr.getConfidenceStatus().getDisplayName());
                cell.setCellStyle(cellStyle);
                break;

            case  OWNER_TEAMS_COLUMN:
                //owner teams
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                // Owner teams of the key result as one comma-separated string.
                cell.setCellValue(okr.getOwnerTeamsCsv());
                break;

            case  TEAM_COLUMN:
                //team
                columnCount++;
                cell = row.createCell(columnCount);
                // Team comes from the parent objective.
                cell.setCellValue(obj.getTeam() != null ? obj.getTeam().getName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  UNIT_COLUMN:
                //unit
                columnCount++;
                cell = row.createCell(columnCount);
                // Unit is blank for key results.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case  DESCRIPTION_COLUMN:
                //description
                columnCount++;
                cell = row.createCell(columnCount);
                // The key result's message is its description; null becomes empty.
                cell.setCellValue(okr.getMessage() != null ? okr.getMessage() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  LATEST_COMMENT_COLUMN:
                //latest comment
                columnCount++;
                cell = row.createCell(columnCount);
                // A key result with no comments shows blanks in all three latest-comment columns.
                cell.setCellValue(okr.getLatestComment() != null ? okr.getLatestComment().getMessage() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  LATEST_COMMENT_BY_COLUMN:
                //latest comment by
                columnCount++;
                cell = row.createCell(columnCount);
                // The author cell is blank when either the comment or its creator details are
                // missing.
                cell.setCellValue(okr.getLatestComment() != null && okr.getLatestComment().getCreatorDetails() != null ? okr.getLatestComment().getCreatorDetails().getDisplayName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  LATEST_COMMENT_DATE_COLUMN:
                //latest comment date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(okr.getLatestComment() != null ? okr.getLatestComment().getCreatedFormatted() : "");
                cell.setCellStyle(cellStyle);
                break;

            case  GRADE_REMARKS_COLUMN:
                //grade column counter
                gradeColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if okr grade
                            if(okr.getID().equals(grade.getOkrId()) && (grade.getOkrType().equals(1) || grade.getOkrType().equals(2))){

                                //get okr grading comment
                                ObjectiveComment remark = okr.getOkrGradeComment(grade.getCreator());

                                //if comment exist
                                if (remark != null) {

                                    //comment message
                                    columnCount++;
                                    // The remark comes from the key result's own grading comments,
                                    // looked up by the grader's key, so only comments tied to this
                                    // key result appear here.
                                    cell = row.createCell(columnCount);
                                    cell.setCellValue(remark.getMessage());
                                    cell.setCellStyle(cellStyle);

                                    //comment by
                                    columnCount++;
                                    cell = row.createCell(columnCount);
                                    // Falls back to the raw creator key when the comment has no
                                    // user details.
                                    cell.setCellValue(remark.getCreatorDetails() != null ? remark.getCreatorDetails().getDisplayName() : remark.getCreator());
                                    cell.setCellStyle(cellStyle);

                                    // Only grades with a remark count toward the slot total; the
                                    // rest are padded.
                                    gradeColCount++;
                                }
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeColCount < maxGradeCount){

                    //fill remaining remark columns
                    for(int i=gradeColCount+1; i<=maxGradeCount; i++){

                        //grade message
                        columnCount++;
                        // Remark padding keeps 2 * maxGradeCount cells for this column.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);

                        //grade by
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case  CONF_STATUS_SCORE_COLUMN :
                //confidence status score
                columnCount++;
                cell = row.createCell(columnCount);
                // Null or negative scores give a styled blank cell; zero and positive scores are
                // written.
                if (okr.getConfidenceScore() != null && okr.getConfidenceScore() >= 0) {
                    cell.setCellValue(okr.getConfidenceScore().doubleValue());
                }
                cell.setCellStyle(cellStyle);
                break;

            case  VISIBILITY_COLUMN:
                //shared with
                String sharedWith = "";
                // Visibility is that of the parent objective, since key results carry no sharing
                // value here.
                if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_ALL) {
                    sharedWith = i18n.getText("upraise.pr.menu.all");

                } else if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_SELECTED) {
                    sharedWith = i18n.getText("upraise.dropdown.select.choice.text");

                } else if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_UNIT) {
                    sharedWith = i18n.getText("upraise.okr.shared.with.unit");
                }
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(sharedWith);
                cell.setCellStyle(cellStyle);
                break;

            case  CONTRIBUTE_TO_OBJ_ID_COLUMN:
                //contributing to objective ID
                columnCount++;
                cell = row.createCell(columnCount);
                // The key result points to its own objective, so with objective ID 42 this cell
                // reads "OBJ-42", equal to that objective's ID cell.
                cell.setCellValue("OBJ-" + obj.getID());
                cell.setCellStyle(cellStyle);
                break;

            case  CONTRIBUTE_TO_OBJ_COLUMN:
                //contributing to objective title
                columnCount++;
                cell = row.createCell(columnCount);
                // The objective's title, matching the contributing-to column on this row.
                cell.setCellValue(obj.getTitle());
                cell.setCellStyle(cellStyle);
                break;

            case  GRADE_ON:
                //grade on column counter
                int gradeOnColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if okr grade
                            if(okr.getID().equals(grade.getOkrId()) && (grade.getOkrType().equals(1) || grade.getOkrType().equals(2))){

                                //grade on
                                columnCount++;
                                cell = row.createCell(columnCount);
                                // Same filter as the key-result grades column: matching okrId,
                                // okrType 1 or 2, and visibility by status or grader.
                                cell.setCellValue(grade.getModifiedFormatted());
                                cell.setCellStyle(cellStyle);

                                gradeOnColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeOnColCount < maxGradeCount){

                    //fill remaining graded on columns
                    for(int i=gradeOnColCount+1; i<=maxGradeCount; i++){

                        //grade on
                        columnCount++;
                        // One blank per missing slot.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case  GRADE_BY:
                //grade by column counter
                int gradeByColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if okr grade
                            if(okr.getID().equals(grade.getOkrId()) && (grade.getOkrType().equals(1) || grade.getOkrType().equals(2))){

                                //grade by
                                columnCount++;
                                cell = row.createCell(columnCount);
                                // Grader display name requires creator details on each shown
                                // grade.
                                cell.setCellValue(grade.getCreatorDetails().getDisplayName());
                                cell.setCellStyle(cellStyle);

                                gradeByColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeByColCount < maxGradeCount){

                    //fill remaining graded by columns
                    for(int i=gradeByColCount+1; i<=maxGradeCount; i++){

                        //grade by
                        columnCount++;
                        // One blank per missing graded-by slot.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;
        }

        //return cell count
        return columnCount;
    }

    ///create link row
    private void createLinkRow(Objective obj, ObjectiveLink link, Row row, Cell cell, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, int maxGradeCount, int [] columns, Map<String, Designation> designationMap)
    {
        //issue object
        Issue issue = link.getLinkedObject() != null ? (Issue)link.getLinkedObject() : null;

        //init cell count
        int columnCount = -1;

        //row type
        columnCount++;
        // The linked object was cast to a Jira Issue once, just above, and that one reference is
        // shared by every cell call; a linked object of any other type would throw
        // ClassCastException at that cast. The row-type label is the same as on key-result rows.
        cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("upraise.okr.text"));
        cell.setCellStyle(cellStyle);

        //okr type
        columnCount++;
        cell = row.createCell(columnCount);
        // JQL links get the JQL label; every other link type is labelled as an issue.
        if (link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_JQL) {
            cell.setCellValue(i18n.getText("upraise.jql.text"));
        } else {
            cell.setCellValue(i18n.getText("upraise.issue.singular"));
        }
        cell.setCellStyle(cellStyle);

        //level
        columnCount++;
        cell = row.createCell(columnCount);
        // Links carry no level, so the cell is blank.
        cell.setCellValue("");
        cell.setCellStyle(cellStyle);

        //support multiple units
        boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));

        //support confident status score
        boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));

        //map of columns
        Map<Integer, OkrColumnsEnum> columnMap = OkrColumnsEnum.getEnummap();

        //if selected columns are present
        int visibleCount = 0;
        // Same selection, toggle and fallback as the other row kinds, keeping link cells under the
        // shared headers.
        if (columns != null && columns.length > 0) {

            //create link cell for each column
            for (int columnId : columns) {
                if (columnMap.containsKey(columnId)) {

                    //visible check
                    boolean showColumn = true;

                    //unit
                    if (columnId == OkrColumnsEnum.UNIT_COLUMN.getId()) {
                        showColumn = supportMultipleUnits;

                        //confidence status score
                    } else if (columnId == OkrColumnsEnum.CONF_STATUS_SCORE_COLUMN.getId()) {
                        showColumn = confStatusScoresEnabled;
                    }

                    //if visible
                    if (showColumn) {

                        //get column
                        OkrColumnsEnum column = columnMap.get(columnId);

                        //create link cell for column
                        columnCount = createLinkCell(link, column, row, cell, columnCount, maxGradeCount, cellStyle, dateStyle, loggedInUser, issue, obj, designationMap);
                        visibleCount++;
                    }
                }
            }
        }

        //if no visible columns found then mark default columns as visible
        if (visibleCount == 0) {
            // The default fallback matches the other three copies, so default link rows align with
            // a default header.
            for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {

                //get column
                OkrColumnsEnum column = columnMap.get(columnId);

                //if is default column
                if (column.isDefault()) {

                    //create link cell for column
                    columnCount = createLinkCell(link, column, row, cell, columnCount, maxGradeCount, cellStyle, dateStyle, loggedInUser, issue, obj, designationMap);
                }
            }
        }
    }

    //create row cell for link
    private int createLinkCell(ObjectiveLink link, OkrColumnsEnum column, Row row, Cell cell, int columnCount, int maxGradeCount, CellStyle cellStyle, CellStyle dateStyle, String loggedInUser, Issue issue, Objective obj, Map<String, Designation> designationMap)
    {
        // Writes one column for a link and returns the last index used. Issue fields are shown
        // only when link.isJiraPermission() is true and the issue exists; otherwise blanks keep
        // the column. Grading, team, visibility and contributing-to columns come from the parent
        // objective.
        switch (column) {

            case TITLE_COLUMN:
                //title
                columnCount++;
                cell = row.createCell(columnCount);
                if (link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_JQL) {
                    // A JQL link shows its own stored title.
                    cell.setCellValue(link.getTitle());
                } else {
                    // An issue link shows the issue summary, or a blank when there is no issue or
                    // no permission.
                    cell.setCellValue(issue != null && link.isJiraPermission() ? issue.getSummary() : "");
                }
                cell.setCellStyle(cellStyle);
                break;

            case ID_COLUMN:
                //ID
                columnCount++;
                cell = row.createCell(columnCount);
                if (link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_JQL) {
                    // For JQL links the ID column holds the query text itself; for issue links it
                    // holds the issue key.
                    cell.setCellValue(link.getJql());

                } else {
                    // Permission gates the key as it does the summary.
                    cell.setCellValue(issue != null && link.isJiraPermission() ? issue.getKey() : "");
                }
                cell.setCellStyle(cellStyle);
                break;

            case OWNER_COLUMN:
                //owner
                columnCount++;
                cell = row.createCell(columnCount);
                // The owner name comes from the link's owner details, blank when they are missing
                // or permission is absent.
                cell.setCellValue(link.getOwnerDetails() != null && link.isJiraPermission() ? link.getOwnerDetails().getDisplayName() : "");
                cell.setCellStyle(cellStyle);

                //owner designation
                columnCount++;
                // The designation cell is always created, whether or not an issue exists, so OWNER
                // still takes its two cells.
                cell = row.createCell(columnCount);

                //if issue is defined
                if(issue != null){

                    //designation
                    Designation designation;

                    //if designation is already defined
                    if (designationMap.containsKey(issue.getAssigneeId())) {
                        // The designation here belongs to the issue's assignee, not the link owner
                        // shown in the previous cell. It is cached in the shared map under the
                        // assignee ID and fetched even without permission, but its name is written
                        // only with permission.
                        designation = designationMap.get(issue.getAssigneeId());

                        //fetch designation
                    } else {

                        //fetch designation from service
                        designation = designationService.findUserDesignation(issue.getAssigneeId());

                        //store in map
                        designationMap.put(issue.getAssigneeId(), designation);
                    }

                    //set designation name
                    cell.setCellValue(designation != null && link.isJiraPermission() ? designation.getName() : "");

                    //no issue found
                } else {
                    // Without an issue the designation cell is blank.
                    cell.setCellValue("");
                }
                cell.setCellStyle(cellStyle);
                break;

            case STATUS_COLUMN:
                //status
                columnCount++;
                cell = row.createCell(columnCount);
                // The issue's status name is upper-cased, matching the upper-cased objective
                // status; with permission and an issue, the status must be non-null.
                cell.setCellValue(issue != null && link.isJiraPermission() ? issue.getStatus().getName().toUpperCase() : "");
                cell.setCellStyle(cellStyle);
                break;

            case PROGRESS_COLUMN:
                //progress
                columnCount++;
                cell = row.createCell(columnCount);
                // Progress comes from the link itself and must be non-null, as it is unboxed.
                cell.setCellValue(link.getProgress().doubleValue());
                cell.setCellStyle(cellStyle);
                break;

            case DUE_DATE_COLUMN:
                //due date
                columnCount++;
                cell = row.createCell(columnCount);
                // The due date is formatted with Jira's date pattern property, read via
                // getDefaultBackedString so the application default applies when no value is set,
                // and formatted without a time zone. No issue or no due date gives a blank; no
                // permission also gives a blank.
                if (issue != null && issue.getDueDate() != null) {

                    //get date format
                    String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

                    //get formated date
                    cell.setCellValue(link.isJiraPermission() ? DateFormatter.formatWithoutTz(issue.getDueDate(), format) : "");

                } else {
                    cell.setCellValue("");
                }
                cell.setCellStyle(dateStyle);
                break;

            case START_DATE_COLUMN:
                //start date
                columnCount++;
                cell = row.createCell(columnCount);
                // Links have no start date, so the cell is blank.
                cell.setCellValue("");
                cell.setCellStyle(dateStyle);
                break;

            case WEIGHT_COLUMN:
                //weight
                columnCount++;
                cell = row.createCell(columnCount);
                // Link weight is written as a whole number and must be non-null.
                cell.setCellValue(link.getWeightage().intValue());
                cell.setCellStyle(cellStyle);
                break;

            case OBJECTIVE_CYCLE_COLUMN:
                //objective cycle
                columnCount++;
                cell = row.createCell(columnCount);
                // Cycle is blank on link rows.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case CREATED_DATE_COLUMN:
                //created date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                // Created date of the link as preformatted text.
                cell.setCellValue(link.getCreatedFormatted());
                break;

            case MODIFIED_DATE_COLUMN:
                //modified date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                cell.setCellValue(link.getModifiedFormatted());
                break;

            case CREATED_BY_COLUMN:
                //created by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                // Creator details of the link are read without a null check.
                cell.setCellValue(link.getCreatorDetails().getDisplayName());
                break;

            case MODIFIED_BY_COLUMN:
                //modified by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(link.getModifierDetails().getDisplayName());
                break;

            case LABELS_COLUMN:
                //labels
                columnCount++;
                cell = row.createCell(columnCount);
                // Labels are blank for links.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case GRADES_COLUMN:
                //grade column counter
                int gradeColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //get grading type and grade settings
                    int gradingType;
                    // Grading type and settings come from the parent objective, as on the other
                    // rows.
                    String gradingSettings;
                    // Without the objective's own settings, its cycle must be non-null.
                    if (obj.getGradingSettings() != null) {
                        gradingType = obj.getGradingType();
                        gradingSettings = obj.getGradingSettings();

                    } else {
                        gradingType = obj.getObjectiveCycle().getGradingType();
                        gradingSettings = obj.getObjectiveCycle().getGradingSettings();
                    }

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if link grade
                            if(link.getId().equals(grade.getOkrId()) && (grade.getOkrType().equals(3) || grade.getOkrType().equals(4))){

                                //create cell for grades
                                columnCount = createGradeCell(grade, row, cell, columnCount, cellStyle, gradingType, gradingSettings);
                                // Link grades match by the link's ID and an okrType of 3 or 4, so
                                // they never collide with key-result grades that use 1 or 2.
                                // Visibility follows the same status and grader rules as
                                // key-result rows.
                                gradeColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeColCount < maxGradeCount){

                    //fill remaining grade grader columns
                    for(int i=gradeColCount+1; i<=maxGradeCount; i++){

                        //grade
                        columnCount++;
                        // Blank grade and grader pairs pad the link row to maxGradeCount.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);

                        //grader
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case LAST_PUNCH_IN_COLUMN:
                //last punched in
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(dateStyle);
                // Punch-in time of the link as preformatted text.
                cell.setCellValue(link.getPunchedInFormatted());
                break;

            case CONFIDENCE_STATUS_COLUMN:
                //confidence status
                columnCount++;
                cell = row.createCell(columnCount);
                // Confidence status must be set on the link.
                cell.setCellValue(link.getConfidenceStatus().getDisplayName());
                cell.setCellStyle(cellStyle);
                break;

            case OWNER_TEAMS_COLUMN:
                //owner teams
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
                // Owner teams of the link as one comma-separated string.
                cell.setCellValue(link.getOwnerTeamsCsv());
                break;

            case TEAM_COLUMN:
                //team
                columnCount++;
                cell = row.createCell(columnCount);
                // Team comes from the parent objective.
                cell.setCellValue(obj.getTeam() != null ? obj.getTeam().getName() : "");
                cell.setCellStyle(cellStyle);
                break;

            case UNIT_COLUMN:
                //unit
                columnCount++;
                cell = row.createCell(columnCount);
                // Unit is blank on link rows.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case DESCRIPTION_COLUMN:
                //description
                columnCount++;
                cell = row.createCell(columnCount);
                // A description appears only for issue-type links with an issue, a non-null
                // description and permission; JQL links and any other type get a blank.
                if (link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
                    cell.setCellValue(issue != null && issue.getDescription() != null && link.isJiraPermission() ? issue.getDescription() : "");

                } else {
                    // Non-issue link types leave the description cell blank.
                    cell.setCellValue("");
                }
                cell.setCellStyle(cellStyle);
                break;

            case LATEST_COMMENT_COLUMN:
                //latest comment
                columnCount++;
                cell = row.createCell(columnCount);
                // Link rows carry no comments, so all three latest-comment columns are blank.
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case LATEST_COMMENT_BY_COLUMN:
                //latest comment by
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case LATEST_COMMENT_DATE_COLUMN:
                //latest comment date
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue("");
                cell.setCellStyle(cellStyle);
                break;

            case GRADE_REMARKS_COLUMN:
                //grade column counter
                gradeColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if link grade
                            if(link.getId().equals(grade.getOkrId()) && (grade.getOkrType().equals(3) || grade.getOkrType().equals(4))){

                                //get link grading comment
                                ObjectiveComment remark = link.getOkrGradeComment(grade.getCreator());

                                //if comment exist
                                if (remark != null) {

                                    //comment message
                                    columnCount++;
                                    // The remark is the link's own grading comment for this
                                    // grader; grades without one take no slot.
                                    cell = row.createCell(columnCount);
                                    cell.setCellValue(remark.getMessage());
                                    cell.setCellStyle(cellStyle);

                                    //comment by
                                    columnCount++;
                                    cell = row.createCell(columnCount);
                                    // Falls back to the raw creator key when the comment has no
                                    // user details.
                                    cell.setCellValue(remark.getCreatorDetails() != null ? remark.getCreatorDetails().getDisplayName() : remark.getCreator());
                                    cell.setCellStyle(cellStyle);

                                    gradeColCount++;
                                }
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeColCount < maxGradeCount){

                    //fill remaining remark columns
                    for(int i=gradeColCount+1; i<=maxGradeCount; i++){

                        //grade message
                        columnCount++;
                        // Remark padding keeps 2 * maxGradeCount cells.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);

                        //grade by
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case CONF_STATUS_SCORE_COLUMN:
                //confidence status score
                columnCount++;
                cell = row.createCell(columnCount);
                // Null or negative scores give a styled blank cell.
                if (link.getConfidenceScore() != null && link.getConfidenceScore() >= 0) {
                    cell.setCellValue(link.getConfidenceScore().doubleValue());
                }
                cell.setCellStyle(cellStyle);
                break;

            case VISIBILITY_COLUMN:
                //shared with
                String sharedWith = "";
                // Visibility is that of the parent objective.
                if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_ALL) {
                    sharedWith = i18n.getText("upraise.pr.menu.all");

                } else if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_SELECTED) {
                    sharedWith = i18n.getText("upraise.dropdown.select.choice.text");

                } else if (obj.getSharedWith().intValue() == Constants.OBJECTIVE_SHARED_WITH_UNIT) {
                    sharedWith = i18n.getText("upraise.okr.shared.with.unit");
                }
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellValue(sharedWith);
                cell.setCellStyle(cellStyle);
                break;

            case CONTRIBUTE_TO_OBJ_ID_COLUMN:
                //contributing to objective ID
                columnCount++;
                cell = row.createCell(columnCount);
                // Points to the owning objective in the same "OBJ-" form as its ID cell.
                cell.setCellValue("OBJ-" + obj.getID());
                cell.setCellStyle(cellStyle);
                break;

            case CONTRIBUTE_TO_OBJ_COLUMN:
                //contributing to objective title
                columnCount++;
                cell = row.createCell(columnCount);
                // The parent objective's title.
                cell.setCellValue(obj.getTitle());
                cell.setCellStyle(cellStyle);
                break;

            case GRADE_ON:
                //grade on column counter
                int gradeOnColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if link grade
                            if(link.getId().equals(grade.getOkrId()) && (grade.getOkrType().equals(3) || grade.getOkrType().equals(4))){

                                //grade on
                                columnCount++;
                                // Graded-on date for link grades, chosen by the same link-grade
                                // filter as the grades column.
                                cell = row.createCell(columnCount);
                                cell.setCellValue(grade.getModifiedFormatted());
                                cell.setCellStyle(cellStyle);

                                gradeOnColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeOnColCount < maxGradeCount){

                    //fill remaining graded on columns
                    for(int i=gradeOnColCount+1; i<=maxGradeCount; i++){

                        //grade on
                        columnCount++;
                        // One blank per missing graded-on slot.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;

            case GRADE_BY:
                //grade by column counter
                int gradeByColCount = 0;

                //if grades are present
                if(obj.getObjectiveGrades() != null) {

                    //for each grading
                    for(ObjectiveGrade grade : obj.getObjectiveGrades()) {

                        //if is user's grade
                        boolean visibleGrader = false;

                        //if status is 6 or 3 all grades are shown
                        if (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD || obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED) {

                            //visible grader
                            visibleGrader = true;

                            //otherwise only logged in user's grades
                        } else {

                            //if logged in user is the grader
                            if (grade.getCreator().equals(loggedInUser)) {

                                //visible grader
                                visibleGrader = true;
                            }
                        }

                        //if user is grader
                        if(visibleGrader){

                            //if link grade
                            if(link.getId().equals(grade.getOkrId()) && (grade.getOkrType().equals(3) || grade.getOkrType().equals(4))){

                                //grade by
                                columnCount++;
                                cell = row.createCell(columnCount);
                                // The grader's display name requires creator details.
                                cell.setCellValue(grade.getCreatorDetails().getDisplayName());
                                cell.setCellStyle(cellStyle);

                                gradeByColCount++;
                            }
                        }
                    }
                }

                //if fewer columns found
                if(gradeByColCount < maxGradeCount){

                    //fill remaining graded by columns
                    for(int i=gradeByColCount+1; i<=maxGradeCount; i++){

                        //grade by
                        columnCount++;
                        // One blank per missing graded-by slot.
                        cell = row.createCell(columnCount);
                        cell.setCellValue("");
                        cell.setCellStyle(cellStyle);
                    }
                }
                break;
        }

        //return cell count
        return columnCount;
    }

    //create grade cell
    private int createGradeCell(ObjectiveGrade grade, Row row, Cell cell, int columnCount, CellStyle cellStyle, int gradingType, String gradingSettings)
    {
        //if numeric
        if (gradingType == Constants.OBJECTIVE_GRADING_TYPE_SCALE) {

            //grade
            columnCount++;
            // Every grade yields a grade cell then a grader cell, matching one header pair. On the
            // numeric scale the raw grade is written as a number; getGrade() must be non-null.
            cell = row.createCell(columnCount);
            cell.setCellValue(grade.getGrade().doubleValue());
            cell.setCellStyle(cellStyle);

            //grader
            columnCount++;
            cell = row.createCell(columnCount);
            // The grader's display name is read without a null check in this branch.
            cell.setCellValue(grade.getCreatorDetails().getDisplayName());
            cell.setCellStyle(cellStyle);

            //choices
        } else {

            // For choice grading the settings are parsed as JSON on every call, expecting a
            // "choices" array whose items carry a numeric "value" and a text "name".
            try {

                //init mapper
                ObjectMapper mapper = new ObjectMapper();

                //grading setting json
                JsonNode settings = mapper.readTree(gradingSettings);

                //grades choices
                boolean matched = false;
                // Every choice is checked; each one that matches writes its own name and grader
                // pair.
                for (JsonNode choice : settings.get("choices")) {

                    //if grades match
                    if (grade.getGrade().doubleValue() == choice.get("value").asInt()) {
                        // The grade is compared as a double against the choice value read as an
                        // int. Example: grade 2.0 matches value 2 and writes that choice's name; a
                        // fractional grade such as 2.5 equals no integer and falls to the blank
                        // pair below.
                        matched = true;

                        //grade
                        columnCount++;
                        cell = row.createCell(columnCount);
                        // The cell shows the choice's name, not its number.
                        cell.setCellValue(choice.get("name").asText());
                        cell.setCellStyle(cellStyle);

                        //grader
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellValue(grade.getCreatorDetails().getDisplayName());
                        cell.setCellStyle(cellStyle);
                    }
                }

                //no matching choice
                if (!matched) {

                    //grade
                    columnCount++;
                    // With no matching choice, two styled blank cells still take the grade and
                    // grader positions so later columns stay aligned.
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cellStyle);

                    //grader
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cellStyle);
                }

                //error in reading settings
            } catch (Exception e) {

                //grade
                columnCount++;
                // Any exception, such as malformed JSON or a missing choices array, also yields
                // two blank cells, so a bad settings string does not stop the export; the
                // exception is dropped without being logged.
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);

                //grader
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cellStyle);
            }
        }

        //return cell count
        return columnCount;
    }
}
