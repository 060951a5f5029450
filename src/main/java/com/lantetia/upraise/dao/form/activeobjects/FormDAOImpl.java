/*
 * Stores and queries forms, their fields, the distributions that send a form to users, the
 * per-user distribution rows, reminders and form templates through Active Objects, and writes an
 * activity log entry for most state changes. Create and update methods take model objects, write
 * the matching mapping row, then write child rows (fields, reminders, distribution users) and
 * hard-delete children no longer listed. Search methods assemble WHERE clauses with ? placeholders
 * and a parallel parameter list, and pass caller-chosen sort columns through orderBy. Form
 * settings JSON is rewritten with computed section and group score totals whenever a form is
 * created or updated.
 */
package com.lantetia.upraise.dao.form.activeobjects;

import static com.lantetia.upraise.dao.TransformationUtils.*;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.common.SettingsDAO;
import com.lantetia.upraise.dao.form.FormDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.TodoExcludedItemMapping;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionReminderMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.form.activeobjects.FieldMapping;
import com.lantetia.upraise.models.form.activeobjects.FormLabelMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;
import com.lantetia.upraise.models.form.activeobjects.FormTemplateMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseAnswerMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseMapping;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.DistributionFilter;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormDAOImpl implements FormDAO {

  private static final Logger log = LoggerFactory.getLogger(FormDAOImpl.class);
	/**
	 * Whitelist for caller-supplied sort columns: letters, digits, underscore, dot and the two
	 * identifier quote characters. An alias-qualified name such as fm.NAME passes, but anything
	 * with a space, comma or parenthesis is rejected.
	 */
	private static final Pattern SORT_COLUMN = Pattern.compile("[A-Za-z0-9_.\"`]+");
	/**
	 * All collaborators are injected once through the constructor and never reassigned; ao is the
	 * only path to the entity tables, except in getNavigationUsers, which opens a read-only JDBC
	 * connection through executorFactory.
	 */
	private final ActiveObjects ao;
	private final UserDAO userDAO;
	private final SettingsDAO settingsDAO;
	private final ActivityLogService activityLogService;
	private final TransactionalExecutorFactory executorFactory;
	
	/**
	 * Only wires the collaborators; nothing is loaded or checked here.
	 */
	public FormDAOImpl(ActiveObjects ao, UserDAO userDAO, SettingsDAO settingsDAO, ActivityLogService activityLogService, TransactionalExecutorFactory executorFactory) {
		this.ao = ao;
		this.userDAO = userDAO;
		this.settingsDAO = settingsDAO;
		this.activityLogService = activityLogService;
		this.executorFactory = executorFactory;
	}
	
	/**
	 * Builds the ORDER BY text used by every caller-driven sort in this class. The column must
	 * match SORT_COLUMN and the direction must be blank, ASC or DESC in any case, otherwise
	 * IllegalArgumentException is thrown. Example: ("fm.NAME", " desc ") gives "fm.NAME desc", and
	 * ("NAME", null) gives "NAME " with a trailing space, leaving the direction to the database
	 * default.
	 */
	private static String orderBy(String sortBy, String sortOrder) {
		if(sortBy == null || !SORT_COLUMN.matcher(sortBy).matches()) {
			throw new IllegalArgumentException("Invalid sort column: " + sortBy);
		}
		String order = StringUtils.trimToEmpty(sortOrder);
		if(!order.isEmpty() && !"ASC".equalsIgnoreCase(order) && !"DESC".equalsIgnoreCase(order)) {
			throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
		}
		return sortBy + " " + order;
	}

	/**
	 * Inserts a distribution row, its reminder rows and one row per listed distribution user, sets
	 * the parent form to status 2, and logs the creation unless the new status is 1. The generated
	 * ID is written back into dist and passed to every child, and the same dist object is
	 * returned.
	 */
	@Override
	public Distribution createDistribution(Distribution dist) {
		// The UTC calendar only supplies the current instant for CREATED and MODIFIED; getTime()
		// does not depend on the calendar's zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// The end date is pushed to 23:59:59 in the JVM default zone so the whole last day counts.
		// For example, a time of 10:15 becomes 23:59:59 on the same day, with milliseconds left as
		// they were. A null end date stays null.
		Calendar endDate = null;
		if(dist.getEndDate() != null) {
			endDate = Calendar.getInstance();
			endDate.setTime(dist.getEndDate());
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
		}
		
		// Open-till gets the same end-of-day treatment, independently of the end date.
		Calendar openTill = null;
		if(dist.getOpenTill() != null) {
			openTill = Calendar.getInstance();
			openTill.setTime(dist.getOpenTill());
			openTill.set(Calendar.HOUR_OF_DAY, 23);
			openTill.set(Calendar.MINUTE, 59);
			openTill.set(Calendar.SECOND, 59);
		}

		DistributionMapping mapping = ao.create(DistributionMapping.class,
				new DBParam[] {
					new DBParam("FORM_ID", dist.getForm().getId()),
					new DBParam("TITLE", dist.getTitle()),
					new DBParam("DESCRIPTION", dist.getDescription()),
					new DBParam("WORKFLOW_ID", dist.getWorkflow() != null? dist.getWorkflow().getId() : null),
					new DBParam("START_DATE", dist.getStartDate()),
					new DBParam("END_DATE", endDate != null? endDate.getTime() : null),
					new DBParam("REVIEW_PERIOD_START", dist.getReviewPeriodStart()),
					new DBParam("REVIEW_PERIOD_END", dist.getReviewPeriodEnd()),
					new DBParam("STATUS", dist.getStatus()),
					new DBParam("CREATED_BY", dist.getCreatedBy()),
					new DBParam("CREATED", cal.getTime()),
					new DBParam("MODIFIED_BY", dist.getModifiedBy()),
					new DBParam("MODIFIED", cal.getTime()),
					new DBParam("AUTO_CLOSE", dist.getAutoClose()),
					new DBParam("ANONYMITY", dist.getAnonymity()),
					new DBParam("ANONYMITY_SETTING", Distribution.getAnonymitySetting(dist.getAnonymity())),
					new DBParam("OPEN_TILL", openTill != null? openTill.getTime() : null),
					new DBParam("SCHEDULED", dist.getScheduled())
					
				});
		
		// The ID must be copied back before children are created, because createDistributionUser
		// receives dist.getId() as its foreign key.
		dist.setId(mapping.getID());
		
		// Reminder dates arrive as comma-separated dd/MMM/yyyy text. Any entry that
		// DateFormatter.parse rejects is dropped silently, so one bad entry does not stop rows
		// being created for the others.
		List<Date> reminders = new ArrayList<Date>();
		if (StringUtils.isNotBlank(dist.getReminderCsv())) {
			String arr[] = dist.getReminderCsv().split(",");
			for (String str : arr) {
				try {
					reminders.add(DateFormatter.parse(str, "dd/MMM/yyyy"));
				} catch (Exception e) {
				}

			}
		}

		for(Date date : reminders) {
			ao.create(DistributionReminderMapping.class, new DBParam[] {
					new DBParam("DISTRIBUTION_ID", mapping.getID()),
					new DBParam("REMINDER_DATE", date)
					});
		}
		
		
		// Every child row gets the distribution's creator and modifier and one shared timestamp.
		// These are set on the model before insertion, so the caller sees them too.
		if(dist.getDistributionUsers() != null && dist.getDistributionUsers().size() > 0) {
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			for(DistributionUser du : dist.getDistributionUsers()) {
				du.setCreatedBy(dist.getCreatedBy());
				du.setCreated(current);
				du.setModifiedBy(dist.getModifiedBy());
				du.setModified(current);
				createDistributionUser(du, dist.getId(), endDate, dist.getForm().getId());
			}
		}
		
                // Status 4 is logged as Scheduled and other statuses as Created. Status 1 is not
                // logged here at all, which leaves that entry to markDistributed.
                String activity = "Created";
                if(mapping.getStatus() == Constants.DISTRIBUTION_SCHEDULED) activity = "Scheduled";
                
		// The parent form is set to status 2 on every distribution created, whatever its previous
		// status.
		FormMapping formMapping = ao.get(FormMapping.class, dist.getForm().getId());
                formMapping.setStatus(Constants.FORM_FINALIZED);
                formMapping.save();
                
                if(mapping.getStatus() != Constants.DISTRIBUTION_ACTIVE) {	
                    createActivityLog(mapping, activity, mapping.getModifiedBy());
                }
		return dist;
	}

	/**
	 * Inserts one distribution user row linked to distId and formId, and writes the new ID back
	 * into du. When the distribution auto-closes, the row's open-till is taken from the end-of-day
	 * endDate, so callers pass the adjusted calendar, not the raw date. User, reviewer and HR are
	 * stored by ID and may be absent; DELETED always starts false.
	 */
	private void createDistributionUser(DistributionUser du, Long distId, Calendar endDate, Long formId) {
		if(du.getDistribution().getAutoClose()) du.setFormOpenTill(endDate.getTime());
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		DistributionUserMapping mapping = ao.create(DistributionUserMapping.class,
				new DBParam[] {
					new DBParam("DISTRIBUTION_ID", distId.intValue()),
					new DBParam("USER_ID", du.getUser() != null? du.getUser().getId() : null),
					new DBParam("REVIEWER_ID", du.getReviewer() != null? du.getReviewer().getId() : null),
					new DBParam("REVIEWER_EMAIL", du.getReviewerEmail()),
					new DBParam("STATUS", du.getStatus()),
					new DBParam("FORM_OPEN_TILL", du.getFormOpenTill()),
                                        new DBParam("ABOUT_USER_STATUS", du.getAboutUserStatus()),
                                        new DBParam("REVIEWER_STATUS",du.getReviewerStatus()),
                                        new DBParam("SHARE_WITH_ABOUT", du.getShareWithAbout()),
					new DBParam("HR_ID", du.getHr() != null? du.getHr().getId() : null),
					new DBParam("RESPONDER_TYPE", du.getResponderType()),
					new DBParam("CREATED_BY", du.getCreatedBy()),
					new DBParam("CREATED", cal.getTime()),
					new DBParam("MODIFIED_BY", du.getModifiedBy()),
					new DBParam("MODIFIED", cal.getTime()),
					new DBParam("DELETED", false),
					new DBParam("FORM_ID", formId)
				});
		du.setId(mapping.getID());
	}
	
	/**
	 * Inserts the form row, recomputes score totals into its settings, inserts its fields, logs
	 * Created, and returns the same object with ID and modified time filled in. The modifier is
	 * looked up by username to fill MODIFIED_BY_USER_ID, which stays null if no user matches.
	 */
	@Override
	public Form createForm(Form form) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Long workflowId = null;
		if(form.getWorkflow() != null) {
			workflowId = form.getWorkflow().getId();
		}
		Long formTemplateId = null;
		if(form.getFormTemplate() != null) {
			formTemplateId = form.getFormTemplate().getId();
		}
		
		User modifyByUser = userDAO.findByUsername(null, form.getModifiedBy());
		
		FormMapping mapping = ao.create(FormMapping.class,
				new DBParam[] {
					new DBParam("NAME", form.getName()),
					new DBParam("DESCRIPTION", form.getDescription()),
					new DBParam("STATUS", form.getStatus()),
					new DBParam("CREATED_BY", form.getCreatedBy()),
					new DBParam("CREATED", cal.getTime()),
					new DBParam("MODIFIED_BY", form.getModifiedBy()),
					new DBParam("MODIFIED", cal.getTime()),
					new DBParam("MODIFIED_BY_USER_ID", modifyByUser != null? modifyByUser.getId() : null),
					new DBParam("SETTINGS", form.getSettings()),
					new DBParam("WORKFLOW_ID", workflowId),
					new DBParam("FORM_TEMPLATE_ID", formTemplateId),
				});
		form.setId(mapping.getID());
		
		// Runs after the insert because it needs the stored mapping to save the rewritten
		// settings. It reads scores from the in-memory fields, so the field rows need not exist
		// yet.
		updateSectionAndGroupScore(mapping, form);
		
		List<Field> fields = form.getFields();
		if(fields != null && fields.size() > 0) {
			for(Field f : fields) {
				createField(f, form.getId());
			}
		}
	
		createActivityLog(mapping, "Created", mapping.getModifiedBy());
		
		form.setModified(mapping.getModified());
		return form;
	}

	/**
	 * Derives per-section maximum score totals from the form's scoring fields and stores them
	 * under en.otherSettings.scores in the form settings, together with the ImportObjectives
	 * maximum and group. Every field's settings must hold an en object. Any JSONException,
	 * including a missing otherSettings object, is printed and leaves the stored settings
	 * untouched. Section 1 fields are counted twice, once under section 2 and once under section
	 * 3.
	 */
	private void updateSectionAndGroupScore(FormMapping mapping, Form form) {
		try {
			if(form == null || mapping == null) {
				return;
			}
			
			List<Field> fields = form.getFields();
			if(fields != null && fields.size() > 0) {
				
				Map<String, Double> groupWeightages = new HashMap<String, Double>();
				List<JSONObject> groupScores = new ArrayList<JSONObject>();
				Set<Integer> sectionIds = new HashSet<Integer>();
								
				// Only the last ImportObjectives field's end value and groupId survive the loop;
				// both stay 0 when the form has none.
				int impObjMaxScore = 0;
                                int impObjGroupId = 0;
				for(Field field : fields) {
					JSONObject settingsJson = new JSONObject(field.getSettings());
					JSONObject settingsData = settingsJson.getJSONObject("en");
					// An ImportObjectives field adds a zero-score, zero-weight entry so its group
					// and section appear in the totals, then skips the scoring branch.
					if("ImportObjectives".equals(field.getType())) {
						impObjMaxScore = settingsData.getInt("end");
                                                impObjGroupId = (settingsData.has("groupId")) ? settingsData.getInt("groupId") : 0;
                                                
                                                JSONObject gs = new JSONObject();
                                                gs.put("groupId", (settingsData.has("groupId")) ? settingsData.getInt("groupId") : 0);
                                                gs.put("score", 0);
                                                gs.put("weightage", 0);
                                                if(1 == field.getSection()) {
                                                    sectionIds.add(2);
                                                    sectionIds.add(3);
                                                    gs.put("sectionId", 2); 
                                                    groupScores.add(gs);
                                                    // The copy is made by reparsing the JSON text, so
                                                    // changing its sectionId leaves the entry already
                                                    // added for section 2 unchanged.
                                                    JSONObject gs2 = new JSONObject(gs.toString());
                                                    gs2.put("sectionId", 3);
                                                    groupScores.add(gs2);
                                                } else {
                                                    gs.put("sectionId", field.getSection());
                                                    groupScores.add(gs);
                                                    sectionIds.add(field.getSection());
                                                }
                                                
                                                
                                                continue;
					} else {
						// Only fields whose settings flag score is true are counted; weightage
						// defaults to 5 when absent.
						if(settingsData.has("score") && settingsData.getBoolean("score")) {
							int weightage = (settingsData.has("weightage"))? settingsData.getInt("weightage") : 5;
							int value = 0;
							// A SectionStart with a positive groupId carries the weight of a whole
							// group rather than of a question. It records that weight under the
							// key section-group, e.g. "2-7", and its own entry gets weight 0 so it
							// adds nothing to the sums.
							if("SectionStart".equals(field.getType())) {
								if(settingsData.has("groupId") && settingsData.getInt("groupId") > 0) {
                                                                    if(1 == field.getSection()) {
                                                                        String key1 = "2-" + settingsData.getInt("groupId");
                                                                        groupWeightages.put(key1, (double)weightage);
                                                                        String key2 = "3-" + settingsData.getInt("groupId");
                                                                        groupWeightages.put(key2, (double)weightage);
                                                                    } else {
                                                                        String key = field.getSection() + "-" + settingsData.getInt("groupId");
                                                                        groupWeightages.put(key, (double)weightage);
                                                                    }
                                                                    weightage = 0;
                                                                }
							} else if("OpinionScale".equals(field.getType())) {
								value = settingsData.getInt("end");
							} else {
								JSONArray choices = settingsData.getJSONArray("choices");
								if(!"StarRatings".equals(field.getType())) {
									value = choices.getJSONObject(choices.length() - 1).getInt("id");
								} else {
									value = choices.getJSONObject(choices.length() - 1).getInt("value");
								}
							}	
                                                
                                                        // Each entry carries weight times maximum value. For
                                                        // example, weightage 2 on a scale ending at 5 gives
                                                        // score 10 and weightage 2.
                                                        JSONObject gs = new JSONObject();
                                                        gs.put("groupId", (settingsData.has("groupId")) ? settingsData.getInt("groupId") : 0);
                                                        gs.put("score", weightage * value);
                                                        gs.put("weightage", weightage);
                                                
                                                        if(1 == field.getSection()) {
                                                            sectionIds.add(2);
                                                            sectionIds.add(3);
                                                            gs.put("sectionId", 2);
                                                            groupScores.add(gs);
                                                            JSONObject gs2 = new JSONObject(gs.toString());
                                                            gs2.put("sectionId", 3);
                                                            groupScores.add(gs2);
                                                        } else {
                                                            gs.put("sectionId", field.getSection());
                                                            groupScores.add(gs);
                                                            sectionIds.add(field.getSection());
                                                        }
                                            
						}
					}
				
				}
				
				// For each section, entries are grouped by groupId and reduced to one section
				// object with score, weightage and, when weighted groups exist, a groupScores
				// array.
				JSONArray array = new JSONArray();
				
                                if(sectionIds.size() > 0) {
				for(int sectionId : sectionIds) {
                                    
                                    // Each matching entry is appended to its group's list, and the
                                    // list is created on the first sight of that group.
                                    Map<Integer, List<JSONObject>> map = new HashMap<Integer, List<JSONObject>>();
                                    for(JSONObject json : groupScores) {
                                        if(sectionId == json.getInt("sectionId")) {
                                            List<JSONObject> list;
                                            if(map.containsKey(json.getInt("groupId"))) {
                                                list = map.get(json.getInt("groupId"));
                                                list.add(json);
                                            } else {
                                                list = new ArrayList<JSONObject>();
                                                list.add(json);
                                            }
                                            map.put(json.getInt("groupId"), list);
                                        }
                                    }
				
                                    double sScore = 0;
                                    double sWeightage = 0;
				
                                    JSONArray groupArray = new JSONArray();
                                
                                    for(Map.Entry<Integer, List<JSONObject>> entry:  map.entrySet()) {
                                        
                                        // A positive groupId is averaged: the group's summed score
                                        // divided by its summed weight, times the group weight
                                        // from its SectionStart. Example: a SectionStart for group
                                        // 7 in section 2 with weightage 3, plus one question
                                        // scoring 10 with weight 2, gives 10 / 2 = 5, so the
                                        // section gains score 15 and weightage 3. A group with no
                                        // SectionStart weight for that section adds nothing at
                                        // all.
                                        if(entry.getKey() > 0) {
                                            double gScore = 0;
                                            double gWeightage = 0;	
                                        
                                            for(JSONObject json : entry.getValue()) {
                                                gScore = gScore + json.getDouble("score");
                                                gWeightage = gWeightage + json.getInt("weightage");
                                            }
                                        
                                            String key = sectionId + "-" + entry.getKey();
                                            if(groupWeightages.containsKey(key)) {
												// In sections 2 and 3 the ImportObjectives group
												// contributes its group weight but no score; in
												// other sections it is averaged like any other
												// group.
												if((impObjGroupId != entry.getKey()) || ( (sectionId != 2) && (sectionId != 3) )) {
													double val = (gWeightage > 0)? gScore / gWeightage : 0;
													sScore = sScore + (val * groupWeightages.get(key));												
												}
												sWeightage = sWeightage + groupWeightages.get(key);
                                            
                                                JSONObject object = new JSONObject();
                                                object.put("group", entry.getKey());
                                                object.put("score", gScore);
                                                object.put("weightage", gWeightage);
                                            
                                                object.put("groupWeightage", groupWeightages.get(key));
                                            
                                                groupArray.put(object);
                                            } 
                                        } else {
                                            
                                            // Ungrouped entries (groupId 0) add their raw score
                                            // and weight straight into the section totals.
                                            for(JSONObject json : entry.getValue()) {
                                                sScore = sScore + json.getDouble("score");
                                                sWeightage = sWeightage + json.getInt("weightage");
                                            }
                                        }
                                    }
                                
                                    JSONObject object = new JSONObject();
                                    object.put("section", sectionId);
                                    object.put("score", sScore);
                                    object.put("weightage", sWeightage);
                                
                                    if(groupArray.length() > 0) 
                                        object.put("groupScores", groupArray);
                                
                                    array.put(object);
				}
                                }
                                
				// The form's own settings JSON is parsed fresh, so any scores key already present
				// is replaced rather than merged.
				JSONObject settingsJson = new JSONObject(form.getSettings());
				if(impObjMaxScore > 0)
					{
                                            settingsJson.getJSONObject("en").getJSONObject("otherSettings").put("impObjMaxScore", impObjMaxScore);
                                            settingsJson.getJSONObject("en").getJSONObject("otherSettings").put("impObjGroupId", impObjGroupId);
                                        }

				// Settings are written back only when at least one section produced an entry;
				// otherwise whatever settings are stored stay as they are, and the
				// ImportObjectives values put above are not saved.
				if(array.length() > 0) {
					settingsJson.getJSONObject("en").getJSONObject("otherSettings").put("scores", array);
					mapping.setSettings(settingsJson.toString());
					mapping.save();
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Older scoring pass that totals scored questions per section 1 to 5 without groups, storing
	 * them under en.otherSettings.scores. It is reached only through updateResponseScoreMigration.
	 * Sections whose total is zero are left out, and a JSONException is printed with nothing
	 * saved.
	 */
	@Deprecated
	private void updateResponseScore(FormMapping mapping, Form form) {
		try {
			if(form == null || mapping == null) {
				return;
			}
			
			List<Field> fields = form.getFields();
			if(fields != null && fields.size() > 0) {
				
				double abtAndMngrScore = 0;
				double abtAndMngrWeightage = 0;
				
				double abtOnlyScore = 0;
				double abtOnlyWeightage = 0;
				
				double hrAndMngrScore = 0;
				double hrAndMngrWeightage = 0;
				
				double mngrOnlyScore = 0;
				double mngrOnlyWeightage = 0;
				
				double hrOnlyScore = 0;
				double hrOnlyWeightage = 0;
								
				int impObjMaxScore = 0;
				for(Field field : fields) {
					JSONObject settingsJson = new JSONObject(field.getSettings());
					JSONObject settingsData = settingsJson.getJSONObject("en");
					if("ImportObjectives".equals(field.getType())) {
						impObjMaxScore = settingsData.getInt("end");
					} else {
						if(settingsData.has("score") && settingsData.getBoolean("score")) {
							int weightage = (settingsData.has("weightage"))? settingsData.getInt("weightage") : 5;
							int value = 0;
							
							if("OpinionScale".equals(field.getType())) {
								value = settingsData.getInt("end");
							} else {
								JSONArray choices = settingsData.getJSONArray("choices");
								if(!"StarRatings".equals(field.getType())) {
									value = choices.getJSONObject(choices.length() - 1).getInt("id");
								} else {
									value = choices.getJSONObject(choices.length() - 1).getInt("value");
								}
							}	
							
							// Section numbers other than 1 to 5 fall through every branch and are
							// ignored.
							if(1 == field.getSection()) {
								abtAndMngrScore = abtAndMngrScore + (weightage * value);
								abtAndMngrWeightage = abtAndMngrWeightage + weightage;
							} else if(2 == field.getSection()) {
								abtOnlyScore = abtOnlyScore + (weightage * value);
								abtOnlyWeightage = abtOnlyWeightage + weightage;
							} else if(4 == field.getSection()) {
								hrAndMngrScore = hrAndMngrScore + (weightage * value);
								hrAndMngrWeightage = hrAndMngrWeightage + weightage;
							} else if(3 == field.getSection()) {
								mngrOnlyScore = mngrOnlyScore + (weightage * value);
								mngrOnlyWeightage = mngrOnlyWeightage + weightage;
							} else if(5 == field.getSection()) {
								hrOnlyScore = hrOnlyScore + (weightage * value);
								hrOnlyWeightage = hrOnlyWeightage + weightage;
							}
						}
					}
				}
				
				JSONArray array = new JSONArray();
				if(abtAndMngrScore > 0) {
					JSONObject object = new JSONObject();
					object.put("section", 1);
					object.put("score", abtAndMngrScore);
					object.put("weightage", abtAndMngrWeightage);
					array.put(object);
				}
				
				if(abtOnlyScore > 0) {
					JSONObject object = new JSONObject();
					object.put("section", 2);
					object.put("score", abtOnlyScore);
					object.put("weightage", abtOnlyWeightage);
					array.put(object);
				}
				
				if(mngrOnlyScore > 0) {
					JSONObject object = new JSONObject();
					object.put("section", 3);
					object.put("score", mngrOnlyScore);
					object.put("weightage", mngrOnlyWeightage);
					array.put(object);
				}
				
				if(hrAndMngrScore > 0) {
					JSONObject object = new JSONObject();
					object.put("section", 4);
					object.put("score", hrAndMngrScore);
					object.put("weightage", hrAndMngrWeightage);
					array.put(object);
				}
				
				if(hrOnlyScore > 0) {
					JSONObject object = new JSONObject();
					object.put("section", 5);
					object.put("score", hrOnlyScore);
					object.put("weightage", hrOnlyWeightage);
					array.put(object);
				}
				
				
				JSONObject settingsJson = new JSONObject(form.getSettings());
				// Unlike the newer pass, only the ImportObjectives maximum is stored, without a
				// group ID.
				if(impObjMaxScore > 0) settingsJson.getJSONObject("en").getJSONObject("otherSettings").put("impObjMaxScore", impObjMaxScore);

				if(array.length() > 0) {
					settingsJson.getJSONObject("en").getJSONObject("otherSettings").put("scores", array);
					mapping.setSettings(settingsJson.toString());
					mapping.save();
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Soft-deletes a form by setting its deleted flag, and when any distribution references it,
	 * also flags each of its distributions; no rows are removed. The count includes
	 * already-deleted distributions. Any exception, including one from a missing form, makes the
	 * method return false instead of propagating.
	 */
	@Override
	public boolean deleteForm(Long id) {
		FormMapping formMapping = ao.get(FormMapping.class, id);
		int cnt = ao.count(DistributionMapping.class, Query.select().where("FORM_ID = ? ", 
				new Object[]{id}));
		try{
		if (cnt > 0) {
			if(formMapping != null){
				formMapping.setIsDeleted(true);
				formMapping.save();
				DistributionMapping[] dMappings = formMapping.getDistributions();
				for (DistributionMapping distributionMapping : dMappings) {
					distributionMapping.setIsDeleted(true);
					distributionMapping.save();
				}
			}
		}
		else{
			if(formMapping != null){
				formMapping.setIsDeleted(true);
				formMapping.save();
			}
		}
		createActivityLog(formMapping, "Deleted", formMapping.getModifiedBy());
		return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Returns every non-deleted form whatever companyId is, sorted with Form.statusComparator;
	 * setFields is handed to transformFormCollection unchanged.
	 */
	@Override
	public List<Form> findAll(Long companyId, boolean setFields) {
		FormMapping[] forms = ao.find(FormMapping.class, Query.select().where("IS_DELETED = ? ",
				new Object[]{false}));
		List<Form> formList = transformFormCollection(Lists.newArrayList(forms),setFields);
		Collections.sort(formList, Form.statusComparator);
		
		return formList;
	}
	/**
	 * Status 3 is the value setDistributionStatus logs as Archived; deleted distributions are
	 * excluded.
	 */
	@Override
	public List<Distribution> findAllArchivedDistributions() {
		DistributionMapping[] distributions = ao.find(DistributionMapping.class, Query.select().where("STATUS = ? AND IS_DELETED = ? ",
				new Object[]{3, false}));
		return transformDistributionCollection(Lists.newArrayList(distributions),null);
	}

	/**
	 * Loads a form with its fields and decides whether its design may still be edited. Editing is
	 * allowed only when no non-deleted distribution of it has a status other than 0 or 4, and
	 * never for a default form. The count runs only when transformation produced a form.
	 */
	@Override
	@Deprecated
	public Form findById(Long id) {
		FormMapping form = ao.get(FormMapping.class, id);
		Form transformedForm = transformForm(form, true);
		if(transformedForm != null) {
			int distributions = ao.count(DistributionMapping.class, "FORM_ID = ? AND IS_DELETED = ? AND STATUS NOT IN(?, ?)", new Object[] {
					id,	false, 0, 4});
			transformedForm.setCanEditDesign(distributions == 0);
			if(transformedForm.isDefaultForm()) {
				transformedForm.setCanEditDesign(false);
			}
		}
		return transformedForm;
	}
	/**
	 * Lighter variant of findById built with transformFormEntity. It attaches the form template
	 * separately and applies the same distribution rule for canEditDesign, but does not block
	 * default forms. The count runs before the null check.
	 */
	@Override
	public Form findFormById(Long id) {
		FormMapping form = ao.get(FormMapping.class, id);
		int distributions = ao.count(DistributionMapping.class, "FORM_ID = ? AND IS_DELETED = ? AND STATUS NOT IN(?, ?)", new Object[] {
				id,	false, 0, 4});
		Form transformedForm = transformFormEntity(form);
		if(transformedForm != null) {
			if(form.getFormTemplate() != null) {
				FormTemplateMapping template = form.getFormTemplate();
				transformedForm.setFormTemplate(transformFormTemplate(template));	
			}
			transformedForm.setCanEditDesign(distributions == 0);
		}
		return transformedForm;
	}
	/**
	 * Pages through forms visible to the logged-in user and enriches each with its question count,
	 * its distributions with user totals, and its labels. The three template-view permissions
	 * decide which creators are allowed; with none of them the result is empty. Optional filters
	 * are ANDed onto fixed conditions that exclude status 6 and deleted forms, and the total is
	 * counted before offset and limit are applied.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public UpraiseSearchResults<Form> search(Long companyId, FormFilter filter) {
		final List<Form> forms = new ArrayList<Form>();
		int allCount = 0;
		int page = 0;
		int pageSize = 0;
		int startIndex = 0;
		
		UpraiseSearchResults<Form> results = null;
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
		boolean hasViewPermissionForCreator = false;
		boolean hasViewPermissionForDefault = false;
		boolean hasViewPermissionForAny = false;
		// loggedInUser must be non-null here. Its key identifies the user both for the permission
		// lookup and for the creator filter below.
		User user = userDAO.findByUsername(null, loggedInUser.getKey());
		hasViewPermissionForCreator = FormPermission.hasViewTemlatePermForCreator(user);
		hasViewPermissionForDefault = FormPermission.hasViewTemlatePermForDefault(user);
		hasViewPermissionForAny = FormPermission.hasViewTemlatePermForAny(user);
		if(!hasViewPermissionForCreator && !hasViewPermissionForDefault && !hasViewPermissionForAny) {
			results = new UpraiseSearchResults<Form>(0);
			return results;
		}
		Query q = Query.select("ID, NAME, STATUS, DESCRIPTION, CREATED_BY, CREATED, MODIFIED, MODIFIED_BY,WORKFLOW_ID, FORM_TEMPLATE_ID ");
		q.alias(FormMapping.class, "fm");
		StringBuilder query3 = new StringBuilder();
		// Each filter appends " AND " only when the clause is already non-empty and adds one ? per
		// value to params, so placeholder order and parameter order always match.
		List<Integer> formIds = filter.getFormIds();
		List params = new ArrayList();
		List<Integer> categoryId = filter.getCategoryId();
		if(formIds != null && formIds.size() > 0) {
			if(query3.length() != 0) query3.append(" AND ");
			query3.append("fm.ID IN (");
			for(int i = 0; i < formIds.size(); i++) {
				query3.append("?");
				params.add(formIds.get(i));
				if(i < formIds.size() - 1) query3.append(",");
			}
			query3.append(")");
		}
		// Filtering by label requires the join to the form-label table aliased olm, which the
		// label condition refers to.
		if (categoryId != null && categoryId.size() > 0) {
                	q.join(FormLabelMapping.class, "fm.ID = olm.FORM_ID").alias(FormLabelMapping.class, "olm");
			if(query3.length() != 0) query3.append(" AND ");
			query3.append("olm.LABEL_ID IN (");
			for(int i = 0; i < categoryId.size(); i++) {
				query3.append("?");
				params.add(categoryId.get(i));
				if(i < categoryId.size() - 1) query3.append(",");
			}
			query3.append(")");
		}
		if(query3.length() != 0) query3.append(" AND ");
		query3.append("fm.STATUS != ?");
		params.add(Constants.FORM_ARCHIVED);
		if(query3.length() != 0) query3.append(" AND ");
		query3.append("fm.IS_DELETED = ?");
		params.add(false);
		
		if(!StringUtils.isBlank(filter.getModifiedBy())) {
			if(query3.length() != 0) query3.append(" AND ");
			query3.append("fm.MODIFIED_BY = ?");
			params.add(filter.getModifiedBy());
		}
		
		// Without the any-form permission the creator filter narrows results. If defaults are
		// hidden, only forms by the current user remain, and when the user lacks the creator
		// permission the literal "0" is matched instead of their key. If defaults are shown, forms
		// by System (with the default permission) or by the user (with the creator permission) are
		// allowed, each side otherwise matching "0". With the any-form permission, System forms
		// are removed only when defaults are hidden.
		if(!hasViewPermissionForAny) {
			if(hasViewPermissionForCreator || hasViewPermissionForDefault) {
				if(!filter.isShowDefault()) {
					if(query3.length() != 0) query3.append(" AND ");
					query3.append("fm.CREATED_BY <> ? AND fm.CREATED_BY = ?");
					params.add("System");
					params.add((hasViewPermissionForCreator)?loggedInUser.getKey() : "0");
				} else {
					if(query3.length() != 0) query3.append(" AND ");
					query3.append("(fm.CREATED_BY = ? OR fm.CREATED_BY = ?)");
					params.add((hasViewPermissionForDefault)? "System" : "0");
					params.add((hasViewPermissionForCreator)?loggedInUser.getKey() : "0");
				}
			}
		} else {
			
			if(!filter.isShowDefault()) {
				if(query3.length() != 0) query3.append(" AND ");
				query3.append("fm.CREATED_BY <> ?");
				params.add("System");
			} 
		}
		
		
		q.where(query3.toString(), params.toArray());
		
		allCount = 0;
		allCount = ao.count(FormMapping.class, q);
		// Offset rules: pageSize -1 starts at 0, page 1 starts at 0, otherwise (page - 1) *
		// pageSize, so page 3 of size 10 starts at row 20. A positive startAt overrides all of
		// these.
		page = filter.getPage();
		pageSize = filter.getPageSize();
		if(pageSize == -1){
			startIndex = 0;
		}else
			startIndex = (page == 1)? 0 : (page - 1) * pageSize;
		if(filter.getStartAt() > 0) startIndex = filter.getStartAt();
		
		q.setOffset(startIndex);
		q.setLimit(pageSize);
		q.order(orderBy(filter.getSortBy(), filter.getSortOrder()));
		
		// Rows are streamed into the final list from the callback, and only the columns named in
		// the select are read, which is why transformForm is called without fields.
		ao.stream(FormMapping.class, q, new EntityStreamCallback<FormMapping, Long>() {
			public void onRowRead(FormMapping t) {
				forms.add(transformForm(t, false));
			}
		});
		
		// For each form on the page, questions are counted excluding SectionStart and SectionEnd
		// markers, non-deleted distributions are streamed with their non-deleted user counts, and
		// labels are fetched through the form-label join. This costs several queries per form.
		for(Form f : forms) {
			int queCount = ao.count(FieldMapping.class, Query.select().where("FORM_ID = ? AND TYPE NOT IN (?, ?)", 
					new Object[]{f.getId(),"SectionStart","SectionEnd"}));
			f.setQuestionCount(queCount);
			final List<Distribution> dist = new ArrayList<Distribution>();
			Query dq = Query.select("ID, TITLE, STATUS, DESCRIPTION, REVIEW_PERIOD_START, REVIEW_PERIOD_END, START_DATE, END_DATE, OPEN_TILL, SCHEDULED, AUTO_CLOSE, CREATED_BY, CREATED, MODIFIED, MODIFIED_BY")
					.where("FORM_ID = ? AND IS_DELETED = ? ", new Object[]{f.getId(),false});
			ao.stream(DistributionMapping.class, dq, new EntityStreamCallback<DistributionMapping, Long>() {
				public void onRowRead(DistributionMapping t) {
					Distribution d = transformDistributionEntity(t);
					dist.add(d);
					int distCount = ao.count(DistributionUserMapping.class, Query.select().where("DISTRIBUTION_ID = ? AND DELETED = ?",
							new Object[]{d.getId(),false}));
					d.setDistributionUsersTotalCount(distCount);
				}
			});
		
			f.setDistributions(dist);
			Query labelQ = Query.select().from(LabelMapping.class).alias(LabelMapping.class, "lm")
					.join(FormLabelMapping.class, "lm.ID = olm.LABEL_ID").alias(FormLabelMapping.class, "olm")
					.where("olm.FORM_ID = ?", new Object[]{f.getId()});
			LabelMapping[] labelMappings = ao.find(LabelMapping.class, labelQ);
		
			f.setLabels(transformLabelCollection(Lists.newArrayList(labelMappings)));
		}
	
		// With a zero total the page metadata is not carried into the result.
		if(allCount > 0) {
			results = new UpraiseSearchResults<Form>(page, pageSize, allCount, forms);
		} else {
			results = new UpraiseSearchResults<Form>(0);
		}
	
		return results;
	}
	
	/**
	 * Sets any status code, stores the archive message only when one is given (an empty message
	 * keeps the old one), and logs Archived for status 3 or Updated for any other value. The entry
	 * credits the stored modifier, not the current user.
	 */
	@Override
	public void setDistributionStatus(Long dId, int status, String message) {
		DistributionMapping d = ao.get(DistributionMapping.class, dId);
		d.setStatus(status);
		if(message != null && message.length() > 0) {
			d.setArchiveMessage(message);
		}
		d.save();
		if(status == Constants.DISTRIBUTION_ARCHIVED)
			createActivityLog(d, "Archived", d.getModifiedBy());
		else
			createActivityLog(d, "Updated", d.getModifiedBy());
			
	}
	
	/**
	 * Overwrites the distribution from dist, reconciles its reminders and user rows with the lists
	 * supplied, touches the parent form's modifier and time, logs the change, and returns a
	 * freshly transformed distribution. Dates get the same end-of-day treatment as on creation,
	 * and the workflow is cleared when dist has none. dist.getDistributionUsers() must not be
	 * null.
	 */
	@Override
	public Distribution updateDistribution(Distribution dist) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		
		Calendar endDate = null;
		if(dist.getEndDate() != null) {
			endDate = Calendar.getInstance();
			endDate.setTime(dist.getEndDate());
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
		}
		
		Calendar openTill = null;
		if(dist.getOpenTill() != null) {
			openTill = Calendar.getInstance();
			openTill.setTime(dist.getOpenTill());
			openTill.set(Calendar.HOUR_OF_DAY, 23);
			openTill.set(Calendar.MINUTE, 59);
			openTill.set(Calendar.SECOND, 59);
		}
		
		DistributionMapping mapping = ao.get(DistributionMapping.class, dist.getId());
		mapping.setTitle(dist.getTitle());
		mapping.setDescription(dist.getDescription());
		mapping.setReviewPeriodStart(dist.getReviewPeriodStart());
		mapping.setReviewPeriodEnd(dist.getReviewPeriodEnd());
		mapping.setStartDate(dist.getStartDate());
		mapping.setEndDate((endDate != null)? endDate.getTime() : null);
		if(dist.getWorkflow() != null) {
			WorkflowMapping workflow = ao.get(WorkflowMapping.class, dist.getWorkflow().getId());
			mapping.setWorkflow(workflow);
		} else {
			mapping.setWorkflow(null);
		}
		mapping.setModifiedBy(dist.getModifiedBy());
		mapping.setModified(current);
		mapping.setStatus(dist.getStatus());
		mapping.setScheduled(dist.getScheduled());
		mapping.setScheduledBy(dist.getScheduledBy());
		mapping.setAutoClose(dist.getAutoClose());
		mapping.setOpenTill((openTill != null) ? openTill.getTime() : null);
		mapping.setAnonymity(dist.getAnonymity());
		mapping.setAnonymitySetting(Distribution.getAnonymitySetting(dist.getAnonymity()));
		mapping.save();

		// Reminders are compared by their dd/MMM/yyyy text, so a different time of day never
		// counts as a change. New days without a stored match are inserted, and stored days
		// missing from the new list are deleted.
		List<Date> newReminders = new ArrayList<Date>();
		if (StringUtils.isNotBlank(dist.getReminderCsv())) {
			String arr[] = dist.getReminderCsv().split(",");
			for (String str : arr) {
				try {
					newReminders.add(DateFormatter.parse(str, "dd/MMM/yyyy"));
				} catch (Exception e) {
				}

			}
		}

		List <Date> oldReminders = new ArrayList<>();
		DistributionReminderMapping [] oldRemindersMapping =  ao.find(DistributionReminderMapping.class,
				Query.select()
				.where("DISTRIBUTION_ID = ?",
				new Object[]{mapping.getID()}));	
		if(oldReminders != null){
			for(DistributionReminderMapping remindermapping : oldRemindersMapping)
				oldReminders.add(remindermapping.getReminderDate());								
		}
		DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
		if(oldReminders != null && oldReminders.size() > 0){
			for(Date n : newReminders){
				boolean createnew = true;
				for(Date o : oldReminders ){
					if(formatter.format(n).equals(formatter.format(o))){
						createnew = false;break;
					}
				}
				if(createnew){
					ao.create(DistributionReminderMapping.class, new DBParam[] {
							new DBParam("DISTRIBUTION_ID", mapping.getID()),
							new DBParam("REMINDER_DATE", n)
					});
					
				}
				
			}
			// Deletion finds the row by its exact stored timestamp and removes at most one row per
			// old date.
			for(Date o : oldReminders ){
				boolean deleteold = true;
				for(Date n : newReminders){
					if(formatter.format(o).equals(formatter.format(n))){
						deleteold = false;break;
					}
				}
				if(deleteold){
					DistributionReminderMapping [] forDelete =  ao.find(DistributionReminderMapping.class,
							Query.select()
							.where("DISTRIBUTION_ID = ? AND REMINDER_DATE = ?",
							new Object[]{mapping.getID(),o}).limit(1));
							ao.delete(forDelete);
				}
			}
		}else{
			// With no stored reminders, every parsed new date is inserted.
			if(newReminders != null){
				for(Date s : newReminders){
					ao.create(DistributionReminderMapping.class, new DBParam[] {
							new DBParam("DISTRIBUTION_ID", mapping.getID()),
							new DBParam("REMINDER_DATE", s)
						});
				}
			}
		}
		// The parent form records who last changed one of its distributions; MODIFIED_BY_USER is
		// replaced only when the username resolves to a user.
		FormMapping formMapping = ao.get(FormMapping.class, mapping.getForm().getID());
		formMapping.setModifiedBy(dist.getModifiedBy());
		User modifyByUser = userDAO.findByUsername(null, dist.getModifiedBy());
        	if(modifyByUser != null){
            			UserMapping u = ao.get(UserMapping.class, modifyByUser.getId().intValue());
            			formMapping.setModifiedByUser(u);
        	}
		formMapping.setModified(current);
		formMapping.save();
		
		// params starts with the distribution ID and then collects the ID of every user row kept
		// or created, so the delete below removes exactly the rows of this distribution that were
		// not listed.
		List<Long> params = new ArrayList<Long>();
		params.add(Long.valueOf(mapping.getID()));
		
		// Rows with a positive ID are updated in place. Anything else is inserted through
		// createDistributionUser, which writes the generated ID back into du before it is added to
		// params.
		for(DistributionUser du : dist.getDistributionUsers()) {
			if(du.getId() != null && du.getId() > 0) {
				DistributionUserMapping storedDU = ao.get(DistributionUserMapping.class, du.getId());
				if(du.getReviewer() != null) {
					UserMapping u = ao.get(UserMapping.class, du.getReviewer().getId().intValue());
					storedDU.setReviewer(u);
				} else {
					storedDU.setReviewer(null);
				}
				if(du.getUser() != null) {
					UserMapping u = ao.get(UserMapping.class, du.getUser().getId().intValue());
					storedDU.setUser(u);
				} else {
					storedDU.setUser(null);
				}
				storedDU.setReviewerEmail(du.getReviewerEmail());
				storedDU.setStatus(du.getStatus());
				// With auto-close each row's open-till follows the end-of-day end date; without it
				// the row's open-till is cleared.
				if(dist.getAutoClose()) {
					storedDU.setFormOpenTill(endDate.getTime());
				} else {
					storedDU.setFormOpenTill(null);
				}
				storedDU.setModifiedBy(dist.getModifiedBy());
				storedDU.setModified(current);
				storedDU.save();
			} else {
				du.setCreatedBy(dist.getModifiedBy());
				du.setCreated(current);
				du.setModifiedBy(dist.getModifiedBy());
				du.setModified(current);
				createDistributionUser(du, dist.getId(), endDate, mapping.getForm().getID());
			}
			params.add(du.getId());
		}
		
		// Builds one placeholder per kept ID after the first parameter. Example: kept IDs 11 and
		// 12 give "DISTRIBUTION_ID = ? and ID NOT IN (?,?)" with [distId, 11, 12]. An empty list
		// deletes every user row of the distribution. These are hard deletes, unlike the DELETED
		// flag that other methods filter on.
		if(params.size() > 1) {
			StringBuffer criteria = new StringBuffer();
			for(int i = 1; i < params.size(); i++) {
				criteria.append("?");
				if(i != params.size() - 1) criteria.append(",");
			}
			ao.deleteWithSQL(DistributionUserMapping.class, "DISTRIBUTION_ID = ? and ID NOT IN (" + criteria.toString() +")", params.toArray());
		} else {
			ao.deleteWithSQL(DistributionUserMapping.class, "DISTRIBUTION_ID = ?", params.toArray());
		}
		
		
		// Logging mirrors createDistribution: status 4 is logged as Scheduled, status 1 not at
		// all, and anything else as Updated.
		String activity = "Updated";
                if(mapping.getStatus() == Constants.DISTRIBUTION_SCHEDULED) 
                    activity = "Scheduled";
                
                if(mapping.getStatus() != Constants.DISTRIBUTION_ACTIVE) {	
                    createActivityLog(mapping, activity, mapping.getModifiedBy());
                }
                
		return transformDistribution(mapping, null);
	}

	/**
	 * Sets status 1 and logs Distributed, the entry that createDistribution and updateDistribution
	 * skip for status 1.
	 */
	@Override
	public void markDistributed(long distId) {
		DistributionMapping mapping = ao.get(DistributionMapping.class, distId);
		mapping.setStatus(Constants.DISTRIBUTION_ACTIVE);
		mapping.save();
		
		createActivityLog(mapping, "Distributed", mapping.getModifiedBy());
	}
	
	/**
	 * Overwrites the form row from form, optionally reconciles its labels, saves, and recomputes
	 * score totals into the settings. It then updates, inserts or hard-deletes field rows so they
	 * match form.getFields() exactly, and logs Updated. Workflow and template are replaced only
	 * when given, never cleared. form.getFields() must not be null.
	 */
	@Override
	public Form updateForm(Form form) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		FormMapping mapping = ao.get(FormMapping.class, form.getId());
		mapping.setName(form.getName());
		mapping.setDescription(form.getDescription());
		mapping.setStatus(form.getStatus());
		mapping.setModifiedBy(form.getModifiedBy());
		User modifyByUser = userDAO.findByUsername(null, form.getModifiedBy());
        	if(modifyByUser != null){
            			UserMapping u = ao.get(UserMapping.class, modifyByUser.getId().intValue());
            			mapping.setModifiedByUser(u);
        	}
		
		mapping.setModified(current);
		// Settings are replaced wholesale here and then rewritten with fresh score totals after
		// the save below.
		mapping.setSettings(form.getSettings());
		if(form.getWorkflow() != null) {
			WorkflowMapping wMapping = ao.get(WorkflowMapping.class, form.getWorkflow().getId());
			mapping.setWorkflow(wMapping);
		}
		if (form.getFormTemplate() != null) {
			FormTemplateMapping ftMapping = ao.get(FormTemplateMapping.class, form.getFormTemplate().getId());
			mapping.setFormTemplate(ftMapping);
		}
		// Labels are matched by name. A requested label with no stored label of the same name gets
		// a link row using the requested label's ID. A stored label whose name is not requested
		// loses one link row. With no stored labels, every requested label is linked. Nothing here
		// runs unless isCategoryUpdate is set.
		if(form.isCategoryUpdate()){
			LabelMapping [] oldLabels = mapping.getLabels();
			List<Label> newLabels = form.getLabels();
			if(oldLabels != null && oldLabels.length > 0){
				for(Label n : newLabels){
					boolean createnew = true;
					for(LabelMapping o : oldLabels ){
						if(n.getName().equals(o.getName())){
							createnew = false;break;
						}
					}
					if(createnew){
						ao.create(FormLabelMapping.class, new DBParam[] {
								new DBParam("FORM_ID", mapping.getID()),
								new DBParam("LABEL_ID", n.getId())
						});
						
					}
					
				}
				for(LabelMapping o : oldLabels ){
					boolean deleteold = true;
					for(Label n : newLabels){
						if(o.getName().equals(n.getName())){
							deleteold = false;break;
						}
					}
					if(deleteold){
						FormLabelMapping [] forDelete =  ao.find(FormLabelMapping.class,
								Query.select()
								.where("FORM_ID = ? AND LABEL_ID = ?",
								new Object[]{mapping.getID(),o.getID()}).limit(1));
								ao.delete(forDelete);
					}
				}
			}else{
				if(newLabels != null){
					for(Label s : newLabels){
						ao.create(FormLabelMapping.class, new DBParam[] {
								new DBParam("FORM_ID", mapping.getID()),
								new DBParam("LABEL_ID", s.getId())
							});
					}
				}
			}
		}
		// Saved before updateSectionAndGroupScore, because that method reads the form settings and
		// saves the mapping again with the scores added.
		mapping.save();
		
		updateSectionAndGroupScore(mapping, form);		
		
		List<Field> fields = form.getFields();
		// Same keep-list scheme as distribution users: the form ID first, then every field ID kept
		// or created. Fields of this form not in the list are deleted, and an empty field list
		// deletes them all.
		List<Long> deleteQueryParams = new ArrayList<Long>();
		deleteQueryParams.add(Long.valueOf(mapping.getID()));
		
		for(Field f : fields) {
			if(f.getId() != null && f.getId() > 0) {
				FieldMapping storedField = ao.get(FieldMapping.class, f.getId());
				// Updating an existing field changes its name, order, type and settings but never
				// its section.
				storedField.setName(f.getName());
				storedField.setSequenceNo(f.getSequenceNo());
				storedField.setType(f.getType());
				storedField.setSettings(f.getSettings());
				storedField.save();
			} else {
				createField(f, form.getId());
			}
			deleteQueryParams.add(f.getId());
		}
		
		if(deleteQueryParams.size() > 1) {
			StringBuffer criteria = new StringBuffer();
			for(int i = 1; i < deleteQueryParams.size(); i++) {
				criteria.append("?");
				if(i != deleteQueryParams.size() - 1) criteria.append(",");
			}
			ao.deleteWithSQL(FieldMapping.class, "FORM_ID = ? and ID NOT IN (" + criteria.toString() +")", deleteQueryParams.toArray());
		} else {
			ao.deleteWithSQL(FieldMapping.class, "FORM_ID = ?", deleteQueryParams.toArray());
		}
		
		createActivityLog(mapping, "Updated", mapping.getModifiedBy());
		return form;
	}

	
	/**
	 * Inserts one field row under formId and writes the generated ID back into f. updateForm
	 * relies on this to keep the new field out of its delete.
	 */
	private void createField(Field f, Long formId) {
		FieldMapping fm = ao.create(FieldMapping.class,
				new DBParam[] {
					new DBParam("FORM_ID", formId),
					new DBParam("NAME", f.getName()),
					new DBParam("SEQUENCE_NO", f.getSequenceNo()),
					new DBParam("TYPE", f.getType()),
					new DBParam("SETTINGS", f.getSettings()),
					new DBParam("SECTION", f.getSection())
				});
		f.setId(fm.getID());
		
	}

	/**
	 * Applies only the non-null parts of du to the stored row; status is always copied, even when
	 * it is 0. Returns the same du without reloading it.
	 */
	@Override
	public DistributionUser updateDistributionUser(DistributionUser du) {
		DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, du.getId());
		if(du.getWorkflowEntry() != null) {
			WorkflowEntryMapping we = ao.get(WorkflowEntryMapping.class, du.getWorkflowEntry().getId());
			mapping.setWorkflowEntry(we);
		}
		if(du.getAssignedTo() != null) {
			UserMapping u = ao.get(UserMapping.class, du.getAssignedTo().getId().intValue());
			mapping.setAssignedTo(u);
		}
		mapping.setStatus(du.getStatus());
                if(du.getAboutUserStatus() != null) {
    			mapping.setAboutUserStatus(du.getAboutUserStatus());
		}
                if(du.getReviewerStatus() != null) {
    			mapping.setReviewerStatus(du.getReviewerStatus());
		}
                 
		// The open/close flag is compared with the stored value before it is overwritten, so a
		// Closed or Opened entry is logged only when the flag really flips.
		if (du.getIsClosed() != null) {
			if(!du.getIsClosed().equals(mapping.getIsClosed())) {
				String activity = "Closed";
				if(du.getIsClosed()) {
					activity = "Closed";
				} else {
					activity = "Opened";
				}
				createActivityLog(mapping, activity);
			}
		}
		if (du.getIsClosed() != null) {
			mapping.setIsClosed(du.getIsClosed());
		}
		// A given open-till is moved to 23:59:59 on that day, matching how distributions store
		// their dates.
		if (du.getFormOpenTill() != null) {
			Calendar openTill = Calendar.getInstance();
			openTill.setTime(du.getFormOpenTill());
			openTill.set(Calendar.HOUR_OF_DAY, 23);
			openTill.set(Calendar.MINUTE, 59);
			openTill.set(Calendar.SECOND, 59);
			mapping.setFormOpenTill(openTill.getTime());
		}
                if(du.getHr() != null) {
                    UserMapping u = ao.get(UserMapping.class, du.getHr().getId().intValue());
                    mapping.setHr(u);
                }
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		mapping.setModified(current);
		mapping.setModifiedBy(du.getModifiedBy());
		mapping.save();
		return du;
	}
	
	/**
	 * Stores the new status and stamps the current user as modifier when one is logged in. Only on
	 * a real change does it log an activity and clear the current user's to-do exclusion rows of
	 * type Form for this distribution user. Submit, complete and reopen statuses get their own
	 * activity names; any other value is logged as UpdatedStatus, whose entry then carries the
	 * numeric status as its message.
	 */
	@Override
	public void setDistributionUserStatus(Long distUserId, int status) {
		DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, distUserId);
		int oldStatus = mapping.getStatus();
		mapping.setStatus(status);
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
		if(loggedInUser!= null) {
			mapping.setModified(current);
			mapping.setModifiedBy(loggedInUser.getKey());
		}
		mapping.save();
		
		if(oldStatus != status) {	
			String activity = "UpdatedStatus";
			if(status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus()) {
				activity = "Submitted";
			} else if(status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()) {
				activity = "Completed";
			} else if(status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()) {
				activity = "Reopened";
			} 
			createActivityLog(mapping, activity);
			
			if(loggedInUser != null) {
				User user = userDAO.findByUsername(null, loggedInUser.getKey());
				// When the logged-in user has no matching User record, user ID 0 is used in the
				// delete.
				ao.deleteWithSQL(TodoExcludedItemMapping.class, "ENTITY_ID = ? AND TYPE = ? AND USER_ID = ?", new Object[] {
					distUserId, "Form", user != null? user.getId() : 0});
			}
		}
	}

	/**
	 * Assigns the row to the user whose username matches the distribution's createdBy. If none
	 * matches, nothing is changed or saved, yet the row is still returned transformed.
	 */
	@Override
	public DistributionUser assignToCreator(Long distUserId) {
		DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, distUserId);
		User u = userDAO.findByUsername(null, mapping.getDistribution().getCreatedBy());
		if(u != null) {
			UserMapping creator = ao.get(UserMapping.class, u.getId().intValue());
			mapping.setAssignedTo(creator);
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
			if(loggedInUser!= null) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Timestamp current = new Timestamp(cal.getTimeInMillis());
				mapping.setModified(current);
				mapping.setModifiedBy(loggedInUser.getKey());
			}
			mapping.save();
		}
		return transformDistributionUser(mapping, null, false);
	}

	/**
	 * Copies the stored reviewer into assignedTo, which sets it to null when no reviewer is
	 * stored.
	 */
	@Override
	public DistributionUser assignToReviewer(Long distUserId) {
		DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, distUserId);
		mapping.setAssignedTo(mapping.getReviewer());
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
		if(loggedInUser!= null) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			mapping.setModified(current);
			mapping.setModifiedBy(loggedInUser.getKey());
		}
		mapping.save();
		return transformDistributionUser(mapping, null, false);
	}
	
	
	/**
	 * Assigns to the reviewer's manager, falling back to assignToCreator when the reviewer has
	 * none; a stored reviewer is required.
	 */
	@Override
	public DistributionUser assignToReviewerManager(Long distUserId) {
		DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, distUserId);
		UserMapping reviewerManager = mapping.getReviewer().getManager();
		if(reviewerManager != null) {
			mapping.setAssignedTo(reviewerManager);
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
			if(loggedInUser!= null) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Timestamp current = new Timestamp(cal.getTimeInMillis());
				mapping.setModified(current);
				mapping.setModifiedBy(loggedInUser.getKey());
			}
			mapping.save();
			return transformDistributionUser(mapping, null, false);
		}
		return assignToCreator(distUserId);
	}
	
	/**
	 * Sweep that closes everything whose open-till falls before today's local midnight: an
	 * open-till of yesterday at 23:59:59 is closed, while today's is not. Distributions with
	 * status 1 move to status 5 without a log entry. Each open, non-deleted distribution user is
	 * closed and logged as Closed, credited to the logged-in user or System.
	 */
	@Override
	public void closeOpenedForms() throws Exception {
		Calendar currentCal = Calendar.getInstance();
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MILLISECOND, 0);
		
		//Close all distributions if past the date
		DistributionMapping distList[]=  ao.find(DistributionMapping.class, Query.select()
				.where("STATUS = ? AND OPEN_TILL < ?", new Object[]{Constants.DISTRIBUTION_ACTIVE,currentCal.getTime()}));
		if(distList != null && distList.length > 0){
			for(DistributionMapping distMapping:distList){
				distMapping.setStatus(Constants.DISTRIBUTION_CLOSED);
				distMapping.save();
			}
		}
		//Close all distribution users if past the date
		DistributionUserMapping[] lst = ao.find(DistributionUserMapping.class, Query.select()
				.where("DELETED = ? AND IS_CLOSED = ? AND FORM_OPEN_TILL < ?", new Object[]{false, false, currentCal.getTime()}));
		
		if(lst != null && lst.length > 0) {
			boolean isClosed = false;
			for(DistributionUserMapping userMapping : lst) {
				isClosed = userMapping.getIsClosed();
				userMapping.setIsClosed(true);
				userMapping.save();
				if(!isClosed) createActivityLog(userMapping, "Closed");
			}
		}
	}
	
	/**
	 * Soft-deletes by flag and logs Deleted. A missing ID still returns true; only an exception
	 * returns false.
	 */
	@Override
	public boolean deleteDistribution(Long distributionId) {
		DistributionMapping distributionMapping = ao.get(DistributionMapping.class, distributionId);
		try{
			if(distributionMapping != null){
				distributionMapping.setIsDeleted(true);
				distributionMapping.save();
				createActivityLog(distributionMapping, "Deleted", distributionMapping.getModifiedBy());
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}

    /**
     * Adds to the transformed distribution a count of non-deleted user rows for every value of
     * DistributionUserStatusEnum, one query per value, so statuses with no rows get 0.
     */
    @Override
    public Distribution findDistribution(Long distributionId) {
        DistributionMapping dist = ao.get(DistributionMapping.class, distributionId);
        Distribution transformed = transformDistribution(dist, null);
        // should check if distribution transformation failed (possible, distribution may have been deleted)
        if (transformed != null) {
            // set status counts
            for (DistributionUserStatusEnum s : DistributionUserStatusEnum.values()) {
                int cnt = ao.count(DistributionUserMapping.class, Query.select().where("DISTRIBUTION_ID = ? AND STATUS = ? AND DELETED = ?", new Object[] {
                    distributionId, s.getStatus(), false}));
                    transformed.setStatusCount(s, cnt);
            }
        }
        return transformed;
    }

    /**
     * Pages through the non-deleted user rows of a distribution, newest ID first. Page and size
     * below 1 become 1 and 25, so page 3 reads rows 50 to 74. The total is counted before offset
     * and limit are added to the same query.
     */
    @Override
	public UpraiseSearchResults<DistributionUser> findDistributionUsers(Long distributionId, Filter filter) {
		int page = filter.getPage();
		int pageSize = filter.getPageSize();
		
		page = (page <= 0)? 1 : page;
		pageSize = (pageSize <= 0)?25 : pageSize;
		
		int startIndex = (page - 1) * pageSize;
		Query q = Query.select().where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[]{distributionId, false});
		int total = ao.count(DistributionUserMapping.class, q);
		q.order("ID desc").offset(startIndex).limit(pageSize);
		
		DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class, q);
		List<DistributionUser> transformedList = transformDistributionUserCollection(Lists.newArrayList(allList));
		
		return new UpraiseSearchResults<DistributionUser>(page, pageSize, total, transformedList);
	}
        
         /**
          * Pages by distinct about-user rather than by row. The about-users of all non-deleted
          * rows are collected in row order without repeats, the page is cut from that list, and
          * each wrapper then gets every non-deleted row of its user. Example: 30 distinct users,
          * page 2 of size 25, gives users 26 to 30 and a total of 30.
          */
         @Override
        public UpraiseSearchResults<DistributionUserWrapper> findDistributionUsers360(Long distributionId, Filter filter) {
		int page = filter.getPage();
		int pageSize = filter.getPageSize();
		
		page = (page <= 0)? 1 : page;
		pageSize = (pageSize <= 0)?25 : pageSize;
		
		int startIndex = (page - 1) * pageSize;
		Query q = Query.select("ID, USER_ID").where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[]{distributionId, false});
		DistributionUserMapping[] allParentList = ao.find(DistributionUserMapping.class, q);
                
                // LinkedHashSet keeps the first-seen order of users while dropping repeats;
                // getUser() must be non-null for every row.
                Set<Integer> usersSet = new LinkedHashSet<Integer>(); 
                for(DistributionUserMapping du : allParentList) {
                    usersSet.add(du.getUser().getID());
                }
                int total = usersSet.size();
                
                List<Integer> usersList = new ArrayList<Integer>(usersSet);
                usersSet.clear();                
                
                // The page end is capped at the total, so the last page may be short.
                usersSet = (total > (startIndex + pageSize))? 
                        new LinkedHashSet<Integer>(usersList.subList(startIndex, startIndex + pageSize)) :
                        new LinkedHashSet<Integer>(usersList.subList(startIndex, total));
		
                List<DistributionUserWrapper> wrappersList = new ArrayList<DistributionUserWrapper>();
                
                for(int userId : usersSet) {
                    User user = transformUser(ao.get(UserMapping.class, userId), false);
                    DistributionUserWrapper wrapper = new DistributionUserWrapper(user);
                    wrapper.setUserId(userId);
                    wrappersList.add(wrapper);
                }
                
                for(DistributionUserWrapper wrapper : wrappersList) {
                    Query allDistributionUsers = Query.select()
			.where("DISTRIBUTION_ID = ? AND USER_ID = ? AND DELETED = ?", new Object[]{distributionId, wrapper.getUser().getId(), false});
		
                    DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class, allDistributionUsers);
		
                    List<DistributionUser> transformedList = buildDistUsers(allList);
                    
                    wrapper.setDistributionUsers(transformedList);
                }
	
		return new UpraiseSearchResults<DistributionUserWrapper>(page, pageSize, total, wrappersList);
	}
                
        /**
         * Single-user form of the 360 grouping: the user plus every non-deleted row of that user
         * in the distribution, in the lightweight form built by buildDistUsers.
         */
        @Override
        public DistributionUserWrapper findDistributionUsersWrapper(Long distributionId, Long userId) {
                User user = transformUser(ao.get(UserMapping.class, userId.intValue()), false);
                DistributionUserWrapper wrapper = new DistributionUserWrapper(user);
                wrapper.setUserId(userId.intValue());
				
				Query allDistributionUsers = Query.select()
					.where("DISTRIBUTION_ID = ? AND USER_ID = ? AND DELETED = ?", new Object[]{distributionId, userId.intValue(), false});
				
				DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class, allDistributionUsers);
				
				List<DistributionUser> transformedList = buildDistUsers(allList);
				wrapper.setDistributionUsers(transformedList);
			return wrapper;
		}                

        /**
         * Same lookup as findDistributionUsersWrapper, narrowed to one responder type and
         * returning only the rows.
         */
        @Override
        public List<DistributionUser> findRespondentsOfForm360(Long distributionId, Long userId, int responderType) {
        	Query allDistributionUsers = Query.select()
                    .where("DISTRIBUTION_ID = ? AND USER_ID = ? AND RESPONDER_TYPE = ? AND DELETED = ?", new Object[]{distributionId, userId, responderType, false});
		
            DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class, allDistributionUsers);
		
			return buildDistUsers(allList);
		}
               
	/**
	 * Runs the filter from buildFilterWhereClause over distribution users joined with their
	 * about-user, so sort columns may use the um alias, then pages and sorts. endIndex is the
	 * exclusive page end capped at the total: start 40, size 20 and total 45 give 45. Page and
	 * size are not defaulted here, so callers must supply them.
	 */
	@Override
	public ResponseResult findFilterDistributionUsers(Long companyId, ResponseFilter filter) {
		Map whereClauseDirectQuery = buildFilterWhereClause(filter);
		String q = (String)whereClauseDirectQuery.get("query");
		List params = (List)whereClauseDirectQuery.get("params");
		Query allDistributionUsers = Query.select().alias(DistributionUserMapping.class, "dum")
				.alias(UserMapping.class, "um")
				.join(UserMapping.class, "um.ID=dum.USER_ID")
				.where(q, params.toArray());
	
		
		
		int page = filter.getPage();
		int pageSize = filter.getPageSize();
		// The count uses the same query object before offset, limit and order are set on it.
		int allCount = ao.count(DistributionUserMapping.class, allDistributionUsers);
		int startIndex = (page == 1)? 0 : (page - 1) * pageSize;
		if(filter.getStartAt() > 0) startIndex = filter.getStartAt();
		allDistributionUsers.setOffset(startIndex);
		allDistributionUsers.setLimit(pageSize);
		allDistributionUsers.order(orderBy(filter.getSortBy(), filter.getSortOrder()));
		
		DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class, 
				allDistributionUsers);
		List<DistributionUser> transformedList = buildDistUsers(allList);
		
		int endIndex = (startIndex + pageSize < allCount)? startIndex + pageSize:allCount;
		ResponseResult result = new ResponseResult<DistributionUser>(filter, allCount, endIndex, transformedList);

		result.setTotalNoOfForms(allCount);
		
		return result;
	}
                
    /**
     * Pages the distinct about-users of a distribution, optionally limited to the listed user IDs,
     * and runs the full filter from buildFilterWhereClause360, sorted, for each user on the page.
     * It also records in filter where the page's first user begins in the parent row list, and
     * reports the number of parent rows as the total number of forms. Page and size below 1 become
     * 1 and 20.
     */
    @Override
	public ResponseResult findFilterDistributionUsers360(Long companyId, ResponseFilter filter) {
                                                
                int page = filter.getPage();
                int pageSize = filter.getPageSize();
                page = (page <= 0)? 1 : page;
                pageSize = (pageSize <= 0)?20 : pageSize;
                int startIndex = (page - 1) * pageSize;
                if(filter.getStartAt() > 0) startIndex = filter.getStartAt();
                
    	
    	StringBuilder parentQ = new StringBuilder();
		List parentParams = new ArrayList();
		
		parentQ.append("DISTRIBUTION_ID = ? AND DELETED = ?");
		parentParams.add(filter.getDistributionId());
		parentParams.add(false);
		
		String users[] = filter.getUsers();
		
		if(users != null && users.length > 0) {
			parentQ.append(" AND USER_ID IN (");
			for(int i = 0; i < users.length; i++) {
				parentQ.append("?");
				parentParams.add(Integer.valueOf(users[i]));
				if(i < users.length - 1) {
					parentQ.append(",");
				}
			}
			parentQ.append(") ");
		}
		
		Query parentQuery = Query.select("ID, USER_ID").where(parentQ.toString(), parentParams.toArray());
		DistributionUserMapping[] allParentList = ao.find(DistributionUserMapping.class, parentQuery);
                int noOfForms = allParentList.length;
                
                Set<Integer> usersSet = new LinkedHashSet<Integer>(); 
                for(DistributionUserMapping du : allParentList) {
                    usersSet.add(du.getUser().getID());
                }
                int allCount = usersSet.size();
                
                List<Integer> usersList = new ArrayList<Integer>(usersSet);
                // Finds the row index just past the last row of the user that precedes this page.
                // Example: users [A,B,C] over rows [A,A,B,C,C], page 2 of size 1. The user before
                // is A; the first loop stops after row 0, the second skips row 1 and stops at row
                // 2, the first row of B, so index is 2. Only rows adjacent to the first match are
                // skipped.
                int index = 0; 
                if(startIndex > 0) {
                    int userId = usersList.get(startIndex - 1);
                    boolean found = false;
                    while(!found) {
                        DistributionUserMapping du = allParentList[index];
                        index = index + 1;
                        if(du.getUser().getID() == userId) {
                            found = true;
                        }
                    }
                    while(found) {
                        DistributionUserMapping du = allParentList[index];
                        if(du.getUser().getID()!= userId) {
                            found = false;
                        } else {
                            index = index + 1;
                        }
                    }
                }
                filter.setIndex(index);
                
                
                usersSet.clear();                
                usersSet = (allCount > (startIndex + pageSize))? 
                        new LinkedHashSet<Integer>(usersList.subList(startIndex, startIndex + pageSize)) :
                        new LinkedHashSet<Integer>(usersList.subList(startIndex, allCount));
                
                List<DistributionUserWrapper> wrappersList = new ArrayList<DistributionUserWrapper>();
                // The distribution with its status counts is loaded once and shared by every
                // wrapper on the page.
                Distribution distribution = findDistribution(filter.getDistributionId());
                
                for(int userId : usersSet) {
                    User user = transformUser(ao.get(UserMapping.class, userId), false);
                    DistributionUserWrapper wrapper = new DistributionUserWrapper(user);
                    wrapper.setUserId(userId);
                    wrapper.setDistribution(distribution);
                    wrappersList.add(wrapper);
                }
                
                for(DistributionUserWrapper wrapper : wrappersList) {
                    Query allDistributionUsers = Query.select().alias(DistributionUserMapping.class, "dum")
				.alias(UserMapping.class, "um")
				.join(UserMapping.class, "um.ID=dum.USER_ID");
                    allDistributionUsers.order(orderBy(filter.getSortBy(), filter.getSortOrder()));
                    
                    Map whereClauseDirectQuery = buildFilterWhereClause360(filter, wrapper);
                    String q = (String)whereClauseDirectQuery.get("query");
                    List params = (List)whereClauseDirectQuery.get("params");
                    allDistributionUsers.where(q, params.toArray());
                    
                    DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class, allDistributionUsers);
                    List<DistributionUser> transformedList = buildDistUsers(allList);
                    wrapper.setDistributionUsers(transformedList);
                }
                
        int endIndex = (startIndex + pageSize < allCount)? startIndex + pageSize:allCount;
		ResponseResult result = new ResponseResult<DistributionUserWrapper>(filter, allCount, endIndex, wrappersList);

		result.setTotalNoOfForms(noOfForms);
		
		return result;
	}        
                
    /**
     * Converts rows into lightweight DistributionUser objects that carry only ID, status, closed
     * flag, responder type, and stub users and distributions. Distribution stubs (ID, title,
     * open-till) and user stubs (ID, username) are cached per call, so rows pointing at the same
     * person share one User instance. A null or empty array gives an empty list.
     */
    private List<DistributionUser> buildDistUsers(DistributionUserMapping[] duMappings) {
        List<DistributionUser> distUsers = new ArrayList<DistributionUser>();
        if(duMappings != null && duMappings.length > 0){
				Map<Long, Distribution> disMap = new HashMap<Long, Distribution>();
				Map<Integer, User> usersMap = new HashMap<Integer, User>();
				for(DistributionUserMapping du : duMappings) {
					Distribution d = disMap.get(du.getDistribution().getID());
					if(d == null){
						d = new Distribution();
						d.setId(du.getDistribution().getID());
						d.setTitle(du.getDistribution().getTitle());
						d.setOpenTill(du.getDistribution().getOpenTill());
						disMap.put(du.getDistribution().getID(),d);
					}
					DistributionUser dum = new DistributionUser();
					dum.setId(du.getID());
					dum.setStatus(du.getStatus());
					dum.setIsClosed(du.getIsClosed());
                                        dum.setResponderType(du.getResponderType());
					// Section scores, and imported objectives alongside them, are copied only for
					// rows in status 3 that have a response with at least one section score.
					if(3 == du.getStatus()) {
						if(du.getResponse() != null && du.getResponse().getSectionScores() != null && du.getResponse().getSectionScores().length > 0) {
							Response response = new Response();
							response.setSectionScores(TransformationUtils.transformSectionScoreCollection(Lists.newArrayList(du.getResponse().getSectionScores())));
							dum.setResponse(response);
                                                        
                                                        if(du.getImportedObjectives() != null && du.getImportedObjectives().length > 0) {
                                                            dum.setImportedObjectives(TransformationUtils.transformImportedObjectivesCollection(Lists.newArrayList(du.getImportedObjectives())));
                                                        }
						}
					}
					if(du.getUser() != null) {
						User abtUser = usersMap.get(du.getUser().getID());
						if(abtUser == null) {
							abtUser = new User();
							abtUser.setId((long)du.getUser().getID());
							abtUser.setUsername(du.getUser().getUsername());
							usersMap.put(du.getUser().getID(), abtUser);
						}
						dum.setUser(abtUser);
					}
					if(du.getReviewer() != null){
						User revUser = usersMap.get(du.getReviewer().getID());
						if(revUser == null){
							revUser = new User();
							revUser.setId((long)du.getReviewer().getID());
							revUser.setUsername(du.getReviewer().getUsername());
							usersMap.put(du.getReviewer().getID(), revUser);
						}
						dum.setReviewer(revUser);
					}
					if(du.getAssignedTo() != null) {
						User assignedUser = usersMap.get(du.getAssignedTo().getID());
						if(assignedUser == null) {
							assignedUser = new User();
							assignedUser.setId((long) du.getAssignedTo().getID());
							assignedUser.setUsername(du.getAssignedTo().getUsername());
							usersMap.put(du.getAssignedTo().getID(), assignedUser);
						}
						dum.setAssignedTo(assignedUser);
					}
					// HR stubs also carry roles. Because one cache serves user, reviewer, assignee
					// and HR, a person first cached in another role gets roles added here the
					// first time they appear as HR.
					if(du.getHr() != null) {
						User hrUser = usersMap.get(du.getHr().getID());
						if(hrUser == null){
							hrUser = new User();
							hrUser.setId((long)du.getHr().getID());
							hrUser.setUsername(du.getHr().getUsername());
							if(du.getHr().getRoles() != null && du.getHr().getRoles().length > 0){
								for(UserRoleMapping roleMapping : du.getHr().getRoles()){
									hrUser.addRole(transformUserRole(roleMapping, false));
								}
							}
							usersMap.put(du.getHr().getID(), hrUser);
						}else if((hrUser.getRoles() == null || hrUser.getRoles().size() == 0) && du.getHr().getRoles() != null && du.getHr().getRoles().length > 0){
							for(UserRoleMapping roleMapping : du.getHr().getRoles()){
								hrUser.addRole(transformUserRole(roleMapping, false));
							}
						}
						dum.setHr(hrUser);
					}
					distUsers.add(dum);
				}
			}
        return distUsers;
    }
                
	/**
	 * Returns a raw map whose "query" entry is a WHERE fragment over the dum alias and whose
	 * "params" entry lists the values in placeholder order. The distribution condition is added
	 * only for a positive ID, and each ID array becomes an IN list: users ["4","9"] adds
	 * "dum.USER_ID IN (?,?) " with 4 and 9. Any non-numeric ID throws NumberFormatException.
	 */
	private Map buildFilterWhereClause(ResponseFilter filter) {
		List params = new ArrayList();
		StringBuilder query = new StringBuilder();
		
		query.append("dum.DELETED = ?");
		params.add(false);
		
		if(filter.getDistributionId() > 0) {
			if (query.length() != 0)
				query.append(" AND ");
			query.append("dum.DISTRIBUTION_ID = ?");
			params.add(filter.getDistributionId());
		}
		
		String users[] = filter.getUsers();
		
		if(users != null && users.length > 0) {
			if (query.length() != 0)
				query.append(" AND ");
			query.append("dum.USER_ID IN (");
			for(int i = 0; i < users.length; i++) {
				query.append("?");
				params.add(Integer.valueOf(users[i]));
				if(i < users.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		String reviewers[] = filter.getReviewers();
		if(reviewers != null && reviewers.length > 0) {
			if (query.length() != 0)
				query.append(" AND ");
			query.append("dum.REVIEWER_ID IN (");
			for(int i = 0; i < reviewers.length; i++) {
				query.append("?");
				params.add(Integer.valueOf(reviewers[i]));
				if(i < reviewers.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		String assignedTo[] = filter.getAssignedTo();
		if(assignedTo != null && assignedTo.length > 0) {
			if (query.length() != 0)
				query.append(" AND ");
			query.append("dum.ASSIGNED_TO_ID IN (");
			for(int i = 0; i < assignedTo.length; i++) {
				query.append("?");
				params.add(Integer.valueOf(assignedTo[i]));
				if(i < assignedTo.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		// A "-1" anywhere in statuses turns the status filter off entirely; an empty array adds
		// nothing either.
		String statuses[] = filter.getStatuses();
		if(statuses != null) {
			boolean isAllStatuses = false;
			for(int i = 0; i < statuses.length; i++) {
				if(statuses[i].equals("-1")) {
					isAllStatuses = true;
				}
			}
			if(statuses != null && statuses.length > 0 && !isAllStatuses) {
				if (query.length() != 0)
					query.append(" AND ");
				query.append("dum.STATUS IN (");
				for(int i = 0; i < statuses.length; i++) {
					query.append("?");
					params.add(Integer.valueOf(statuses[i]));
					if(i < statuses.length - 1) {
						query.append(",");
					}
				}
				query.append(") ");
			}
		}

		Map result = new HashMap();
		result.put("query", query.toString());
		result.put("params", params);
		return result;
	}

	/**
	 * Per-wrapper variant of buildFilterWhereClause: the same conditions, except that the user
	 * filter becomes equality with the wrapper's user ID.
	 */
	private Map buildFilterWhereClause360(ResponseFilter filter, DistributionUserWrapper distributionUser) {
		List params = new ArrayList();
		StringBuilder query = new StringBuilder();
		
		query.append("dum.DELETED = ?");
		params.add(false);
                
                if(query.length() != 0) query.append(" AND ");
                
		if(filter.getDistributionId() > 0) {
			query.append("dum.DISTRIBUTION_ID = ?");
			params.add(filter.getDistributionId());
		}

                if(query.length() != 0) query.append(" AND ");
                query.append("dum.USER_ID = ?");
                params.add(distributionUser.getUser().getId());
		
		String reviewers[] = filter.getReviewers();
		if(reviewers != null && reviewers.length > 0) {
			if(query.length() != 0)
				query.append(" AND ");
			query.append("dum.REVIEWER_ID IN (");
			for(int i = 0; i < reviewers.length; i++) {
				query.append("?");
				params.add(Integer.valueOf(reviewers[i]));
				if(i < reviewers.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		String assignedTo[] = filter.getAssignedTo();
		if(assignedTo != null && assignedTo.length > 0) {
			if (query.length() != 0)
				query.append(" AND ");
			query.append("dum.ASSIGNED_TO_ID IN (");
			for(int i = 0; i < assignedTo.length; i++) {
				query.append("?");
				params.add(Integer.valueOf(assignedTo[i]));
				if(i < assignedTo.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		String statuses[] = filter.getStatuses();
		if(statuses != null) {
			boolean isAllStatuses = false;
			for(int i = 0; i < statuses.length; i++) {
				if(statuses[i].equals("-1")) {
					isAllStatuses = true;
				}
			}
			if(statuses != null && statuses.length > 0 && !isAllStatuses) {
				if (query.length() != 0)
					query.append(" AND ");
				query.append("dum.STATUS IN (");
				for(int i = 0; i < statuses.length; i++) {
					query.append("?");
					params.add(Integer.valueOf(statuses[i]));
					if(i < statuses.length - 1) {
						query.append(",");
					}
				}
				query.append(") ");
			}
		}

		Map result = new HashMap();
		result.put("query", query.toString());
		result.put("params", params);
		return result;
	}

	/**
	 * Closes every non-deleted user row, logging Closed only for rows that were open, then sets
	 * the distribution to status 5 with the given modifier and returns it with its user total. The
	 * distribution itself gets no log entry here.
	 */
	@Override
	public Distribution closeDistribution(Long distributionId, String modifiedBy) {
		DistributionMapping mapping = ao.get(DistributionMapping.class, distributionId);
		DistributionUserMapping[] users = ao.find(DistributionUserMapping.class, Query.select()
				.where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[] { mapping.getID(), false }));
		for (DistributionUserMapping distributionUserMapping : users) {
			boolean isClosed = distributionUserMapping.getIsClosed();
			distributionUserMapping.setIsClosed(true);
			distributionUserMapping.save();
			if(!isClosed) createActivityLog(distributionUserMapping, "Closed");
		}
		mapping.setStatus(Constants.DISTRIBUTION_CLOSED);
		mapping.setModifiedBy(modifiedBy);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		mapping.setModified(current);
		mapping.save();
		Distribution d = transformDistribution(mapping, null);
		
		int distCount = ao.count(DistributionUserMapping.class, Query.select().where("DISTRIBUTION_ID = ? AND DELETED = ?",
				new Object[]{d.getId(),false}));
		d.setDistributionUsersTotalCount(distCount);
		return d;
	}

	/**
	 * Reopens through updateOpenTillDate; the distribution row itself gets no Opened entry, only
	 * the user rows that were closed.
	 */
	@Override
	public Distribution openDistribution(Long distributionId, Date tillDate, String modifiedBy) {
		return updateOpenTillDate(distributionId, tillDate, modifiedBy, "Opened");
	}

	/**
	 * Extends through updateOpenTillDate, which also logs Extended on the distribution itself.
	 */
	@Override
	public Distribution extendDistribution(Long distributionId, Date tillDate, String modifiedBy) {
		return updateOpenTillDate(distributionId, tillDate, modifiedBy, "Extended");
	}

	/**
	 * Every non-deleted user row is reopened with the new end-of-day open-till, and an entry of
	 * activityType is logged only for rows that had been closed. The distribution goes back to
	 * status 1 with the same open-till. A null tillDate clears the open-till everywhere.
	 */
	private Distribution updateOpenTillDate(Long distributionId, Date tillDate, String modifiedBy, String activityType) {
		Calendar openTill = null;
		if (tillDate != null) {
			openTill = Calendar.getInstance();
			openTill.setTime(tillDate);
			openTill.set(Calendar.HOUR_OF_DAY, 23);
			openTill.set(Calendar.MINUTE, 59);
			openTill.set(Calendar.SECOND, 59);
		}
		DistributionMapping mapping = ao.get(DistributionMapping.class, distributionId);
		DistributionUserMapping[] users = ao.find(DistributionUserMapping.class, Query.select()
				.where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[]{mapping.getID(),false}));
		for(DistributionUserMapping distributionUserMapping : users) {
			boolean isClosed = distributionUserMapping.getIsClosed();
			distributionUserMapping.setIsClosed(false);
			distributionUserMapping.setFormOpenTill((openTill != null)? openTill.getTime() : null);
			distributionUserMapping.save();
			if(isClosed) createActivityLog(distributionUserMapping, activityType);
		}
		mapping.setModifiedBy(modifiedBy);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		mapping.setModified(current);
		mapping.setStatus(Constants.DISTRIBUTION_ACTIVE);
		mapping.setOpenTill((openTill != null)? openTill.getTime() : null);
		mapping.save();
		if("Extended".equals(activityType)) 
			createActivityLog(mapping, activityType, modifiedBy);
		Distribution d = transformDistribution(mapping, null);
		
		int distCount = ao.count(DistributionUserMapping.class, Query.select().where("DISTRIBUTION_ID = ? AND DELETED = ?",
				new Object[]{d.getId(),false}));
		d.setDistributionUsersTotalCount(distCount);
		
		return d;
	}
	
	/**
	 * Logs against a distribution user, credited to the logged-in user's key, or System when no
	 * one is logged in. The parent is named as form name and distribution title joined by " - ".
	 * Only the UpdatedStatus activity carries the numeric status as its message.
	 */
	public void createActivityLog(DistributionUserMapping mapping, String activity) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
		ActivityLog activityLog = new ActivityLog();
		activityLog.setCategory("Form");
		activityLog.setCreated(cal.getTime());
		if(loggedInUser != null) {
			activityLog.setCreator(loggedInUser.getKey());
		}else{
			activityLog.setCreator("System");
		}
		if(activity == "UpdatedStatus") {
			activityLog.setMessage(Integer.toString(mapping.getStatus()));
		}
		activityLog.setObjectId(Long.toString(mapping.getID()));
		activityLog.setObjectType(DistributionUserMapping.class.getName());
		activityLog.setObjectParentId(Long.toString(mapping.getDistribution().getID()));
		activityLog.setObjectParentName(mapping.getDistribution().getForm().getName() + " - " + mapping.getDistribution().getTitle());
		activityLog.setActivity(activity);
		activityLogService.createActivityLog(activityLog);
	}
	
	/**
	 * Logs against a form, with the form name as message and no parent; the caller chooses the
	 * creator.
	 */
	public void createActivityLog(FormMapping mapping, String activity, String creator) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		ActivityLog activityLog = new ActivityLog();
		activityLog.setCategory("Form");
		activityLog.setCreated(cal.getTime());
		activityLog.setCreator(creator);
		activityLog.setMessage(mapping.getName());
		activityLog.setObjectId(Long.toString(mapping.getID()));
		activityLog.setObjectType(FormMapping.class.getName());
		activityLog.setActivity(activity);
		activityLogService.createActivityLog(activityLog);
	}
	/**
	 * Logs against a distribution, with its title as message and its form as parent.
	 */
	public void createActivityLog(DistributionMapping mapping, String activity, String creator) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		ActivityLog activityLog = new ActivityLog();
		activityLog.setCategory("Form");
		activityLog.setCreated(cal.getTime());
		activityLog.setCreator(creator);
		activityLog.setMessage(mapping.getTitle());
		activityLog.setObjectId(Long.toString(mapping.getID()));
		activityLog.setObjectType(DistributionMapping.class.getName());
		activityLog.setObjectParentId(Long.toString(mapping.getForm().getID()));
		activityLog.setObjectParentName(mapping.getForm().getName());
		activityLog.setActivity(activity);
		activityLogService.createActivityLog(activityLog);
		
	}

	/**
	 * Lookup by internal name, template type and responder type comes first: an existing match
	 * (the first found) is returned and nothing is written. Otherwise a new row is created with
	 * the given creator and modifier.
	 */
	@Override
	public FormTemplate createFormTemplate(FormTemplate formTemplate) {
		FormTemplateMapping[] mappings = ao.find(FormTemplateMapping.class, 
				Query.select().where("INTERNAL_NAME = ? AND TEMPLATE_TYPE = ? AND RESPONDER_TYPE = ?", 
				new Object[]{formTemplate.getInternalName(), formTemplate.getTemplateType(), formTemplate.getResponderType()}));
		
		if(mappings != null && mappings.length > 0) {
			return transformFormTemplate(mappings[0]);
		}
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		FormTemplateMapping mapping = ao.create(FormTemplateMapping.class,
				new DBParam[] {
					new DBParam("INTERNAL_NAME", formTemplate.getInternalName()),
					new DBParam("SETTINGS", formTemplate.getSettings()),
					new DBParam("TEMPLATE_TYPE", formTemplate.getTemplateType()),
					new DBParam("RESPONDER_TYPE", formTemplate.getResponderType()),
					new DBParam("CREATED_BY", formTemplate.getCreatedBy()),
					new DBParam("CREATED", cal.getTime()),
					new DBParam("MODIFIED_BY", formTemplate.getModifiedBy()),
					new DBParam("MODIFIED", cal.getTime())
				});
		return	transformFormTemplate(mapping);		
	}

	/**
	 * Returns every template in ascending ID order, with no filter.
	 */
	@Override
	public List<FormTemplate> getAllFormTemplates() {
		FormTemplateMapping [] mappings = ao.find(FormTemplateMapping.class, Query.select().order("ID ASC"));
		return transformFormTemplateCollection(Lists.newArrayList(mappings));
	}

	@Override
	public FormTemplate findFormTemplate(Long id) {
		FormTemplateMapping mapping = ao.get(FormTemplateMapping.class, id);
		return transformFormTemplate(mapping);
	}

    /**
     * A missing ID is ignored. The modifier is stamped only when someone is logged in; otherwise
     * only the status changes.
     */
    @Override
    public void setAboutUserStatus(Long id, int status) {
        DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, id);
        if(mapping != null) { 
            mapping.setAboutUserStatus(status);
            
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Timestamp current = new Timestamp(cal.getTimeInMillis());
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
            if(loggedInUser!= null) {
                    mapping.setModified(current);
                    mapping.setModifiedBy(loggedInUser.getKey());
            }
            mapping.save();
        }
    }

    /**
     * Same pattern as setAboutUserStatus, for the reviewer status.
     */
    @Override
    public void setReviewerStatus(Long id, int status) {
        DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, id);
        if(mapping != null) { 
            mapping.setReviewerStatus(status);            
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Timestamp current = new Timestamp(cal.getTimeInMillis());
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
            if(loggedInUser!= null) {
                    mapping.setModified(current);
                    mapping.setModifiedBy(loggedInUser.getKey());
            }
            mapping.save();
        }
    }

    /**
     * Assigns the row to its own about-user; a missing row is ignored.
     */
    @Override
    public void assignToAboutUser(Long distributionUserId) {
        DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, distributionUserId);
		if(mapping != null) { 
			mapping.setAssignedTo(mapping.getUser());
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
			if(loggedInUser!= null) {
				mapping.setModified(current);
				mapping.setModifiedBy(loggedInUser.getKey());
			}
			mapping.save();
		}		
    }

    /**
     * Data migration over every row, deleted ones included. User rows get about-user and reviewer
     * statuses from their combined status: open, reopen and draft map to the draft pair, complete
     * and submit to the shared pair, and others stay untouched. Their share flag is true only when
     * about-user and reviewer are the same user. Every answer is attributed to its response's
     * reviewer. Distributions in status 4 or 0 are hard-deleted with their user rows, and status 3
     * becomes 5.
     */
    @Override
    public void reviewFormsUpgradeMigration() {                                    
        DistributionUserMapping[] distributionUserMapping = ao.find(DistributionUserMapping.class);
        if(distributionUserMapping!= null && distributionUserMapping.length > 0) {
            for(DistributionUserMapping mapping : distributionUserMapping) {
                int status = mapping.getStatus();
                if(status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus() ||
                    status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus() ||
                    status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus()) {
                        
                    mapping.setAboutUserStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus());
                    mapping.setReviewerStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus());
                    
                }
                if(status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus() || 
                    status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus()) {
                        
                    mapping.setAboutUserStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus());
                    mapping.setReviewerStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus());
                    
                }
                // getUser() must be non-null; a null reviewer simply yields false.
                if(mapping.getUser().equals(mapping.getReviewer())) {
                    mapping.setShareWithAbout(true);
                } else {
                    mapping.setShareWithAbout(false);
                }                                
                mapping.save();                
            }                      
        }
        
                                        
        ResponseAnswerMapping [] ansMapping = ao.find(ResponseAnswerMapping.class);
        if(ansMapping != null && ansMapping.length > 0) {
            for(ResponseAnswerMapping mapping : ansMapping) {
                if(mapping != null && mapping.getResponse() != null) {
                    long responseId = mapping.getResponse().getID();
                    ResponseMapping responseMapping = ao.get(ResponseMapping.class, responseId);
                    if(responseMapping != null && responseMapping.getDistributionUser() != null) {
                        mapping.setResponseBy(responseMapping.getDistributionUser().getReviewer());
                        mapping.save();
                    }
                }
            }
        }
        
        DistributionMapping[] distributionMapping = ao.find(DistributionMapping.class);
        for(DistributionMapping dm : distributionMapping) {
            if( (dm.getStatus() == 4 || 
		    dm.getStatus() == 0) ) {
                ao.deleteWithSQL(DistributionUserMapping.class, "DISTRIBUTION_ID = ? ", new Object[]{dm.getID()});
                // Child user rows are removed before the distribution row itself.
                ao.delete(new RawEntity[]{dm});
            } else if((dm.getStatus() == 3)){
                dm.setStatus(5);  
                dm.save();
            }
        }
    }
	
	/**
	 * Replaces workflow and template only when the form supplies them; neither is ever cleared.
	 */
	@Override
	public void updateTemplateAndWorkflowIds(Form form) {
		FormMapping mapping = ao.get(FormMapping.class, form.getId());
		if(mapping != null) {
			if(form.getWorkflow() != null) {
				WorkflowMapping wMapping = ao.get(WorkflowMapping.class, form.getWorkflow().getId());
				mapping.setWorkflow(wMapping);
			}
			if (form.getFormTemplate() != null) {
				FormTemplateMapping ftMapping = ao.get(FormTemplateMapping.class, form.getFormTemplate().getId());
				mapping.setFormTemplate(ftMapping);
			}
		}
		mapping.save();
	}
	
        /**
         * Sets status 0 and removes the assignee and workflow entry from every non-deleted user
         * row, without touching those rows' statuses or logging anything.
         */
        @Override
        public void resetDistributionToConfigured(Long id) {
            DistributionMapping dist = ao.get(DistributionMapping.class, id);
            dist.setStatus(Constants.DISTRIBUTION_DRAFT);
            dist.save();
            
            DistributionUserMapping[] distUsers = ao.find(DistributionUserMapping.class, 
                            Query.select()
                            .where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[]{id, false}));
            for(DistributionUserMapping distUser : distUsers) {
                distUser.setAssignedTo(null);
                distUser.setWorkflowEntry(null);
                distUser.save();
            }
            
	}

        /**
         * MODEL_VERSION from the settings decides the query, and a missing or non-numeric value
         * counts as 0. Above 84, scheduled means status 4; at or below it, it means a SCHEDULED
         * date on or after today's local midnight. Neither branch filters out deleted rows.
         */
        @Override
        public List<Distribution> findScheduledDistributions() {
            List<Distribution> list = new ArrayList<Distribution>();
            
            Integer modelVersion = NumberUtils.toInt(settingsDAO.get("MODEL_VERSION"), 0);
            
            if(modelVersion > 84) {
                DistributionMapping[] distributions = ao.find(DistributionMapping.class, Query.select().where("STATUS = ?",
				new Object[]{4}));
                list = transformDistributionCollection(Lists.newArrayList(distributions), null);
            } else {
                Calendar todayDate = Calendar.getInstance();
                todayDate.set(Calendar.HOUR_OF_DAY, 0);
                todayDate.set(Calendar.MINUTE, 0);
                todayDate.set(Calendar.SECOND, 0);
                todayDate.set(Calendar.MILLISECOND, 0);
                
                DistributionMapping[] distributions = ao.find(DistributionMapping.class, Query.select().where("SCHEDULED >= ?",
				new Object[]{todayDate.getTime()}));
                list = transformDistributionCollection(Lists.newArrayList(distributions), null);
            }
            
            return list;
        }
        
        /**
         * Same version switch: above 84 it takes statuses 4 and 1, otherwise status 1 or a
         * SCHEDULED date from today on.
         */
        @Override
        public List<Distribution> findActiveAndScheduledDistributions() {
            List<Distribution> list = new ArrayList<Distribution>();
            Integer modelVersion = NumberUtils.toInt(settingsDAO.get("MODEL_VERSION"), 0);
            if(modelVersion > 84) {
                DistributionMapping[] distributions = ao.find(DistributionMapping.class, Query.select().where("STATUS IN (?, ?)",
                                                new Object[]{Constants.DISTRIBUTION_SCHEDULED, Constants.DISTRIBUTION_ACTIVE}));
                list = transformDistributionCollection(Lists.newArrayList(distributions), null);;
            } else {
                Calendar todayDate = Calendar.getInstance();
                todayDate.set(Calendar.HOUR_OF_DAY, 0);
                todayDate.set(Calendar.MINUTE, 0);
                todayDate.set(Calendar.SECOND, 0);
                todayDate.set(Calendar.MILLISECOND, 0);
                
                DistributionMapping[] distributions = ao.find(DistributionMapping.class, Query.select().where("(STATUS = ? OR SCHEDULED >= ?)",
				new Object[]{1, todayDate.getTime()}));
                list = transformDistributionCollection(Lists.newArrayList(distributions), null);
            }
            return list;
        }
        
        /**
         * Counts every non-deleted distribution, ignoring status and permissions.
         */
        @Override
	public int dashboardDistributionCount() {
            return ao.count(DistributionMapping.class, Query.select().where("IS_DELETED = ?", new Object[]{false}));
	}

        /**
         * Pages distributions visible to the logged-in user under the distribution view
         * permissions, newest creation first, each with its non-deleted user total. With the
         * creator permission but not the any-distribution permission, only rows whose MODIFIED_BY
         * equals the filter's logged-in user remain. The distributed-by filter also matches
         * MODIFIED_BY.
         */
        @Override
	public UpraiseSearchResults<Distribution> filterDistributions(DistributionFilter filter) {
            UpraiseSearchResults<Distribution> results = null;
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
            boolean hasViewPermissionForCreator = false;
            boolean hasViewPermissionForAny = false;
            User user = userDAO.findByUsername(null, loggedInUser.getKey());
            hasViewPermissionForCreator = FormPermission.hasViewDistributionPermForCreator(user);
            hasViewPermissionForAny = FormPermission.hasViewDistributionPermForAny(user);

            if (!hasViewPermissionForCreator && !hasViewPermissionForAny) {
                results = new UpraiseSearchResults<Distribution>(0);
                return results;
            }

            int page = filter.getPage();
            int pageSize = filter.getPageSize();
            
            Query q = Query.select();
            StringBuilder query = new StringBuilder();
            List<Integer> formIds = filter.getFormIds();
            List params = new ArrayList();

            try {
                if (formIds != null && formIds.size() > 0) {
                    if (query.length() != 0) query.append(" AND ");
                    query.append("FORM_ID IN (");
                    for (int i = 0; i < formIds.size(); i++) {
                        query.append("?");
                        params.add(formIds.get(i));
                        if (i < formIds.size() - 1) {
                            query.append(",");
                        }
                    }
                    query.append(")");
                }
                
                if (query.length() != 0) query.append(" AND ");
                query.append("IS_DELETED = ?");
                params.add(false);
                
                if (!StringUtils.isBlank(filter.getDistributedBy())) {
                    if (query.length() != 0) query.append(" AND ");
                    query.append("MODIFIED_BY = ?");
                    params.add(filter.getDistributedBy());
                }
                
                if (!hasViewPermissionForAny && (hasViewPermissionForCreator)) {
                    if (query.length() != 0) query.append(" AND ");
                    query.append("MODIFIED_BY = ?");
                    params.add(filter.getLoggedInUser());
                }

                // End-date window: with both bounds it runs from hour 0 of the from day to
                // 23:59:59 of the to day. A from-only filter keeps END_DATE at or after hour 0 of
                // that day. A to-only filter keeps END_DATE before hour 0 of the next day, so the
                // whole to day is included.
                if (filter.getFromDate() != null && filter.getToDate() != null) {
                    if (query.length() != 0) query.append(" AND ");
                    DateTime frm = filter.getFromDate();
                    frm = frm.withHourOfDay(0);
                    DateTime to = filter.getToDate();
                    to = to.withHourOfDay(23);
                    to = to.withMinuteOfHour(59);
                    to = to.withSecondOfMinute(59);
                    query.append("END_DATE BETWEEN ? AND ?");
                    params.add(frm.toDate());
                    params.add(to.toDate());
                } else if (filter.getFromDate() != null) {
                    if (query.length() != 0) query.append(" AND ");
                    DateTime frm = filter.getFromDate();
                    frm = frm.withHourOfDay(0);
                    query.append("END_DATE >= ?");
                    params.add(frm.toDate());
                } else if (filter.getToDate() != null) {
                    if (query.length() != 0) query.append(" AND ");
                    DateTime to = filter.getToDate();
                    to = to.withHourOfDay(0);
                    to = to.plusDays(1);
                    query.append("END_DATE < ?");
                    params.add(to.toDate());
                }

                String statuses[] = filter.getStatuses();
                if (statuses != null) {
                    boolean isAllStatuses = false;
                    for (int i = 0; i < statuses.length; i++) {
                        if (statuses[i].equals("-1")) {
                            isAllStatuses = true;
                        }
                    }
                    if (statuses != null && statuses.length > 0 && !isAllStatuses) {
                        if (query.length() != 0) query.append(" AND ");
                        query.append("STATUS IN (");
                        for (int i = 0; i < statuses.length; i++) {
                            query.append("?");
                            params.add(Integer.valueOf(statuses[i]));
                            if (i < statuses.length - 1) {
                                query.append(",");
                            }
                        }
                        query.append(") ");
                    }
                }

                if (filter.getId() != null) {
                    if (query.length() != 0) query.append(" AND ");
                    query.append("ID = ?");
                    params.add(filter.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            q.where(query.toString(), params.toArray());
            int totalRows = ao.count(DistributionMapping.class, q);
            // The total is counted before order, offset and limit are added, and the offset
            // follows the same page and startAt rule as search.
            q.order("CREATED DESC");
            
            int startIndex = (page==1)? 0 : (page - 1) * pageSize;
            if(filter.getStartAt() > 0) startIndex = filter.getStartAt();
            q.offset(startIndex).limit(pageSize);
            
            DistributionMapping[] distributions = ao.find(DistributionMapping.class, q);
            
            // With no rows on this page the result is empty, even if totalRows is positive.
            if(distributions.length > 0) {
                List<Distribution> filteredList = transformDistributionCollection(Lists.newArrayList(distributions), null);
                results = new UpraiseSearchResults<Distribution>(filter.getPage(), filter.getPageSize(), totalRows, filteredList);
                for( Distribution d : filteredList) { 
                    int distCount = ao.count(DistributionUserMapping.class, Query.select().where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[]{d.getId(), false}));
                    d.setDistributionUsersTotalCount(distCount);
                }            
            } else {
                results = new UpraiseSearchResults<Distribution>(0);
            }
            return results;
        }

        /**
         * Returns up to pageSize non-deleted forms, excluding status 6, whose name contains
         * searchBy in any case. It applies the same template-view permissions as search with
         * defaults shown. On report pages the join to form templates keeps either only forms on
         * the 360 template or only the others, depending on is360Forms.
         */
        @Override
        public List<Form> suggestForm(FormFilter filter) {
            List<Form> list = new ArrayList<Form>();           
            boolean hasViewPermissionForCreator = false;
            boolean hasViewPermissionForDefault = false;
            boolean hasViewPermissionForAny = false;
            User user = userDAO.findByUsername(null, filter.getLoggedInUser());
            hasViewPermissionForCreator = FormPermission.hasViewTemlatePermForCreator(user);
            hasViewPermissionForDefault = FormPermission.hasViewTemlatePermForDefault(user);
            hasViewPermissionForAny = FormPermission.hasViewTemlatePermForAny(user);
            if(!hasViewPermissionForCreator && !hasViewPermissionForDefault && !hasViewPermissionForAny) {
                return list;
            }
            // The name column is quoted through DaoHelper and cast to char(255) before LOWER, and
            // the search text is wrapped in % on both sides, so "perf" becomes %perf%.
            String formNameColumn = DaoHelper.quote("NAME", ao);
            String searchQ = "%" + filter.getSearchBy() +"%";
            Query query = Query.select().alias(FormMapping.class, "fm");
            String whereClause = "fm.IS_DELETED = ? AND fm.STATUS != ?";
            List params = new ArrayList();
            params.add(false);
            params.add(Constants.FORM_ARCHIVED);            
            
            if(filter.isReportPage()) {
                if(!filter.is360Forms()) { 
                    query.join(FormTemplateMapping.class,"fm.FORM_TEMPLATE_ID = ftm.ID").alias(FormTemplateMapping.class, "ftm");
                    whereClause+=" AND ftm.INTERNAL_NAME != ?";
                    params.add("upraise_360_review");
                } else {
                    query.join(FormTemplateMapping.class,"fm.FORM_TEMPLATE_ID = ftm.ID").alias(FormTemplateMapping.class, "ftm");
                    whereClause+=" AND ftm.INTERNAL_NAME = ?";
                    params.add("upraise_360_review");
                }
            }
			
            if(StringUtils.isNotBlank(filter.getSearchBy())) {
                whereClause += " AND LOWER(CAST(fm."+formNameColumn+" AS char(255))) LIKE LOWER(?)";
				params.add(searchQ);				
            }
            
            if(!hasViewPermissionForAny ) {
                whereClause += " AND (fm.CREATED_BY = ? OR fm.CREATED_BY = ?)";
                params.add((hasViewPermissionForDefault)? "System" : "0");
                params.add((hasViewPermissionForCreator)?filter.getLoggedInUser() : "0");
            }
            
            FormMapping[] map = ao.find(FormMapping.class, query.where(whereClause, params.toArray()).limit(filter.getPageSize()));
            
            return transformFormCollection(Lists.newArrayList(map), false);
        }

        /**
         * Takes the workflow of the first distribution found for the form, deleted ones included;
         * the result stays null when the form has none.
         */
        @Override
        public Workflow findDefaultWorkflowForMigration(Long id) {
            Workflow w = null;
            DistributionMapping[] dist = ao.find(DistributionMapping.class, Query.select().where("FORM_ID = ?", new Object[]{id}));
            if(dist != null && dist.length > 0) {
                WorkflowMapping wf = dist[0].getWorkflow();
                w = transformWorkflow(wf, false);
            }
            return w;
        }

        /**
         * companyId is not used; any non-deleted form counts.
         */
        @Override
        public boolean hasForms(Long companyId) {
            int cnt = ao.count(FormMapping.class, Query.select().where("IS_DELETED = ? ", new Object[]{false}));
            return (cnt > 0);
        }

	/**
	 * Loads a field and its form and attaches completed answers for reporting. parametersMap must
	 * hold fieldId and formId as Long and filterBy as a String, plus the optional distIds
	 * (String[]) and userIds (long[]) read by getFilteredResponseAnswers. Fields in the
	 * about-and-manager section, and every field of a form on the 360 template, get answers split
	 * by who answered; other fields get one undivided list.
	 */
	@Override
	public Field generateFieldReportsData(Map<String, Object> parametersMap) {
		
               Long fieldId = (Long)parametersMap.get("fieldId");
		Field field = transformField(ao.get(FieldMapping.class, fieldId));
                Form form = transformForm(ao.get(FormMapping.class, (Long)parametersMap.get("formId")), false);
                        
                if(field.getSection().equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()) || form.getFormTemplate().getInternalName().equals("upraise_360_review")) {
                    
                    ResponseAnswerMapping[] answerMappings_teamMember = getFilteredResponseAnswers(parametersMap, "teamMember", null);
                    field.setReportAnswersForTeamMember(transformResponseAnswerCollectionForReport(Lists.newArrayList(answerMappings_teamMember)));
                    
                    // For filterBy group the reviewer answers are fetched separately for responder
                    // types 1, 2 and 3 instead of in one list.
                    if(!parametersMap.get("filterBy").equals("group")) {
                        ResponseAnswerMapping[] answerMappings_reviewer = getFilteredResponseAnswers(parametersMap, "reviewer", null);
			field.setReportAnswersForReviewer(transformResponseAnswerCollectionForReport(Lists.newArrayList(answerMappings_reviewer)));
                    }
                    
                    if(parametersMap.get("filterBy").equals("group")) {
                         //manager
                        ResponseAnswerMapping[] answerMappings_reviewer = getFilteredResponseAnswers(parametersMap, "reviewer", 
                                                                                                     1);
                        field.setReportAnswersForReviewer(transformResponseAnswerCollectionForReport(Lists.newArrayList(answerMappings_reviewer)));
                        //peer
                        ResponseAnswerMapping[] answerMappings_peerReview = getFilteredResponseAnswers(parametersMap, "reviewer", 
                                                                                                       2);
                        field.setReportAnswersForPeer(transformResponseAnswerCollectionForReport(Lists.newArrayList(answerMappings_peerReview)));
                        //directreport
                        ResponseAnswerMapping[] answerMappings_directReport = getFilteredResponseAnswers(parametersMap, "reviewer", 
                                                                                                         3);
                        field.setReportAnswersForDirectReport(transformResponseAnswerCollectionForReport(Lists.newArrayList(answerMappings_directReport)));
                    }
                    
                } else {
                    ResponseAnswerMapping[] answerMappings = getFilteredResponseAnswers(parametersMap, null, null);
                    field.setReportAnswers(transformResponseAnswerCollectionForReport(Lists.newArrayList(answerMappings)));
                }
		return field;
	}
	
	/**
	 * Fetches answers joined through their response to the distribution user row, limited to
	 * completed, non-deleted rows and to the optional field, distribution and user ID filters.
	 * filterBy chooses the column that userIds match: USER_ID for team-member, self, group and
	 * anything unrecognised, REVIEWER_ID for reviewer, and HR_ID for admin. Only the answer ID and
	 * value are selected.
	 */
	ResponseAnswerMapping[] getFilteredResponseAnswers(Map<String, Object> parametersMap, String reportsFor, Integer responderType) {
		List params = new ArrayList();
		StringBuilder query = new StringBuilder();
                Long fieldId = (Long)parametersMap.get("fieldId");
                String filterBy = (String)parametersMap.get("filterBy");
                
		if(fieldId != null) {
			query.append("ram.FIELD_ID = ?");
			params.add(fieldId);
		}
                String[] distIds = (String[])parametersMap.get("distIds");
		if(distIds != null && distIds.length > 0) {
			if(query.length() != 0) query.append(" AND ");
			query.append("dum.DISTRIBUTION_ID IN (");
			for(int i = 0; i < distIds.length; i++) {
				query.append("?");
				params.add(Integer.valueOf(distIds[i]));
				if(i < distIds.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		long[] userIds = (long[])parametersMap.get("userIds");
		if(userIds != null && userIds.length > 0) {
			if(query.length() != 0) query.append(" AND ");
			if("team-member".equals(filterBy) || "self".equals(filterBy) || "group".equals(filterBy)) {
				query.append("dum.USER_ID IN (");
			} else if("reviewer".equals(filterBy)) {
				query.append("dum.REVIEWER_ID IN (");
			} else if("admin".equals(filterBy)) {
                                query.append("dum.HR_ID IN (");
                        } else {
				query.append("dum.USER_ID IN (");
			}
			for(int i = 0; i < userIds.length; i++) {
				query.append("?");
				params.add(Long.valueOf(userIds[i]));
				if(i < userIds.length - 1) {
					query.append(",");
				}
			}
			query.append(") ");
		}
		
		if(query.length() != 0) query.append(" AND ");
		query.append("dum.STATUS IN (?) AND dum.DELETED = ?");
		params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());
		params.add(false);
		
		String responseByColumn = DaoHelper.quote("RESPONSE_BY_ID", ao);
		String userColumn = DaoHelper.quote("USER_ID", ao);
		String reviewerColumn = DaoHelper.quote("REVIEWER_ID", ao);
                // reportsFor teamMember keeps answers written by the about-user, and reviewer
                // keeps those written by the reviewer; with filterBy group or self, responder type
                // 0 is excluded as well. A null reportsFor keeps answers from anyone.
                if("teamMember".equals(reportsFor)) {
                    query.append(" AND ("+ responseByColumn + " = " + userColumn +")");
                } else if("reviewer".equals(reportsFor)){
                    query.append(" AND ("+ responseByColumn + " = " + reviewerColumn + ")");

                    if(parametersMap.get("filterBy").equals("group") || parametersMap.get("filterBy").equals("self")) {
                        query.append(" AND dum.RESPONDER_TYPE != ?");
                        params.add(0);
                    }
                }
                
                if(responderType != null) {
                    if(query.length() != 0) query.append(" AND ");
                    query.append("dum.RESPONDER_TYPE = ? ");
                    params.add(responderType);
                }
		
		// Answers are joined to responses as rm and to distribution user rows as dum, which is why
		// the conditions above use the ram and dum aliases.
		Query getAnswersQuery = Query.select("ram.ID,ram.VALUE").alias(ResponseAnswerMapping.class, "ram").alias(ResponseMapping.class, "rm")
                        .join(ResponseMapping.class, "ram.RESPONSE_ID=rm.ID")
			.alias(DistributionUserMapping.class, "dum")
			.join(DistributionUserMapping.class, "rm.DISTRIBUTION_USER_ID=dum.ID").where(query.toString(), params.toArray());
		return ao.find(ResponseAnswerMapping.class, getAnswersQuery);
		
	}
	
	/**
	 * Finds distributions whose title contains searchStr in any case and returns only ID, title
	 * and anonymity. Users who are not super admins see only rows they last modified, the form
	 * must be non-deleted, and the template join keeps either only 360 distributions or only the
	 * rest. formId is always bound as a parameter, even when null.
	 */
	@Override
	public List<Distribution> findDistributions(String searchStr, Long formId, int maxResults, User loggedIn, boolean is360Report) {
		String col = DaoHelper.quote("TITLE", ao);
		String q = "";
		List params = new ArrayList();
		
		// With a positive formId the form must match. Otherwise the form condition is ORed with
		// the deleted-and-title conditions.
		if(formId != null && formId > 0){
			q = "dm.FORM_ID = ? AND dm.IS_DELETED = ? AND LOWER(dm." + col +  ") LIKE LOWER(?)";
		}else{
			q = "dm.FORM_ID = ? OR (dm.IS_DELETED = ? AND LOWER(dm." + col + ") LIKE LOWER(?))";
		}
		params.add(formId);
		params.add(false);
		params.add("%"+searchStr+"%");
		if(!loggedIn.isSuperAdmin()) {
			q+= " AND dm.MODIFIED_BY = ?";
			params.add(loggedIn.getUsername());
		}
		Query query = Query.select().alias(DistributionMapping.class, "dm");
		query.alias(FormMapping.class, "fm").join(FormMapping.class, "dm.FORM_ID = fm.ID");
		query.alias(FormTemplateMapping.class, "ftm").join(FormTemplateMapping.class, "fm.FORM_TEMPLATE_ID = ftm.ID");
		q +=" AND fm.IS_DELETED = ?";
		params.add(false);
		if(is360Report){
			q+=" AND ftm.INTERNAL_NAME = ?";
		}else{
			q+=" AND ftm.INTERNAL_NAME != ?";
		}
		params.add("upraise_360_review");
		DistributionMapping[] mappings = ao.find(DistributionMapping.class, query.where(q, params.toArray()).limit(maxResults));
		List<Distribution> list = new ArrayList<Distribution>();
		if(mappings != null){
			for(DistributionMapping mapping : mappings){
				Distribution d = new Distribution();
				d.setId(mapping.getID());
				d.setTitle(mapping.getTitle());
				d.setAnonymity(Distribution.getAnonymityValue(mapping.getAnonymitySetting()));
				list.add(d);
			}
		}
		return list;		
	}

	/**
	 * Looks up the stored HR user again by username and assigns the row to them. With no HR user,
	 * or no match, nothing changes, but the row is still returned transformed.
	 */
	@Override
	public DistributionUser assignToHr(Long distUserId) {
		DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, distUserId);
		if(mapping.getHr() != null) { 
			User u = userDAO.findByUsername(null, mapping.getHr().getUsername());
			if(u != null) {
				UserMapping hr = ao.get(UserMapping.class, u.getId().intValue());
				mapping.setAssignedTo(hr);
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Timestamp current = new Timestamp(cal.getTimeInMillis());
				ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
				if(loggedInUser!= null) {
					mapping.setModified(current);
					mapping.setModifiedBy(loggedInUser.getKey());
				}
				mapping.save();
			}
		}
		return transformDistributionUser(mapping, null, false);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void createReportTestData(Long formId, Long distId) {
	}
	
	/**
	 * Inserts one answer row for the given response and field, with the value, comment and
	 * answering user as passed.
	 */
	public void createDummyAnswer(long responsId, Integer fieldId, String value, String comment, Integer responseById) {
		ResponseAnswerMapping ansMapping = ao.create(ResponseAnswerMapping.class,
				new DBParam[] {
					new DBParam("RESPONSE_ID", responsId),
					new DBParam("FIELD_ID", fieldId),
					new DBParam("VALUE", value),
					new DBParam("COMMENT", comment),
					new DBParam("RESPONSE_BY_ID", responseById)
				});
		ansMapping.save();
	}

	/**
	 * Returns every non-deleted user row of a distribution through transformDistributionUserList,
	 * without paging.
	 */
	@Override
	public List<DistributionUser> findAllDistributionUsers(Long distributionId) {
		DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class,
				Query.select().where("DISTRIBUTION_ID = ? AND DELETED = ?", new Object[] {distributionId, false}));
		return transformDistributionUserList(Lists.newArrayList(allList));
	}
        
        /**
         * True when the user is reviewer on at least one non-deleted row of the distribution with
         * responder type 1.
         */
        @Override
        public boolean isUserManagerInDistribution(Long distributionId, Long userId) {
            int count = 0; 
            Query query = Query.select().where("DISTRIBUTION_ID = ? AND RESPONDER_TYPE = ? AND REVIEWER_ID = ? AND DELETED = ?", new Object[]{ distributionId, Constants.DISTRI_USER_360_RESPONDER_MANAGER, userId, false });
            count = ao.count(DistributionUserMapping.class, query);
            if(count > 0) return true;
            
            return false;
        }
        
        /**
         * Reruns the per-section totals of updateResponseScore over every non-deleted form,
         * loading the fields of each.
         */
        @Override
	public void updateResponseScoreMigration() {
		FormMapping[] forms = ao.find(FormMapping.class, Query.select().where("IS_DELETED = ? ",
				new Object[]{false}));
		for(FormMapping mapping: forms) {
			Form form = transformForm(mapping, true);
			updateResponseScore(mapping, form);
		}
	}
	/**
	 * Reruns the grouped totals of updateSectionAndGroupScore over every non-deleted form. A form
	 * whose settings fail to parse is skipped with a printed stack trace, and the loop continues.
	 */
	@Override
	public void sectionAndResponseScoreMigration(){
		FormMapping[] forms = ao.find(FormMapping.class, Query.select().where("IS_DELETED = ? ",
				new Object[]{false}));
		for(FormMapping mapping: forms) {
			Form form = transformForm(mapping, true);
			updateSectionAndGroupScore(mapping, form);
		}
	}

    /**
     * Returns distribution user IDs, as strings, in navigation order for one page of the filter.
     * For 360 forms it reads rows over a read-only JDBC connection, groups them by about-user,
     * fills in all rows of the first and last user on the page, and lists each user's visible rows
     * before the anonymous ones. Otherwise it runs the standard filter and returns the IDs in
     * sorted order.
     */
    @Override
    public List<String> getNavigationUsers(final ResponseFilter filter, Boolean is360Review,boolean userManager, Distribution distribution, User loggedIn) {

		List<String>  users ;
		if(is360Review){
			TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
			users = executor.execute(new ConnectionCallback<List<String>>() {
				@Override
				public List<String> execute(Connection connection) {
					List<String> users = new ArrayList<>();
					try {
						// Only ID, USER_ID and REVIEWER_ID are read, starting at filter.getFrom()
						// for pageSize rows, with the caller's sort validated by orderBy.
						JdbcQuery query = new JdbcQuery(connection, ao, "ID,USER_ID,REVIEWER_ID", false);
						query.from(DistributionUserMapping.class);
						query.where("DISTRIBUTION_ID = ? AND DELETED = ?",
								new Object[]{filter.getDistributionId(), false});
						query.order(orderBy(filter.getSortBy(), filter.getSortOrder())+", RESPONDER_TYPE ASC, ID ASC");
						query.offset(filter.getFrom()).limit(filter.getPageSize());

						String sql = query.getSql(DistributionUserMapping.class);
						int lastUserId = 0;

						List<DistributionUserWrapper> wrappers = new ArrayList<DistributionUserWrapper>();
						DistributionUserWrapper wrapper = null;

						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);) {
							query.setParameters(stmt);
							query.setQueryStatementProperties(stmt);							
							ResultSet rs = stmt.executeQuery();
							try {
								query.setQueryResultSetProperties(rs);
								while (rs.next()) {
									int index = 1;
									long id = rs.getLong(index++);
									// A NULL USER_ID or REVIEWER_ID is read as 0 by getInt.
									int userId = rs.getInt(index++);
									int reviewerId = rs.getInt(index++);
									
									DistributionUser user = new DistributionUser();

									user.setDistribution(distribution);
									
									User u = new User();
									u.setId((long) userId);
									user.setUser(u);
									
									User r = new User();
									r.setId((long) reviewerId);
									user.setReviewer(r);
									
									user.setId(id);
									
									// Rows are grouped by comparing each about-user with the
									// previous row's, so consecutive rows of one user share a
									// wrapper, and a user whose rows are not adjacent gets more
									// than one wrapper.
									if (userId != lastUserId) {
										wrapper = new DistributionUserWrapper();
										wrapper.setUserId(userId);

										List list = new ArrayList<DistributionUser>();
										list.add(user);
										wrapper.setDistributionUsers(list);
										wrappers.add(wrapper);
										
									} else {
										wrapper.getDistributionUsers().add(user);
									}

									lastUserId = userId;

								}

							} finally {
								if(rs != null) {
									rs.close();
								}
							}
						} catch (Exception e) {
							// A query failure is logged, and the method continues with whatever
							// wrappers were built.
							log.error("Error in getNavigationUsers 360 query ", e);
						}

						// The page window can cut off rows of the first and last user, so both
						// wrappers are emptied and refilled with all their rows, ordered by
						// responder type. lastUserId > 0 skips this when the last row had no
						// about-user. When the page holds one user, first and last are the same
						// wrapper, and each row is added once, through the first branch.
						if (wrappers.size() > 0 && lastUserId > 0) {
							DistributionUserWrapper wrapperF = wrappers.get(0);
							wrapperF.setDistributionUsers(new ArrayList<DistributionUser>());
							
							DistributionUserWrapper wrapperL = wrappers.get(wrappers.size()-1);
							wrapperL.setDistributionUsers(new ArrayList<DistributionUser>());
							
							JdbcQuery query1 = new JdbcQuery(connection, ao, "ID,USER_ID,REVIEWER_ID", false);
							query1.from(DistributionUserMapping.class);
							query1.where("DISTRIBUTION_ID = ? AND USER_ID IN (?, ?) AND DELETED = ?",
									new Object[]{filter.getDistributionId(), wrapperF.getUserId(), wrapperL.getUserId(), false});
							query1.order("USER_ID ASC, RESPONDER_TYPE ASC");		

							String sql1 = query1.getSql(DistributionUserMapping.class);

							try (PreparedStatement stmt = connection.prepareStatement(sql1, ResultSet.TYPE_SCROLL_INSENSITIVE,
									ResultSet.CONCUR_READ_ONLY);) {
								query1.setParameters(stmt);
								query1.setQueryStatementProperties(stmt);			

								ResultSet rs = stmt.executeQuery();
								try {
									query1.setQueryResultSetProperties(rs);
									while (rs.next()) {
										int index = 1;
										long id = rs.getLong(index++);
										int userId = rs.getInt(index++);
										int reviewerId = rs.getInt(index++);
										
										DistributionUser user = new DistributionUser();

										user.setDistribution(distribution);
										
										User u = new User();
										u.setId((long) userId);
										user.setUser(u);
										
										User r = new User();
										r.setId((long) reviewerId);
										user.setReviewer(r);
										
										user.setId(id);
										
										if(userId == wrapperF.getUserId()) {
											wrapperF.getDistributionUsers().add(user);
										} else if(userId == wrapperL.getUserId()) {
											wrapperL.getDistributionUsers().add(user);
										}
									}
		
								} finally {
									if(rs != null) {
										rs.close();
									}
								}
							} catch (Exception e) {
								log.error("Error in getNavigationUsers 360 query ", e);
							}
						}

						// Visible rows come before the rows that isReviewerTypeAnonymous flags for
						// this viewer, so anonymous reviewers end up last in each user's part of
						// the list.
						for (DistributionUserWrapper dWrapper : wrappers) {

							List<DistributionUser> anonymousUsers = new ArrayList<DistributionUser>();
							for (DistributionUser user : dWrapper.getDistributionUsers()) {

								if (user.isReviewerTypeAnonymous(userManager, loggedIn, distribution, true)) {
									anonymousUsers.add(user);
								}
							}

							dWrapper.getDistributionUsers().removeAll(anonymousUsers);

							for (DistributionUser du : dWrapper.getDistributionUsers()) {
								users.add(String.valueOf(du.getId()));
							}
							for (DistributionUser du : anonymousUsers) {
								users.add(String.valueOf(du.getId()));
							}
						}
					} catch (SQLException e) {
						log.error("SQLException in getNavigationUsers 360 type ",e);
					}
					return users;
				}
			});
		} else{
			// Non-360 navigation reuses buildFilterWhereClause with the um join, so the same sort
			// columns apply, and reads from filter.getFrom() rather than from a page number.
			users = new ArrayList<>();
			Map whereClauseDirectQuery = buildFilterWhereClause(filter);
			String q = (String) whereClauseDirectQuery.get("query");
			List params = (List) whereClauseDirectQuery.get("params");
			Query allDistributionUsers = Query.select().alias(DistributionUserMapping.class, "dum").alias(UserMapping.class, "um")
					.join(UserMapping.class, "um.ID=dum.USER_ID").where(q, params.toArray());

			allDistributionUsers.setOffset(filter.getFrom());
			allDistributionUsers.setLimit(filter.getPageSize());
			allDistributionUsers.order(orderBy(filter.getSortBy(), filter.getSortOrder()));

			DistributionUserMapping[] allList = ao.find(DistributionUserMapping.class,
					allDistributionUsers);
			for(DistributionUserMapping mapping : allList){
				users.add(String.valueOf(mapping.getID()));
			}
		}
		

		return users;
    }
    
    /**
     * When several templates share the internal name, the last one returned wins; the result is
     * null when none match.
     */
    @Override
    public FormTemplate findFormTemplateByName(String name) {
		FormTemplateMapping ftms[] = ao.find(FormTemplateMapping.class, Query.select().where("INTERNAL_NAME = ?", new Object[] {name}));
		FormTemplate template = null;
		for(FormTemplateMapping ftm : ftms) {
			template = transformFormTemplate(ftm);
		}
		return template;
	}
	
	/**
	 * Marks as sent every reminder of the distribution that falls on the same dd/MMM/yyyy day as
	 * date, whatever its time of day.
	 */
	@Override
	public void updateDistributionReminderSend(Long distributionId, Date date) {
		DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
		DistributionReminderMapping[] reminders = ao.find(DistributionReminderMapping.class,
				Query.select().where("DISTRIBUTION_ID = ?", new Object[]{distributionId}));
		if(reminders != null && reminders.length > 0) {
			for(DistributionReminderMapping r : reminders) {
				if(formatter.format(r.getReminderDate()).equals(formatter.format(date))) {
					r.setReminderSent(true);
					r.save();
				}
			}
		}
    }
}
