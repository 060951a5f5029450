/*
 * Builds an .xls workbook that summarises one distribution's form responses, saves it under the
 * Jira home data directory, and queues an email with the file attached to the user who asked for
 * it. export drives the whole flow: it writes five header rows, then a block of score, answer and
 * comment rows for each distribution user and section, then an optional section-score sheet and an
 * optional objectives sheet. Before any rows are built for a user, setResponseAnswers reloads that
 * user's answers into the shared Field objects, so the row builders must run right after it. Body
 * row styles are cached per workbook, while header styles are created fresh on each call.
 */
package com.lantetia.upraise.jobs.scheduler.exportdistribution;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.ExportUtil;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.codehaus.jackson.JsonNode;
import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the injected services and a per-workbook style cache; all other state for one export lives
 * in local variables of export, so no per-export state is carried over between calls apart from
 * that cache.
 */
public class BaseExport {

	Distribution distribution;

	private final ObjectiveService objectiveService;

	
	private final UserService userService;

	private final ResponseService responseService;

	private final I18nResolver i18n;

	private final FormService formService;
	
	private static final Logger log = LoggerFactory.getLogger(BaseExport.class);

	/**
	 * Weak keys let a workbook's cached styles be dropped once the workbook is unreachable. Index
	 * 0 is the bold white label style, index 1 is ExportUtil's body style, and index 2 is the grey
	 * header style.
	 */
	private final Map<HSSFWorkbook, CellStyle[]> rowStyles = new WeakHashMap<HSSFWorkbook, CellStyle[]>();

	/**
	 * Builds the three shared styles once per workbook so that the row builders reuse them instead
	 * of creating a new style for every row; the .xls format limits how many cell styles one
	 * workbook may hold. It is synchronized because the WeakHashMap is shared by every call on
	 * this instance and is not thread-safe.
	 */
	private synchronized CellStyle[] getRowStyles(HSSFWorkbook workbook) {
		CellStyle[] styles = rowStyles.get(workbook);
		if (styles == null) {
			styles = new CellStyle[] { getCellStyle(false, workbook), ExportUtil.getCellStyle(workbook), getCellStyle(true, workbook) };
			rowStyles.put(workbook, styles);
		}
		return styles;
	}

	public BaseExport(
			UserService userService, FormService formService,
			ResponseService responseService, I18nResolver i18n, ObjectiveService objectiveService) {
		this.userService = userService;
		this.responseService = responseService;
		this.i18n = i18n;
		this.formService = formService;
		this.objectiveService = objectiveService;
	}

	/**
	 * Produces the full export for one distribution. On the main sheet, rows 0 to 4 are headers.
	 * Columns 0 and 1 hold labels (columns 0 to 3 in the 360 layout), the next column holds the
	 * row caption, and field columns start at 3 (or 5 for 360). Every row builder walks the same
	 * sorted field list and skips the same field types, which keeps each field in the same column
	 * across all rows.
	 */
	public void export(Distribution distribution, String loggedInUser) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet(i18n.getText("upraise.admin.menu.manage.questions"));
		// rowCount starts at -1 and is incremented before every createRow, so it always holds the
		// index of the last row created.
		int rowCount = -1;
		boolean isPrTemplate = false;
		boolean isOneOnOneWf = false;
		boolean hasScoringFields = false;
		boolean is360Template = false;
		// The 360 layout is chosen only by the workflow name. It adds two leading columns to every
		// main-sheet row and widens the merged title and label regions.
		if(distribution.getWorkflow().getName().equalsIgnoreCase("assign_to_upraise_admin_360_review")) {
			is360Template = true;
		}
		try {
			User currentUser = this.userService.findByUsername(null,
					loggedInUser);
			// Passed down to the row builders, which hand it to isReviewerAnonymous to decide
			// whether a 360 reviewer's name is hidden.
			Boolean isUserManager = this.formService.isUserManagerInDistribution(distribution.getId(), currentUser.getId());
			if (distribution != null) {
				Form form = distribution.getForm();
				if (form != null && form.getFields() != null) {
					hasScoringFields = form.hasScoringFields();
					// Sorts the form's own field list in place with Field's natural ordering.
					// Column order in every row comes from this one sorted list.
					Collections.sort(form.getFields());
				}

				FormTemplate template = form.getFormTemplate();
				// Only the appraisal template gets the About and HR sections. Inside it, the
				// one-on-one workflow additionally turns off the HR section and the HR-and-manager
				// visibility check.
				if (template.getInternalName().equals("raw_appraisal_template")) {
					isPrTemplate = true;
					isOneOnOneWf = distribution
							.getWorkflow()
							.getName()
							.equalsIgnoreCase(
									"performance_review_one_on_one_discussions");
				}
				
				List<Field> fields = form.getFields();

				// Writes the five header rows in order: section names, question type, scoring
				// flag, weightage and question text. Each builder emits no column for SectionStart
				// or ImportObjectives fields.
				rowCount++;
				Row row = sheet.createRow(rowCount);
				row.setHeightInPoints(25);
				createSectionRow(fields, row, workbook, distribution, is360Template);
				
				rowCount++;
				row = sheet.createRow(rowCount);
				row.setHeightInPoints(25);
				createTypeRow(fields, row, workbook, is360Template);
				
				rowCount++;
				row = sheet.createRow(rowCount);
				row.setHeightInPoints(25);
				createScoringRow(fields, row, workbook, is360Template);
				
				rowCount++;
				row = sheet.createRow(rowCount);
				row.setHeightInPoints(25);
				createWeightageRow(fields, row, workbook, is360Template);
				
				rowCount++;
				row = sheet.createRow(rowCount);
				row.setHeightInPoints(100);
				createQuestionRow(fields, row, workbook, sheet, is360Template);

				// Merges the form/distribution title cell down through all five header rows and
				// across the label columns, for example rows 0 to 4 and columns 0 to 1 in the
				// normal layout.
				if(!is360Template){
				sheet.addMergedRegion(new CellRangeAddress(0, 4, 0, 1));
				} else {
					sheet.addMergedRegion(new CellRangeAddress(0, 4, 0, 3));
				}
				// Blocks for each user are always written in this order: About, Manager, HR.
				FormQuestionSectionsEnum[] sections = {
						FormQuestionSectionsEnum.ABOUT_ONLY,
						FormQuestionSectionsEnum.MANAGER_ONLY,
						FormQuestionSectionsEnum.HR_ONLY };

				List<DistributionUser> distributionUsers = this.formService.findAllDistributionUsers(distribution.getId());
				if (distributionUsers != null) {
					for (DistributionUser distUser : distributionUsers) {
						if (distUser != null) {
							// Replaces the answers held by the shared Field objects with this
							// user's answers. Without this call, the rows below would show the
							// previous user's answers.
							setResponseAnswers(distUser, currentUser, fields);
							// The row builders call distUser.getDistribution() for the 360
							// anonymity check, so the distribution is attached here.
							distUser.setDistribution(distribution);

							// Manager rows show HR_AND_MANAGER fields only when this is true. It
							// stays false outside the appraisal template and in the one-on-one
							// workflow.
							boolean isHrAndMgrVisible = false;
							if (isPrTemplate && !isOneOnOneWf) {
								isHrAndMgrVisible = distUser
										.isSectionVisible(
												FormQuestionSectionsEnum.HR_AND_MANAGER
														.getId(), currentUser);
							}

							for (FormQuestionSectionsEnum section : sections) {
								// About is written only for the appraisal template. HR is written
								// only for the appraisal template outside one-on-one, and only
								// when the current user has the HR role or is a super admin.
								// Manager is always written.
								boolean flag = false;
								if (section.getId() == Constants.ABOUT_ONLY) {
									flag = isPrTemplate;
								} else if (section.getId() == Constants.HR_ONLY) {
									flag = isPrTemplate
											&& !isOneOnOneWf
											&& (currentUser.hasHRRole() || currentUser
													.isSuperAdmin());
								} else {
									flag = true;
								}
								if (flag) {

									// The score row exists only when the form has scoring fields,
									// so each block is either three rows (score, answer, comment)
									// or two (answer, comment).
									if (hasScoringFields) {
										rowCount++;
										row = sheet.createRow(rowCount);
										row.setHeightInPoints(25);
										createScoreRow(distUser, fields, row,
												workbook, section.getId(),
												sheet, isHrAndMgrVisible, is360Template, isUserManager, currentUser);
									}

									rowCount++;
									row = sheet.createRow(rowCount);
									row.setHeightInPoints(25);
									createAnswerRow(distUser, fields, row,
											workbook, section.getId(), sheet,
											isHrAndMgrVisible, is360Template, isUserManager, currentUser);

									rowCount++;
									row = sheet.createRow(rowCount);
									row.setHeightInPoints(25);
									createCommentRow(distUser, fields, row,
											workbook, section.getId(), sheet,
											isHrAndMgrVisible, is360Template);

									// Finds the top row of the block just written. With scoring,
									// rows 5, 6 and 7 give rowCount 7 and firstRow 5. Without
									// scoring, rows 5 and 6 give firstRow 5. The label and name
									// columns are then merged vertically, so each appears once per
									// block.
									int firstRow = rowCount - 1;
									if (hasScoringFields)
										firstRow = rowCount - 2;
									sheet.addMergedRegion(new CellRangeAddress(
											firstRow, rowCount, 0, 0));
									sheet.addMergedRegion(new CellRangeAddress(
											firstRow, rowCount, 1, 1));
									if(is360Template){
									sheet.addMergedRegion(new CellRangeAddress(
											firstRow, rowCount, 2, 2));
									sheet.addMergedRegion(new CellRangeAddress(
											firstRow, rowCount, 3, 3));
									}
								}
							}

							// Adds an empty spacer row after each user's blocks.
							rowCount++;
							sheet.createRow(rowCount);
						}
					}
				
				rowCount ++;
				row = sheet.createRow(rowCount);
				if(!is360Template){
				// Column widths are in 1/256ths of a character: 6 * 1024 is about 24 characters
				// and 17 * 1024 about 68. The freeze pane keeps the five header rows and the label
				// and caption columns in view.
				sheet.setColumnWidth(0, 6 * 1024);
				sheet.setColumnWidth(1, 17 * 1024);
				sheet.createFreezePane(3, 5);
				}  else {
					sheet.setColumnWidth(0, 5144);
					sheet.setColumnWidth(1, 5144);
					sheet.setColumnWidth(2, 5144);
					sheet.setColumnWidth(3, 9408);
					sheet.createFreezePane(5, 5);
				}
				// Row 0 holds one physical cell per label column plus one per answerable field.
				// Auto-sizing starts at column 2 so the fixed widths set above are kept.
				int columnCount = sheet.getRow(0).getPhysicalNumberOfCells();
				for(int i = 2; i <= columnCount; i++) {
					sheet.autoSizeColumn(i);
				}
				
				// Section scores sheet, only when the form has scoring groups
				if(form.hasScoringGroups()){
					List<JSONObject> sectionList = new ArrayList<JSONObject>();
					for(Field field : fields) {
						if(("SectionStart").equals(field.getType())) {
							try {
								JSONObject settings = new JSONObject(field.getSettings());
								JSONObject en = settings.has("en")?settings.getJSONObject("en"): null;
								if(en != null && en.has("score") && en.getBoolean("score") && en.has("groupId")) {
									JSONObject obj = new JSONObject();
									obj.put("name", en.getString("text"));
									obj.put("section", field.getSection());
									obj.put("group", en.getInt("groupId"));
									obj.put("weightage", en.has("weightage")?en.getInt("weightage"): 5);
									sectionList.add(obj);
								}
							} catch(Exception e) {
								
							}
						}
					}
					Sheet sectionSheet = workbook.createSheet(i18n.getText("upraise.section.scores.text"));
					row = sectionSheet.createRow(0);
					row.setHeightInPoints(50);
					CellStyle headerStyle = getCellStyle(true, workbook);
					// Header layout of the section-score sheet: column 0 holds the title (merged
					// with column 1), column 2 says "Section", and each scored section gets its
					// own column from column 3 on, in field order.
					columnCount = -1;
					columnCount++;
					Cell cell = row.createCell(columnCount);
					cell.setCellValue(i18n.getText("upraise.form.name") + " : "
							+ distribution.getForm().getName() + "\n" + i18n.getText("upraise.distribution.name.text") + " : "
							+ distribution.getTitle());
					cell.setCellStyle(headerStyle);
					CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
					columnCount++;
					cell = row.createCell(columnCount);
					cell.setCellStyle(headerStyle);
					columnCount++;
					cell = row.createCell(columnCount);
					cell.setCellValue("Section");
					cell.setCellStyle(headerStyle);
					for(JSONObject obj : sectionList){
						columnCount ++;
						cell = row.createCell(columnCount);
						cell.setCellValue(obj.getString("name") + " (" + i18n.getText("upraise.weightage.text") + " : " + obj.getInt("weightage") + ")");
						cell.setCellStyle(headerStyle);
					}
					sectionSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
					// Each call appends its rows below the sheet's current last row, so users
					// appear in the same order as on the main sheet.
					for(DistributionUser distUser : distributionUsers) {
						createGroupScoreRow(distUser, sectionList, sectionSheet, currentUser, isPrTemplate, isOneOnOneWf, is360Template, isUserManager);
					}
					sectionSheet.setColumnWidth(0, 6 * 1024);
					sectionSheet.setColumnWidth(1, 17 * 1024);
					sectionSheet.createFreezePane(3, 1);
					for(int i = 2; i <= columnCount; i++) {
						sectionSheet.autoSizeColumn(i);
					}
				}
				// Objectives sheet, only for the appraisal template
				int maxNoOfObjectives = 0; 
				if(isPrTemplate){
					// Scans the fields up to the first ImportObjectives field. sectionName ends up
					// as the text of the last SectionStart before it, with a weightage suffix when
					// that section is scored, and becomes the objectives header caption.
					boolean isImportObjective = false; String sectionName = ""; Field impObjField = null;
					for(Field field : fields) {
						if(("ImportObjectives").equals(field.getType())) {
							isImportObjective = true;
							impObjField = field;
							break;
						} else if(("SectionStart").equals(field.getType())) {
							JSONObject en = null;
							try {
								JSONObject setting = new JSONObject(
										field.getSettings());
								en = setting.getJSONObject("en");
								if(en != null)
									sectionName = en.has("text")?en.getString("text"): "";
								if(en != null && en.has("score") && en.getBoolean("score"))
									sectionName = sectionName + " (" + i18n.getText("upraise.weightage.text") + " : " + (en.has("weightage")?en.getString("weightage"): "5") + ")";
							} catch (Exception e) {;}
						}
					}
					if(isImportObjective && impObjField!= null ){
						Sheet objSheet = workbook.createSheet(i18n.getText("upraise.main.dashboard.objectives"));
						row = objSheet.createRow(0);
						row.setHeightInPoints(50);
						CellStyle headerStyle = getCellStyle(true, workbook);
						columnCount = -1;
						columnCount++;
						Cell cell = row.createCell(columnCount);
						cell.setCellValue(i18n.getText("upraise.form.name") + " : "
								+ distribution.getForm().getName() + "\n" + i18n.getText("upraise.distribution.name.text") + " : "
								+ distribution.getTitle());
						cell.setCellStyle(headerStyle);
						CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
						columnCount ++;
						cell = row.createCell(columnCount);
						cell.setCellStyle(headerStyle);
						columnCount ++;
						cell = row.createCell(columnCount);
						cell.setCellValue("Section");
						cell.setCellStyle(headerStyle);
						columnCount ++;
						cell = row.createCell(columnCount);
						cell.setCellValue(sectionName);
						cell.setCellStyle(headerStyle);
						objSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
						// Only users who have imported objectives get rows. The objective entities
						// are loaded first and the answers are refreshed, because createOkrRow
						// reads both the objectives and the ImportObjectives field's answers.
						for(DistributionUser distUser : distributionUsers) {
							if(distUser.getImportedObjectives() != null && distUser.getImportedObjectives().size() > 0){
								// setting each imported objective
								for (ImportedObjective obj : distUser.getImportedObjectives()) {
									obj.setObjective(objectiveService.retrieveObjective(obj.getObjectiveId().longValue()));
									
								}
								setResponseAnswers(distUser, currentUser, fields);
								createOkrRow(impObjField, distUser.getImportedObjectives(), distUser, objSheet);
								if(distUser.getImportedObjectives().size() > maxNoOfObjectives){
									maxNoOfObjectives = distUser.getImportedObjectives().size();
								}
							}
						}
						objSheet.setColumnWidth(0, 6 * 1024);
						objSheet.setColumnWidth(1, 17 * 1024);
						objSheet.createFreezePane(3, 1);
						// The header already has cells up to column 3, which covers the first
						// objective. This loop adds styled cells for each further objective. For
						// example, 3 objectives add columns 4 and 5, columnCount becomes 5, and
						// columns 3 to 5 are merged.
						for (int i = 1; i < maxNoOfObjectives; i++) {
							columnCount++;
							cell = row.createCell(columnCount);
							cell.setCellStyle(headerStyle);
						}
						if(columnCount > 3){
							objSheet.addMergedRegion(new CellRangeAddress(0, 0,3, columnCount));
						}
						for(int i = 2; i <= columnCount; i++) {
							objSheet.autoSizeColumn(i);
						}
					}
				}
			 }
			// Write the output to a file
			final String jiraHomePath = ComponentAccessor
					.getComponentOfType(JiraHome.class).getHomePath();
			File dataHome = new File(jiraHomePath + File.separator + "data"
					+ File.separator + "upraise" + File.separator
					+ "distributions");
			if (!dataHome.exists()) {
				dataHome.mkdirs();
			}

			// The file name is built from the form name and distribution title.
			// sendExportedFileMail builds the same name again to find the file, so both places
			// must stay in step.
			File outputFile = resolveExportFile(dataHome, form.getName() + "-"
					+ distribution.getTitle() + ".xls");
			// The stream is closed before the mail is queued, so the attachment source refers to a
			// fully written file.
			try (FileOutputStream fos = new FileOutputStream(outputFile)) {
				workbook.write(fos);
			}
			sendExportedFileMail(distribution, loggedInUser);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
				try {
					workbook.close();
				} catch (IOException e1) {
				}
		}
	}
	
	/**
	 * Appends one user's block to the section-score sheet: an About row for the appraisal
	 * template, a Manager row, an HR row under the same HR conditions as the main sheet, then a
	 * blank row. Each row has three label cells and then one cell per entry in sectionList. A cell
	 * gets a value only when that role's group score is visible to the current user and the
	 * section id matches. The value is the group score divided by the section weightage; for
	 * example, a group score of 20 with weightage 5 passes 4 to Util.formatNumberTo.
	 */
	private void createGroupScoreRow(DistributionUser distUser, List<JSONObject> sectionList, Sheet sheet, User currentUser, boolean isPrTemplate, boolean isOneOnOneWf, boolean is360Template, boolean isUserManager) {
		CellStyle style1 = getRowStyles((HSSFWorkbook) sheet.getWorkbook())[0];
		CellStyle style2 = getRowStyles((HSSFWorkbook) sheet.getWorkbook())[1];
		Cell cell1, cell2, cell3;
		Row row1 =null, row2, row3 = null;
		int columnCount1 = -1, columnCount2 = -1, columnCount3 = -1;
		// Continues from the last row already on the sheet, so the header and earlier users'
		// blocks are kept.
		int rowCount = sheet.getLastRowNum();
		if(isPrTemplate) {
			rowCount++;
			row1 = sheet.createRow(rowCount);
			columnCount1++;
			cell1 = row1.createCell(columnCount1);
			cell1.setCellValue(i18n.getText("upraise.form.section.about.only.title"));
			cell1.setCellStyle(style1);
			columnCount1++;
			cell1 = row1.createCell(columnCount1);
			cell1.setCellValue(distUser.getUser().getFullName());
			cell1.setCellStyle(style1);
			columnCount1++;
			cell1 = row1.createCell(columnCount1);
			cell1.setCellValue(i18n.getText("upraise.score.text"));
			cell1.setCellStyle(style1);
		}
		
		
		rowCount++;
		row2 = sheet.createRow(rowCount);
		columnCount2++;
		cell2 = row2.createCell(columnCount2);
		cell2.setCellValue(i18n.getText("upraise.form.section.manager.only.title"));
		cell2.setCellStyle(style1);
		columnCount2++;
		cell2 = row2.createCell(columnCount2);
		String userFullNameValue = distUser.getReviewer().getFullName();
		// In 360 exports the reviewer's name is replaced by the anonymous text when
		// isReviewerAnonymous says so for the current user.
		if(is360Template) {
			Boolean isAnonimity = distUser.isReviewerAnonymous(isUserManager,currentUser, distUser.getDistribution(), is360Template);
			if(isAnonimity){
				userFullNameValue = i18n.getText("upraise.anonymous.text"); 
		  }
		}
		cell2.setCellValue(userFullNameValue);
		cell2.setCellStyle(style1);
		columnCount2++;
		cell2 = row2.createCell(columnCount2);
		cell2.setCellValue(i18n.getText("upraise.score.text"));
		cell2.setCellStyle(style1);
		
		if(isPrTemplate && !isOneOnOneWf && (currentUser.hasHRRole() || currentUser.isSuperAdmin())) {
			rowCount++;
			row3 = sheet.createRow(rowCount);
			columnCount3++;
			cell3 = row3.createCell(columnCount3);
			cell3.setCellValue(i18n.getText("upraise.form.section.title.hr"));
			cell3.setCellStyle(style1);
			columnCount3++;
			cell3 = row3.createCell(columnCount3);
			cell3.setCellValue(distUser.getHr() != null ? distUser.getHr().getFullName() : "");
			cell3.setCellStyle(style1);
			columnCount3++;
			cell3 = row3.createCell(columnCount3);
			cell3.setCellValue(i18n.getText("upraise.score.text"));
			cell3.setCellStyle(style1);
		}
		// row1 is only used when isPrTemplate is true and row3 only under the HR condition. These
		// are exactly the conditions under which each row was created, so a row that is still null
		// is never touched.
		for(JSONObject obj: sectionList) {
			try {
				int section = obj.getInt("section");
				int group = obj.getInt("group");
				int weightage = obj.getInt("weightage");
				if(isPrTemplate) {
					columnCount1++;
					cell1 = row1.createCell(columnCount1);
					// When the score is hidden or the section does not match, the cell stays empty
					// but is still created and styled, which keeps the grid aligned with the
					// header columns.
					if(distUser.isGroupScoreVisible(currentUser, 2) && (1 == section || 2 == section))
						cell1.setCellValue(Util.formatNumberTo(distUser.getGroupScore(2, group) / weightage ));
					cell1.setCellStyle(style2);
				}
				columnCount2++;
				cell2 = row2.createCell(columnCount2);
				if(distUser.isGroupScoreVisible(currentUser, 3) && (1 == section || 3 == section))
					cell2.setCellValue(Util.formatNumberTo(distUser.getGroupScore(3, group) / weightage));
				else if(distUser.isGroupScoreVisible(currentUser, 4) && 4 == section )
					cell2.setCellValue(Util.formatNumberTo(distUser.getGroupScore(4, group) / weightage));
				cell2.setCellStyle(style2);
				if(isPrTemplate && !isOneOnOneWf && (currentUser.hasHRRole() || currentUser.isSuperAdmin())) {
					columnCount3++;
					cell3 = row3.createCell(columnCount3);
					if(distUser.isGroupScoreVisible(currentUser, 5) && 5 == section )
						cell3.setCellValue(Util.formatNumberTo(distUser.getGroupScore(5, group) / weightage));
					cell3.setCellStyle(style2);
				}
			} catch (JSONException e) {
				;
			}
			
		}
		rowCount++;
		sheet.createRow(rowCount); 
	}

	
	/**
	 * Function sends email to logged in user with excel attachment of current distribution
	 * 
	 * @param distribution
	 * @param loggedInUser
	 * @throws IOException
	 */
	protected void sendExportedFileMail(Distribution distribution,
			String loggedInUser) throws IOException {
		// Finds the export file by the same path and name rules as export. A mail is queued only
		// when the directory exists and a default SMTP server is configured; otherwise nothing is
		// sent and no error is raised.
		Form form = distribution.getForm();
		final String jiraHomePath = ComponentAccessor
				.getComponentOfType(JiraHome.class).getHomePath();
		File dataHome = new File(jiraHomePath + File.separator + "data"
				+ File.separator + "upraise" + File.separator + "distributions");
		if (dataHome.exists()) {
			File outputFile = resolveExportFile(dataHome, form.getName() + "-"
					+ distribution.getTitle() + ".xls");
			String fileName = outputFile.getPath();
			log.info("file path " + fileName);
			FileDataSource ds = new FileDataSource(outputFile);
			// The recipient address comes from the Jira user details of the logged-in user.
			UserDetails loggedInUserDetails = userService.findJiraUser(loggedInUser, loggedInUser);
			try {
				// Failures while building or queueing the mail are logged and not rethrown, so a
				// mail problem does not fail the export, whose file has already been written.
				SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
				if(mailServer != null)
				{
					Email email = new com.atlassian.jira.mail.Email("","", loggedInUserDetails.getEmailAddress());
					email.setFrom(mailServer.getDefaultFrom());
					email.setSubject(i18n.getText(
							"upraise.export.distribution.subject", form.getName(), distribution.getTitle()));
					email.setBody(i18n.getText(
							"upraise.export.distribution.body", form.getName(), distribution.getTitle()));
					email.setMimeType("text/html");
					// The mixed multipart carries only the attachment. The attachment is given the
					// plain form-title file name rather than the full server path.
					Multipart multipart = new MimeMultipart("mixed");
					
					BodyPart attachBody = new MimeBodyPart();
					attachBody.setDataHandler(new DataHandler(ds));
					attachBody.setFileName(form.getName() + "-"
							+ distribution.getTitle() + ".xls");
					multipart.addBodyPart(attachBody);
					email.setMultipart(multipart);
					SingleMailQueueItem item = new SingleMailQueueItem(email);
					// The mail is queued rather than sent here. FileDataSource reads the file when
					// it is asked for data, so the file must still be in place when the queue item
					// is processed.
					ComponentAccessor.getMailQueue().addItem(item);
				}
			} catch (Exception e) {
				log.error("Exception sending email ", e);
			}
		}
	}

	/**
	 * Resolves a file name inside the export directory. Both paths are made canonical, and a name
	 * that resolves to the directory itself or anywhere outside it is rejected. For example,
	 * "Form-Q1.xls" resolves to <dir>/Form-Q1.xls, while "../x.xls" resolves to the parent
	 * directory and throws IOException.
	 */
	private static File resolveExportFile(File dataHome, String name) throws IOException {
		File base = dataHome.getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid export file name: " + name);
		}
		return file;
	}

	/**
	 * this function sets the responseAnswers in fields of field and passed
	 * distributionUser reviewuser
	 * 
	 * @param dUser
	 * @param loggedInUser
	 * @param fields
	 */
	protected void setResponseAnswers(DistributionUser dUser,
			User loggedInUser, List<Field> fields) {

		for (Field field : fields) {
			field.setResponseAnswers(null);
		}
		dUser = responseService.findDistributionUser(dUser.getId(),
				loggedInUser.getUsername(), true);
		Response response = dUser.getResponse();
		if (response != null) {
			
			Map<Long, Map<String, ResponseAnswer>> responseMap = dUser
					.getFieldUserResponses();
			if (responseMap != null) {
				for (Field field : fields) {

					if (responseMap.get(field.getId()) != null) {
						field.setResponseAnswers(responseMap.get(field.getId()));
					}
				}
			}
		}
	}

	/**
	 * Creates a new cell style
	 * 
	 * @param isHeader
	 *            flag to indicate whether style is for a header cell
	 * @param workbook
	 *            common workbook on which the cell style is applied
	 * @return generated cell style
	 */
	private static CellStyle getCellStyle(final boolean isHeader,
			final HSSFWorkbook workbook) {
		CellStyle style = workbook.createCellStyle();
		final HSSFPalette palette = workbook.getCustomPalette();
		if (isHeader) {
			palette.setColorAtIndex(
					HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
					(byte) 192, (byte) 192, (byte) 192);
			style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT
					.getIndex());
		} else {
			palette.setColorAtIndex(
					HSSFColor.HSSFColorPredefined.WHITE.getIndex(),
					(byte) 255, (byte) 255, (byte) 255);
			style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE
					.getIndex());
		}
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		Font font = workbook.createFont();
		font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		font.setFontHeightInPoints((short) 12);
		font.setBold(true);
		style.setFont(font);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK
				.getIndex());
		style.setBorderTop(BorderStyle.THIN);
		style.setTopBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		style.setBorderLeft(BorderStyle.THIN);
		style.setLeftBorderColor(HSSFColor.HSSFColorPredefined.BLACK
				.getIndex());
		style.setBorderRight(BorderStyle.THIN);
		style.setRightBorderColor(HSSFColor.HSSFColorPredefined.BLACK
				.getIndex());
		style.setWrapText(true);
		return style;
	}

	/**
	 * Writes header row 0: the title cell, filler cells, the "section name" caption, then one cell
	 * per answerable field holding its section heading. The heading comes from the most recent
	 * SectionStart. When the section id changes to 2 or 3, the last heading seen in section 1 is
	 * carried over; any other change resets it to empty. For example, SectionStart "Goals" in
	 * section 1, a question in section 1 and then a question in section 2 both show "Goals", while
	 * a following section 4 question shows an empty heading until its own SectionStart.
	 */
	public void createSectionRow(List<Field> fields, Row row, HSSFWorkbook workbook, Distribution distribution, boolean is360Template) {
		CellStyle headerStyle = getCellStyle(true, workbook);
		int columnCount = -1;
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.form.name") + " : "
				+ distribution.getForm().getName() + "\n" + i18n.getText("upraise.distribution.name.text") + " : "
				+ distribution.getTitle());
		cell.setCellStyle(headerStyle);
		CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
		// The 360 layout adds two unstyled cells so the caption lands in the same column as on the
		// other header rows.
		if (is360Template) {
			columnCount++;
			cell = row.createCell(columnCount);
			columnCount++;
			cell = row.createCell(columnCount);
		}
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.section.name.text"));
		cell.setCellStyle(headerStyle);
		String section = "";
		String abtAndMgrLastSection = "";
		int sectionId = -1;
		for (Field field : fields) {
			if (sectionId != field.getSection().intValue()) {
				if (2 == field.getSection().intValue()
						|| 3 == field.getSection().intValue())
					section = abtAndMgrLastSection;
				else
					section = "";
			}
			sectionId = field.getSection();
			if (("SectionStart").equals(field.getType())) {
				JSONObject en = null;
				try {
					JSONObject setting = new JSONObject(field.getSettings());
					en = setting.getJSONObject("en");
					if (en != null)
						section = en.has("text") ? en.getString("text") : "";
					if (en != null) {
						// Scored sections get a weightage suffix, using 5 when no weightage is
						// set, for example "Goals(<weightage label> : 5)".
						if (en.has("score") && en.getBoolean("score")) {
							section = section
									+ "("
									+ i18n.getText("upraise.weightage.text")
									+ " : "
									+ (en.has("weightage") ? en
											.getString("weightage") : "5") + ")";
						}
					}

					// Only headings from section 1 are remembered for reuse by sections 2 and 3.
					if (1 == field.getSection().intValue())
						abtAndMgrLastSection = section;
				} catch (Exception e) {
					;
				}

			} else if (!("ImportObjectives").equals(field.getType())) {
			columnCount++;
			cell = row.createCell(columnCount);
			cell.setCellStyle(headerStyle);
			cell.setCellValue(section);
			}
		}
	}
	
	/**
	 * Header row 1: label filler cells, the "question type" caption, then each answerable field's
	 * raw type string.
	 */
	public void createTypeRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {
		CellStyle headerStyle = getCellStyle(true, workbook);
		int columnCount = -1;
		if (is360Template) {
			columnCount++;
			Cell cell = row.createCell(columnCount);
			columnCount++;
			cell = row.createCell(columnCount);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.question.text")
				+ " " + i18n.getText("upraise.type.text"));
		cell.setCellStyle(headerStyle);
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
				columnCount++;
				cell = row.createCell(columnCount);
				cell.setCellValue(field.getType());
				cell.setCellStyle(headerStyle);
			}
		}
	}
	
	/**
	 * Header row 2: the literal text "true" or "false" for each answerable field, depending on
	 * whether the field is scorable.
	 */
	public void createScoringRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {
		CellStyle headerStyle = getCellStyle(true, workbook);
		int columnCount = -1;
		if (is360Template) {
			columnCount++;
			Cell cell = row.createCell(columnCount);
			columnCount++;
			cell = row.createCell(columnCount);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.scoring.text"));
		cell.setCellStyle(headerStyle);
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
				String score = field.isScorable() ? "true" : "false";
				columnCount++;
				cell = row.createCell(columnCount);
				cell.setCellValue(score);
				cell.setCellStyle(headerStyle);
			}
		}
	}
	
	
	/**
	 * Header row 3: each answerable field's weightage. It is empty unless the field's "en"
	 * settings have score true, and defaults to "5" when scored without a weightage. Settings that
	 * cannot be parsed also leave the cell empty.
	 */
	public void createWeightageRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {
		CellStyle headerStyle = getCellStyle(true, workbook);
		int columnCount = -1;
		if (is360Template) {
			columnCount++;
			Cell cell = row.createCell(columnCount);
			columnCount++;
			cell = row.createCell(columnCount);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.weightage.text"));
		cell.setCellStyle(headerStyle);
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
				String weightage = "";
				JSONObject en = null;
				try {
					JSONObject setting = new JSONObject(field.getSettings());
					en = setting.getJSONObject("en");
					if(en != null && en.has("score") && en.getBoolean("score")){
						weightage = en.has("weightage")? en.getString("weightage") : "5";
					}
				} catch (Exception e) {
					;
				}
				columnCount++;
				cell = row.createCell(columnCount);
				cell.setCellValue(weightage);
				cell.setCellStyle(headerStyle);
			}
		}
	}
	
	/**
	 * Header row 4: formatted question text for each field. Columns are auto-sized only after the
	 * text has been filled in, so the sizes reflect the question contents.
	 */
	public void createQuestionRow(List<Field> fields, Row row, HSSFWorkbook workbook, Sheet sheet, boolean is360Template) {
		CellStyle headerStyle = getCellStyle(true, workbook);
		int columnCount = -1;
		if (is360Template) {
			columnCount++;
			Cell cell = row.createCell(columnCount);
			columnCount++;
			cell = row.createCell(columnCount);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.question.text"));
		cell.setCellStyle(headerStyle);
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
			columnCount++;
			cell = row.createCell(columnCount);
			String question = formatQuestion(field);
			cell.setCellValue(question);
			cell.setCellStyle(headerStyle);
			}
		}
		ExportUtil.setColumnAutoSize(sheet);
	}
	
	/**
	 * Builds the question header text from the field's settingsJson, which is expected to contain
	 * an "en" object. The label is used if present, otherwise the text. Choice-type fields list
	 * their choice names, one per line. YesNo appends "Yes/No". OpinionScale joins its choice
	 * names with "-" and appends a range whose upper bound is the size of "list" plus one; for
	 * example, choices "Poor" and "Great" with a four-entry list give "Poor-Great (0-5)".
	 */
	private static String formatQuestion(Field field) {
		String questionName = "";
		JsonNode json = field.toJson().get("settingsJson");
		if(json != null){
			questionName = json.get("en").has("label") ? json.get("en").get("label").asText() : (json.get("en").has("text") ? json.get("en").get("text").asText() : "");
			if (field.getType().equals("MultipleChoice") || field.getType().equals("CheckBox") || field.getType().equals("StarRatings") || field.getType().equals("DropDown")) {
				questionName = questionName + "\n";
				JsonNode json1 = json.get("en").get("choices");
				for (JsonNode jsonNode : json1) {
					String name = jsonNode.get("name").asText() ;
					questionName = questionName + name + "\n";
				}
			}
			if (field.getType().equals("YesNo")) {
				questionName = questionName + "\n";
				questionName = questionName + "Yes/No";
			}
			if (field.getType().equals("OpinionScale")) {
				questionName = questionName + "\n";
				JsonNode json1 = json.get("en").get("choices");
				JsonNode json2 = json.get("en").get("list");
				int cnt = json2.size() + 1;
				String name = "";
				for (JsonNode jsonNode : json1) {
					if(name.equals("")) {
						name += jsonNode.get("name").asText();
						continue;
					}
				   name = name + "-" + jsonNode.get("name").asText();
				}
				name += " (0-" + String.valueOf(cnt) + ")";
				questionName = questionName + name;
			}
		}
		return questionName;
	}
	
	
	/**
	 * Appends one user's objective block to the objectives sheet: a blank row, an objectives
	 * header row, then score and comment rows for the reporter and for the reviewer. Each
	 * objective takes one column, starting at column 3. Answers are read from the ImportObjectives
	 * field, which export has just refreshed, using the key "<user id>-<objective row id>", for
	 * example "42-7".
	 */
	public void createOkrRow(Field field, List<ImportedObjective> objectives, DistributionUser distUser, Sheet sheet) {
		CellStyle headerStyle = getRowStyles((HSSFWorkbook) sheet.getWorkbook())[2];
		Cell cell1, cell2, cell3, cell4, cell5;
		Row row1, row2, row3, row4, row5;
		int columnCount1 = -1, columnCount2 = -1, columnCount3 = -1, columnCount4 = -1, columnCount5 = -1;
		int rowCount = sheet.getLastRowNum();
		rowCount++;
		sheet.createRow(rowCount);
		rowCount++;
		row1 = sheet.createRow(rowCount);
		columnCount1++;
		cell1 = row1.createCell(columnCount1);
		cell1.setCellValue(i18n.getText("upraise.features.okr.title"));
		cell1.setCellStyle(headerStyle);
		columnCount1++;
		cell1 = row1.createCell(columnCount1);
		cell1.setCellStyle(headerStyle);
		columnCount1++;
		cell1 = row1.createCell(columnCount1);
		cell1.setCellStyle(headerStyle);
		sheet.addMergedRegion(new CellRangeAddress(rowCount, rowCount, 0,1));
		CellStyle style1 = getRowStyles((HSSFWorkbook) sheet.getWorkbook())[0];
		CellStyle style2 = getRowStyles((HSSFWorkbook) sheet.getWorkbook())[1];
			
		rowCount++;
		row2 = sheet.createRow(rowCount);
		columnCount2++;
		cell2 = row2.createCell(columnCount2);
		cell2.setCellValue(i18n.getText("upraise.form.section.about.only.title"));
		cell2.setCellStyle(style1);
		columnCount2++;
		cell2 = row2.createCell(columnCount2);
		cell2.setCellValue(distUser.getUser().getFullName());
		cell2.setCellStyle(style1);
		columnCount2++;
		cell2 = row2.createCell(columnCount2);
		cell2.setCellValue(i18n.getText("upraise.score.text"));
		cell2.setCellStyle(style1);
		
		rowCount++;
		row3 = sheet.createRow(rowCount);
		columnCount3++;
		cell3 = row3.createCell(columnCount3);
		cell3.setCellStyle(style1);
		columnCount3++;
		cell3 = row3.createCell(columnCount3);
		cell3.setCellStyle(style1);
		columnCount3++;
		cell3 =row3.createCell(columnCount3);
		cell3.setCellValue(i18n.getText("upraise.comment.text"));
		cell3.setCellStyle(style1);
		// Merges the About label and name cells across the score and comment rows; the same merge
		// is repeated for the manager pair below.
		sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 0,0));
		sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 1,1));

		rowCount++;
		row4 = sheet.createRow(rowCount);
		columnCount4++;
		cell4 = row4.createCell(columnCount4);
		cell4.setCellValue(i18n.getText("upraise.form.section.manager.only.title"));
		cell4.setCellStyle(style1);
		
		columnCount4++;
		cell4 = row4.createCell(columnCount4);
		cell4.setCellValue(distUser.getReviewer().getFullName());
		cell4.setCellStyle(style1);
		columnCount4++;
		cell4 = row4.createCell(columnCount4);
		cell4.setCellValue(i18n.getText("upraise.score.text"));
		cell4.setCellStyle(style1);
		
		rowCount++;
		row5 = sheet.createRow(rowCount);
		columnCount5++;
		cell5 = row5.createCell(columnCount5);
		cell5.setCellStyle(style1);
		columnCount5++;
		cell5 = row5.createCell(columnCount5);
		cell5.setCellStyle(style1);
		columnCount5++;
		cell5 =row5.createCell(columnCount5);
		cell5.setCellValue(i18n.getText("upraise.comment.text"));
		cell5.setCellStyle(style1);
		sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 0,0));
		sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 1,1));
		Map<String,ResponseAnswer> answers = field.getResponseAnswers();
		for(ImportedObjective obj: objectives){
			StringBuilder objString = new StringBuilder();
			// An entry whose objective could not be loaded still gets a column, with an empty
			// description, so the answer columns stay aligned.
			if(obj.getObjective() != null){
				Objective o = obj.getObjective();
				objString.append(i18n.getText("upraise.objective.text") + " : " + o.getTitle());
				objString.append("\n");
				// The key results heading is added only when the objective has key results or
				// issue links. KPI-type key results and other types use different labels.
				if((o.getObjectiveKeyResults() != null && o.getObjectiveKeyResults().size() > 0 ) || 
						(o.getObjectiveIssueLinks() != null && o.getObjectiveIssueLinks().size() > 0)){
					objString.append(i18n.getText("upraise.key.results") + " :\n");
				if(o.getObjectiveKeyResults() != null && o.getObjectiveKeyResults().size() > 0 ){
					for(ObjectiveKeyResult kr : o.getObjectiveKeyResults()){
						if(kr.getType().intValue() == Constants.OBJ_KEY_RESULT_TYPE_KPI){
							objString.append("\t" + i18n.getText("upraise.okr.type.2") + " " + kr.getName());
						} else {
							objString.append("\t" + i18n.getText("upraise.okr.type.1") + " : " + kr.getName());
						}
						objString.append("\n");
					}
				}
				if(o.getObjectiveIssueLinks() != null && o.getObjectiveIssueLinks().size() > 0){
					for(ObjectiveLink link : o.getObjectiveIssueLinks()){
						if(link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE){
							// An issue link shows the issue summary when the link reports Jira
							// permission, and only the issue key otherwise.
							objString.append("\t" + i18n.getText("upraise.okr.type.3") + " : " + (link.isJiraPermission() ? ((MutableIssue)link.getLinkedObject()).getSummary() : ((MutableIssue)link.getLinkedObject()).getKey()));
						} else if(link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_JQL) {
							objString.append("\t" + i18n.getText("upraise.okr.type.4") + " : " + link.getJql());
						}
						objString.append("\n");
					}
				}
				}
				objString.append(i18n.getText("upraise.weightage.text") + " : " + obj.getWeightage());
			}
			columnCount1 ++;
			cell1 = row1.createCell(columnCount1);
			cell1.setCellValue(objString.toString());
			cell1.setCellStyle(headerStyle);
			ResponseAnswer abtAns = (answers != null && answers.containsKey(distUser.getUser().getId() + "-" + obj.getId())) ? answers.get(distUser.getUser().getId() + "-" + obj.getId()) : null; 
			columnCount2 ++;
			cell2 = row2.createCell(columnCount2);
			cell2.setCellValue(abtAns != null ? abtAns.getValue() : "");
			cell2.setCellStyle(style2);
			columnCount3 ++;
			cell3 = row3.createCell(columnCount3);
			cell3.setCellValue(abtAns != null ? abtAns.getComment() : "");
			cell3.setCellStyle(style2);
			ResponseAnswer mgrAns = (answers != null && answers.containsKey(distUser.getReviewer().getId() + "-" + obj.getId())) ? answers.get(distUser.getReviewer().getId() + "-" + obj.getId()) : null; 
			columnCount4 ++;
			cell4 = row4.createCell(columnCount4);
			cell4.setCellValue(mgrAns != null ? mgrAns.getValue() : "");
			cell4.setCellStyle(style2);
			columnCount5 ++;
			cell5 = row5.createCell(columnCount5);
			cell5.setCellValue(mgrAns != null ? mgrAns.getComment() : "");
			cell5.setCellStyle(style2);
		}
	}

	/**
	 * Writes the score row of one section block. The label cells name the section's role and the
	 * person; in 360 exports they are preceded by a "Team Member" label and the member's name, and
	 * the reviewer name may be hidden. For each answerable field, a score is shown only if the
	 * field is scorable and the chosen person has an answer for a field in an allowed section.
	 */
	public void createScoreRow(DistributionUser distUser,
			List<Field> fields, Row row, HSSFWorkbook workbook,
			Integer userType, Sheet sheet, boolean isHrAndMgrVisible, boolean is360Template, Boolean isUserManager, User currentUser) {
		CellStyle headerStyle = getRowStyles(workbook)[0];
		int columnCount = -1;
		String userFullName = null;
		String cellName = null;
		if (userType.equals(Constants.ABOUT_ONLY)) {
			userFullName = distUser.getUser().getFullName();
			cellName = i18n.getText("upraise.form.section.about.only.title");
		} else if (userType.equals(Constants.MANAGER_ONLY)) {
			userFullName = distUser.getReviewer().getFullName();
			cellName = i18n.getText("upraise.form.section.manager.only.title");
		} else if (userType.equals(Constants.HR_ONLY)) {
			userFullName = distUser.getHr() != null ? distUser.getHr()
					.getFullName() : "";
			cellName = i18n.getText("upraise.form.section.title.hr");
		}
		if(is360Template){
			columnCount ++;
			Cell cell = row.createCell(columnCount);
			cell.setCellValue("Team Member");
			cell.setCellStyle(headerStyle);
			columnCount ++;
			cell = row.createCell(columnCount);
			cell.setCellValue(distUser.getUser().getFullName());
			cell.setCellStyle(headerStyle);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellValue(cellName);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		String userFullNameValue = userFullName;
		if(is360Template) {
			Boolean isAnonimity = distUser.isReviewerAnonymous(isUserManager,currentUser, distUser.getDistribution(), is360Template);
			if(isAnonimity){
				userFullNameValue = i18n.getText("upraise.anonymous.text"); 
		  }
		}
        cell.setCellValue(userFullNameValue);
        cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.score.text"));
		cell.setCellStyle(headerStyle);
		final CellStyle style = getRowStyles((HSSFWorkbook) cell.getSheet().getWorkbook())[1];
		Map<String, ResponseAnswer> answers;
		String score;
		ResponseAnswer ans;
		boolean isScorable;
		String key;
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
			columnCount++;
			cell = row.createCell(columnCount);
			cell.setCellStyle(style);
			isScorable = field.isScorable();
			answers = field.getResponseAnswers();
			score = "";
			// Selection rules, shared with the answer and comment rows: the About row reads the
			// reporter's answer on ABOUT_ONLY or ABOUT_AND_MANAGER fields. The Manager row reads
			// the reviewer's answer on MANAGER_ONLY and ABOUT_AND_MANAGER fields, and on
			// HR_AND_MANAGER fields when isHrAndMgrVisible is true. The HR row reads the HR user's
			// answer on HR_ONLY fields only.
			if (answers != null && answers.size() > 0 && isScorable) {
				ans = null;
				if (userType.equals(Constants.ABOUT_ONLY)) {
					key = String.valueOf(distUser.getUser().getId());
					if (answers.get(key) != null
							&& (field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_ONLY
									.getId() || field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_AND_MANAGER
										.getId())) {
						ans = answers.get(key);
					}
				} else if (userType.equals(Constants.MANAGER_ONLY)) {
					key = String.valueOf(distUser.getReviewer().getId());
					if (answers.get(key) != null
							&& (field.getSection().intValue() == FormQuestionSectionsEnum.MANAGER_ONLY
									.getId()
									|| field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_AND_MANAGER
											.getId() || (field
									.getSection().intValue() == FormQuestionSectionsEnum.HR_AND_MANAGER
									.getId() && isHrAndMgrVisible))) {
						ans = answers.get(key);
					}
				} else if (userType.equals(Constants.HR_ONLY)) {
					key = distUser.getHr() != null ? String.valueOf(distUser
							.getHr().getId()) : "";
					if (answers.get(key) != null
							&& field.getSection().intValue() == FormQuestionSectionsEnum.HR_ONLY
									.getId()) {
						ans = answers.get(key);

					}
				}
				score = ans != null ? ans.getValue() : "";
			}
			cell.setCellValue(score);

		}
		}
	}

	/**
	 * Writes the answer row of a section block. It uses the same person and section selection as
	 * createScoreRow but does not require the field to be scorable, and passes each answer through
	 * formatAnswer. In the 360 layout the leading label is the About title rather than "Team
	 * Member".
	 */
	public void createAnswerRow(DistributionUser distUser,
			List<Field> fields, Row row, HSSFWorkbook workbook,
			Integer userType, Sheet sheet, boolean isHrAndMgrVisible, boolean is360Template, Boolean isUserManager, User currentUser) {
		CellStyle headerStyle = getRowStyles(workbook)[0];
		int columnCount = -1;
		String userFullName = null;
		String cellName = null;
		if (userType.equals(Constants.ABOUT_ONLY)) {
			userFullName = distUser.getUser().getFullName();
			cellName = i18n.getText("upraise.form.section.about.only.title");
		} else if (userType.equals(Constants.MANAGER_ONLY)) {
			userFullName = distUser.getReviewer().getFullName();
			cellName = i18n.getText("upraise.form.section.manager.only.title");
		} else if (userType.equals(Constants.HR_ONLY)) {
			userFullName = distUser.getHr() != null ? distUser.getHr()
					.getFullName() : "";
			cellName = i18n.getText("upraise.form.section.title.hr");
		}
		if(is360Template){
			columnCount ++;
			Cell cell = row.createCell(columnCount);
			cell.setCellValue(i18n.getText("upraise.form.section.about.only.title"));
			cell.setCellStyle(headerStyle);
			columnCount ++;
			cell = row.createCell(columnCount);
			cell.setCellValue(distUser.getUser().getFullName());
			cell.setCellStyle(headerStyle);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellValue(cellName);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		String userFullNameValue = userFullName;
		if(is360Template) {
			Boolean isAnonimity = distUser.isReviewerAnonymous(isUserManager,currentUser, distUser.getDistribution(), is360Template);
			if(isAnonimity){
				userFullNameValue = i18n.getText("upraise.anonymous.text"); 
		  }
		}
        cell.setCellValue(userFullNameValue);
        cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.answer.text"));
		cell.setCellStyle(headerStyle);
		CellStyle style = getRowStyles((HSSFWorkbook) cell.getSheet().getWorkbook())[1];
		Map<String, ResponseAnswer> answers;
		String userAns = "";
		String key;
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
			columnCount++;
			cell = row.createCell(columnCount);
			cell.setCellStyle(style);
			answers = field.getResponseAnswers();
			userAns = "";
			if (answers != null && answers.size() > 0) {
				if (userType.equals(Constants.ABOUT_ONLY)) {
					key = String.valueOf(distUser.getUser().getId());
					if (answers.get(key) != null
							&& (field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_ONLY
									.getId() || field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_AND_MANAGER
										.getId())) {
						userAns = formatAnswer(answers.get(key), field);
					}
				} else if (userType.equals(Constants.MANAGER_ONLY)) {
					key = String.valueOf(distUser.getReviewer().getId());
					if (answers.get(key) != null
							&& (field.getSection().intValue() == FormQuestionSectionsEnum.MANAGER_ONLY
									.getId()
									|| field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_AND_MANAGER
											.getId() || (field
									.getSection().intValue() == FormQuestionSectionsEnum.HR_AND_MANAGER
									.getId() && isHrAndMgrVisible))) {
						userAns = formatAnswer(answers.get(key), field);
					}
				} else if (userType.equals(Constants.HR_ONLY)) {
					key = distUser.getHr() != null ? String.valueOf(distUser
							.getHr().getId()) : "";
					if (answers.get(key) != null
							&& field.getSection().intValue() == FormQuestionSectionsEnum.HR_ONLY
									.getId()) {
						userAns = formatAnswer(answers.get(key), field);
					}
				}
			}
			cell.setCellValue(userAns);
		
		   }
		}
	}
	
	/**
	 * Turns a stored answer value into display text. For YesNo, "true" in any case becomes "Yes"
	 * and every other value becomes "No". For CheckBox, "null," fragments are removed first. For
	 * choice types, the comma-separated ids are mapped to choice names in answer order; for
	 * example, "a1,b2" with a1 named Low and b2 named High gives "Low,High". Ids that match no
	 * choice are dropped.
	 */
	private static String formatAnswer(ResponseAnswer ans, Field field) {
		String answer = ans != null ? ans.getValue() : "";
		if(field.getType().equals("YesNo")){
				if(answer != null && answer.toLowerCase().equals("true")) {
					answer = "Yes";
				} else if(answer != null && answer.toLowerCase().equals("false")) {
					answer = "No";
				} else {
					answer = "No";
				}
		}
		if(field.getType().equals("CheckBox") && answer != null ) {
			if(answer.contains("null,")){
				answer = answer.replace("null,", "");
			}
		}
		if (field.getType().equals("MultipleChoice") || field.getType().equals("CheckBox") || field.getType().equals("StarRatings") || field.getType().equals("DropDown")) {
			List<String> ansList = new ArrayList<String>();
			if(answer != null){
			ansList =  Arrays.asList(answer.split(","));
			}
			JsonNode json = field.toJson().get("settingsJson");
			if (json != null) {
				JsonNode json1 = json.get("en").get("choices");
				String mappedAns = "";
				// cnt counts down once per matched id, and a comma is appended only while it stays
				// above zero, so no comma follows the last answer when every id matches.
				int cnt = ansList.size();
				for (String item : ansList) {
					for (JsonNode jsonNode : json1) {
						String id = jsonNode.get("id").asText();
						if (id.equals(item)) {
							cnt--;
							mappedAns += jsonNode.get("name").asText();
							if (cnt > 0)
								mappedAns += ",";
						}
					}
				}
				answer = mappedAns;
			}
		}
		
		return answer;
	}

	/**
	 * Writes the comment row of a section block. Its label cells are styled but left blank,
	 * because export merges them vertically with the cells above. Each field's comment is chosen
	 * by the same person and section rules as the score and answer rows.
	 */
	public void createCommentRow(DistributionUser distUser,
			List<Field> fields, Row row, HSSFWorkbook workbook,
			Integer userType, Sheet sheet, boolean isHrAndMgrVisible, boolean is360Template) {
		CellStyle headerStyle = getRowStyles(workbook)[0];
		int columnCount = -1;
		if(is360Template){
			columnCount++;
			Cell cell = row.createCell(columnCount);
			cell.setCellStyle(headerStyle);
			columnCount++;
			cell = row.createCell(columnCount);
			cell.setCellStyle(headerStyle);
		}
		columnCount++;
		Cell cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellStyle(headerStyle);
		columnCount++;
		cell = row.createCell(columnCount);
		cell.setCellValue(i18n.getText("upraise.comment.text"));
		cell.setCellStyle(headerStyle);
		CellStyle style =getRowStyles((HSSFWorkbook) cell.getSheet().getWorkbook())[1];
		ResponseAnswer ans;
		Map<String, ResponseAnswer> answers;
		String userComment;
		String key;
		for (Field field : fields) {
			if (!("SectionStart").equals(field.getType()) && !("ImportObjectives").equals(field.getType())){
			columnCount++;
			cell = row.createCell(columnCount);
			cell.setCellStyle(style);
			answers = field.getResponseAnswers();
			userComment = "";
			if (answers != null && answers.size() > 0) {
				ans = null;
				if (userType.equals(Constants.ABOUT_ONLY)) {
					key = String.valueOf(distUser.getUser().getId());
					if (answers.get(key) != null
							&& (field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_ONLY
									.getId() || field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_AND_MANAGER
										.getId())) {
						ans = answers.get(key);
					}
				} else if (userType.equals(Constants.MANAGER_ONLY)) {
					key = String.valueOf(distUser.getReviewer().getId());
					if (answers.get(key) != null
							&& (field.getSection().intValue() == FormQuestionSectionsEnum.MANAGER_ONLY
									.getId()
									|| field.getSection().intValue() == FormQuestionSectionsEnum.ABOUT_AND_MANAGER
											.getId() || (field
									.getSection().intValue() == FormQuestionSectionsEnum.HR_AND_MANAGER
									.getId() && isHrAndMgrVisible))) {
						ans = answers.get(key);
					}
				} else if (userType.equals(Constants.HR_ONLY)) {
					key = distUser.getHr() != null ? String.valueOf(distUser
							.getHr().getId()) : "";
					if (answers.get(key) != null
							&& field.getSection().intValue() == FormQuestionSectionsEnum.HR_ONLY
									.getId()) {
						ans = answers.get(key);
					}
				}
				userComment = ans != null ? ans.getComment() : "";

			}
			cell.setCellValue(userComment);

		}
	}
	}
}
