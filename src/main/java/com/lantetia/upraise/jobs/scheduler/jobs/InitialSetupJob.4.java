package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.email.MailSender;
import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormSettingsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.FormTemplateResponderTypeEnum;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionReminderMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveGradeMapping;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.lantetia.upraise.utils.DateFormatter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class InitialSetupJob extends UpraiseBaseJobRunner {

	private final I18nResolver i18n;
	
	private final WorkflowService workflowService;

    private final FormService formService;

	private final ActiveObjects ao;
	
	private final SettingsService settingsService;

	private final ObjectiveCycleService objectiveCycleService;
	
	private final TemplateRenderer templateRenderer;
	
	private void upgradeDistributionReminder() {
		Date today = new Date();
		int total = ao.count(DistributionMapping.class, Query.select().where("REMINDERS IS NOT NULL"));
	    int startAt = 0;
	    int pageSize = 100;
	    if(total > 0) {
		    int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
		    for(int i = 0; i < pages; i++) {
		    	DistributionMapping[] mappings = ao.find(DistributionMapping.class, Query.select().where("REMINDERS IS NOT NULL").order("ID DESC").offset(startAt).limit(pageSize));
		        startAt += mappings.length;
		        for(DistributionMapping mapping: mappings) {
		        	List<Date> reminders = new ArrayList<Date>();
		        	if(StringUtils.isNotBlank(mapping.getReminders())) {
		        		String[] arr = mapping.getReminders().split(",");
		        		for(String str: arr) {
		        			try {
		        				Date date = DateFormatter.parse(str, "dd/MMM/yyyy");
		        				reminders.add(date);
		        			}
		        			catch(Exception e) {
		        				// entries that cannot be parsed are skipped
		        			}
		        		}
		        	}
		        	
		        	for(Date date : reminders) {
		        		ao.create(DistributionReminderMapping.class, new DBParam("DISTRIBUTION_ID", mapping.getID()), new DBParam("REMINDER_DATE", date), new DBParam("REMINDER_SENT", !date.after(today)));
		        	}
		        }
		    }
	    }
	}
	
	private void upgradeDistributionUser() {

		int total = ao.count(DistributionUserMapping.class, Query.select());
	    int startAt = 0;
	    int pageSize = 100;
	    if(total > 0) {
		    int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
		    for(int i = 0; i < pages; i++) {
		        DistributionUserMapping[] mappings = ao.find(DistributionUserMapping.class, Query.select().order("ID DESC").offset(startAt).limit(pageSize));
		        startAt += mappings.length;
		        for(DistributionUserMapping mapping: mappings) {
		        	mapping.setOldAboutUserStatus(mapping.getAboutUserStatus()); 
		        	mapping.setOldResponderType(mapping.getResponderType()); 
		        	mapping.setOldReviewerStatus(mapping.getReviewerStatus()); 
		        	mapping.setOldStatus(mapping.getStatus()); 
		        	
		        	mapping.setCreated(mapping.getDistribution().getCreated()); 
		        	mapping.setCreatedBy(mapping.getDistribution().getCreatedBy()); 
		        	mapping.setModified(mapping.getDistribution().getModified()); 
		        	mapping.setModifiedBy(mapping.getDistribution().getModifiedBy()); 
		        	mapping.setForm(mapping.getDistribution().getForm()); 
		        	mapping.setDeleted(false); 
		        	
		        	mapping.save();
		        }
		    }
	    }
	}
	private void upgradeWorkflows() {
		String nameColumn = DaoHelper.quote("NAME", ao);
		WorkflowMapping[] workflowMapping1 = ao.find(WorkflowMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") = LOWER(?)", "assign_to_upraise_admin"));
        if (workflowMapping1.length > 0) {
        	WorkflowMapping w1 = workflowMapping1[0];
        	String assignToAdminDescriptor = null;
        	try {
				assignToAdminDescriptor = getXmlFileContent("/workflow/assign_to_upraise_admin.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	w1.setDescriptor(assignToAdminDescriptor);
        	w1.save();
        }
        WorkflowMapping[] workflowMapping2 = ao.find(WorkflowMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") = LOWER(?)", "assign_to_reviewer_manager"));
        if (workflowMapping2.length > 0) {
        	WorkflowMapping w2 = workflowMapping2[0];
        	String assignToReviewerDescriptor = null;
        	try {
				assignToReviewerDescriptor = getXmlFileContent("/workflow/assign_to_reviewer.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	w2.setDescriptor(assignToReviewerDescriptor);
        	w2.save();
        }
        WorkflowMapping[] workflowMapping6 = ao.find(WorkflowMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") = LOWER(?)", "assign_to_upraise_admin_360_review"));
        if (workflowMapping6.length > 0) {
        	WorkflowMapping w6 = workflowMapping6[0];
        	String threeSixtyDescriptor = null;
        	try {
				threeSixtyDescriptor = getXmlFileContent("/workflow/assign_to_admin_three_sixty.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	w6.setDescriptor(threeSixtyDescriptor);
        	w6.save();
        }
}
	private void upgradeDistributionUserStatus(int oldStatus, int newStatus) {
		DistributionUserMapping[] maps = ao.find(DistributionUserMapping.class, Query.select().where("ABOUT_USER_STATUS = ? OR STATUS = ? OR REVIEWER_STATUS = ?", oldStatus, oldStatus, oldStatus));
		if(maps != null && maps.length > 0) {
			for(DistributionUserMapping distributionUserMapping: maps) {
				if(distributionUserMapping.getAboutUserStatus() == oldStatus) {
					distributionUserMapping.setAboutUserStatus(newStatus);
				}
				if(distributionUserMapping.getStatus() == oldStatus) {
					distributionUserMapping.setStatus(newStatus);
				}
				if(distributionUserMapping.getReviewerStatus() == oldStatus) {
					distributionUserMapping.setReviewerStatus(newStatus);
				}
				distributionUserMapping.save();
			}
		}
	}
	
	private void upgradeDistributionUserResponderType(int oldType, int newType) {
		DistributionUserMapping[] maps = ao.find(DistributionUserMapping.class, Query.select().where("RESPONDER_TYPE = ?", oldType));
		if(maps != null && maps.length > 0) {
			for(DistributionUserMapping distributionUserMapping: maps) {
				distributionUserMapping.setResponderType(newType);
				distributionUserMapping.save();
			}
		}
	}
	
	private void sendWelcomeMail() throws RenderingException, IOException {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		if(user != null) {
			String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
			
			StringWriter subWriter = new StringWriter();
			Map<String, Object> subContext = new HashMap<String, Object>();
			this.templateRenderer.render("/templates/upraise/mail/first_installation_welcome_mail_subject.vm", subContext, subWriter);
			
			StringWriter bodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			bodyContext.put("userName", user.getDisplayName());
			bodyContext.put("baseUrl", baseUrl);
			this.templateRenderer.render("/templates/upraise/mail/first_installation_welcome_mail_body.vm", bodyContext, bodyWriter);
			
			MailSender.sendEmail(user.getEmailAddress(), subWriter.toString(), bodyWriter.toString());
		}
	}
	
	private String getXmlFileContent(String path) throws IOException {
		InputStream is = null;
		try {
			is = ClassLoaderUtils.getResourceAsStream(path, this.getClass());
		}
		catch(Exception e) {
			// a resource that cannot be loaded yields no content
		}
		String content = null;
        if (is != null) {
            content = IOUtils.toString(is, StandardCharsets.UTF_8.name());
        }
        return content;
	}
	
	private void generateDefaultCycle(Calendar cal, String loggedInUser) {
		Date current = cal.getTime();
		String title = (new SimpleDateFormat("MMMM").format(getFirstDayOfQuarter(current)) + " to " + new SimpleDateFormat("MMMM").format(getLastDayOfQuarter(current)) + " " + cal.get(Calendar.YEAR));
		String message = this.i18n.getText("upraise.default.objective.cycle.description");
		Date startDate = getFirstDayOfQuarter(current);
		Date endDate = getLastDayOfQuarter(current);
		this.settingsService.put("MODEL_VERSION", "3");
		ObjectiveCycle objectiveCycle = new ObjectiveCycle(title, message, startDate, endDate, loggedInUser, null, loggedInUser, null, 2, "quarter", null, 2, "{\"start\":\"" + this.i18n.getText("upraise.not.achieved.text") + "\",\"end\":\"" + this.i18n.getText("upraise.achieved.text") + "\",\"size\":10}");
		//do not log in history in ObjectiveCycle
		this.objectiveCycleService.createObjectiveCycleWithoutLog(objectiveCycle);
	}

	private Date getFirstDayOfQuarter(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int quarter = (int) Math.floor(cal.get(Calendar.MONTH)/3);
        cal.set(Calendar.MONTH, quarter*3);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String str = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
        Date dt = DateFormatter.parse(str, "dd/MMM/yyyy");
        return dt;
    }

    private Date getLastDayOfQuarter(Date date){
        date = getFirstDayOfQuarter(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
        cal.set(Calendar.DAY_OF_MONTH , cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String str = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
        Date dt = DateFormatter.parse(str, "dd/MMM/yyyy");
        return dt;
    }
    
    private void createFormTemplatesAndUpdateExistingForm(String loggedInUser) {
    	Workflow workflow1 = this.workflowService.findByName(null, "assign_to_upraise_admin");
    	Workflow workflow2 = this.workflowService.findByName(null, "assign_to_reviewer_manager");
    	Workflow workflow3 = this.workflowService.findByName(null, "performance_review_self_first");
    	Workflow workflow4 = this.workflowService.findByName(null, "performance_review_self_manager_parallel");
    	
    	FormTemplate t3 = new FormTemplate(null, "raw_appraisal_template", null, "raw", FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
    	String workflowIds3 = "";
    	if(workflow3 != null) {
    		workflowIds3 = workflow3.getId().toString();
    	}
    	if(workflow4 != null) {
			workflowIds3 += "," + workflow4.getId().toString();
		}
    	t3.setSettings("{\"nameKey\":\"upraise.form.template.raw.appraisal.name\",\"shortDescKey\":\"upraise.form.template.raw.appraisal.short.desc\",\"longDescKey\":\"upraise.form.template.raw.appraisal.long.desc\",\"workflowIds\": [" + workflowIds3 + "], \"sections\":[" + FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId() + "," + FormQuestionSectionsEnum.ABOUT_ONLY.getId() + "," + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "," + FormQuestionSectionsEnum.HR_AND_MANAGER.getId() + "," + FormQuestionSectionsEnum.HR_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
    	formService.createFormTemplate(t3);
    	
    	FormTemplate t8 = new FormTemplate(null, "raw_single_other_reviewer", null, "raw", FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
    	String workflowIds8 = "";
    	if(workflow1 != null && workflow2 != null) {
			workflowIds8 = workflow1.getId().toString() + "," + workflow2.getId().toString();
    	}
    	t8.setSettings("{\"nameKey\":\"upraise.form.template.raw.single.other.reviewer.name\",\"shortDescKey\":\"upraise.form.template.raw.single.other.reviewer.short.desc\",\"longDescKey\":\"upraise.form.template.raw.single.other.reviewer.long.desc\",\"workflowIds\": [" + workflowIds8 + "], \"sections\":[" + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
    	formService.createFormTemplate(t8);
    	
    	FormTemplate t7 = new FormTemplate(null, "raw_single_self_reviewer", null, "raw", FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey(), loggedInUser, null, loggedInUser, null);
    	String workflowIds7 = "";
    	if(workflow1 != null && workflow2 != null) {
			workflowIds7 = workflow1.getId().toString() + "," + workflow2.getId().toString();
    	}
    	t7.setSettings("{\"nameKey\":\"upraise.form.template.raw.single.self.reviewer.name\",\"shortDescKey\":\"upraise.form.template.raw.single.self.reviewer.short.desc\",\"longDescKey\":\"upraise.form.template.raw.single.self.reviewer.long.desc\",\"workflowIds\": [" + workflowIds7 + "], \"sections\":[" + FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "], \"showSettings\":[\"" + FormSettingsEnum.INCLUDE_OBJECTIVES.getKey() + "\",\"" + FormSettingsEnum.SHOW_FEEDBACK_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_ISSUES_TAB.getKey() + "\",\"" + FormSettingsEnum.SHOW_NOTES_TAB.getKey() + "\"]}");
    	FormTemplate t7Created = formService.createFormTemplate(t7);
    	if(t7Created != null) {
    		List<Form> allForms = formService.findAll(null, true);
    		if(allForms != null) {
    			for(Form form: allForms) {
    				form.setFormTemplate(t7Created);
    				Workflow dw = formService.findDefaultWorkflowForMigration(form.getId());
    				if(dw != null) {
    					form.setWorkflow(dw);
    				}
    				else {
    					form.setWorkflow(workflow1);
    				}
        			formService.updateTemplateAndWorkflowIds(form);
    			}
    		}
    	}
    	
    }
    
    private void setAverageObjectiveGrade(){
        int objTotal = ao.count(ObjectiveGradeMapping.class);
        int objStartAt = 0;
        int objPageSize = 100;
        if(objTotal > 0) {
        	ObjectiveGradeMapping objectiveGrade = null;
        	long objId = 0;
        	String creator = null;
    		double grade = 0;
    		int count = 0;
            int pages = Double.valueOf(Math.ceil(Double.valueOf(objTotal) / Double.valueOf(objPageSize))).intValue();
            for(int i = 0; i < pages; i++) {
                ObjectiveGradeMapping[] mappings = ao.find(ObjectiveGradeMapping.class, Query.select().offset(objStartAt).limit(objPageSize).order("OBJECTIVE_ID ASC, CREATOR ASC"));
                objStartAt += mappings.length;
                for(ObjectiveGradeMapping mapping: mappings) {
                	long objectiveId = mapping.getObjective().getID();
                	if(objId > 0 && StringUtils.isNotBlank(creator)) {
                		if(objId != objectiveId || !creator.equals(mapping.getCreator())) {
                			this.updateObjectiveGrade(objectiveGrade, objId, creator, grade, count);
                			objectiveGrade = null;
                			objId = 0;
                			creator = null;
                			grade = 0;
                			count = 0;
                		}
                	}
                	
                	if(mapping.getOkrId() != null || objectiveGrade != null) {
					   grade += mapping.getGrade();
					   count++;
	               }
	               else {
	            	   objectiveGrade = mapping;
	               }
                	
                	if(objId == 0) {
	               	   objId = objectiveId;
                	}
                	
                	if(StringUtils.isBlank(creator)) {
                		creator = mapping.getCreator(); 
                	}
                }
            }
            if(objId > 0 && StringUtils.isNotBlank(creator)) {
            	this.updateObjectiveGrade(objectiveGrade, objId, creator, grade, count);
            }
        }
	}
}
