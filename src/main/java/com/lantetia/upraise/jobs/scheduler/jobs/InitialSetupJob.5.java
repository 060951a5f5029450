package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.activeobjects.SectionScoreMapping;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.activeobjects.ConfidenceStatusMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveGradeMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryGroupMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryItemMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.lantetia.upraise.utils.Util;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialSetupJob extends UpraiseBaseJobRunner {
    private static final Logger log = LoggerFactory.getLogger(InitialSetupJob.class);
    private final I18nResolver i18n;
    private final WorkflowService workflowService;
    private final FormService formService;
    private final ActiveObjects ao;
    private final SettingsService settingsService;

    private void updateObjectiveGrade(ObjectiveGradeMapping objectiveGrade, long objId, String creator, double grade, int count) {
        double avgGrade = count > 0 ? Util.round(grade / count, 2) : 0;
        if (avgGrade > 0) {
            if (objectiveGrade == null) {
                final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Timestamp current = new Timestamp(cal.getTimeInMillis());
                ao.create(ObjectiveGradeMapping.class, new DBParam("OBJECTIVE_ID", objId),
                        new DBParam("CREATOR", creator), new DBParam("CREATED", current),
                        new DBParam("MODIFIED", current), new DBParam("MODIFIED_BY", creator),
                        new DBParam("OKR_ID", null), new DBParam("OKR_TYPE", null), new DBParam("GRADE", avgGrade));
            } else {
                objectiveGrade.setGrade(avgGrade);
                objectiveGrade.save();
            }
        }
    }

    private void addSectionScore(double score, double weightage, long responseId, int section) {
        if (score > 0 && weightage > 0) {
            score = score / weightage;
            score = new BigDecimal(score).setScale(2, RoundingMode.HALF_UP).doubleValue();
            SectionScoreMapping[] mappings = ao.find(SectionScoreMapping.class, Query.select().where("RESPONSE_ID = ? AND SECTION_ID = ?", responseId, section));
            if (mappings.length > 0) {
                SectionScoreMapping sScore = mappings[0];
                sScore.setScore(score);
                sScore.save();
            } else {
                ao.create(SectionScoreMapping.class, new DBParam("RESPONSE_ID", responseId), new DBParam("SCORE", score), new DBParam("SECTION_ID", section));
            }
        }
    }

    public void createDefaultTemplates(String prefix) {

        Long id = null;

        Integer fieldCount = null;

        int status = 0;

        String idStr = i18n.getText(prefix + "form.id");
        String formName = i18n.getText(prefix + "name");
        String settings = i18n.getText(prefix + "settings");
        String fieldCountStr = i18n.getText(prefix + "max.field.id");
        String templateName = i18n.getText(prefix + "form.template.name");
        String workflowName = i18n.getText(prefix + "workflow.name");

        if (!StringUtils.isBlank(idStr)) {
            id = NumberUtils.toLong(idStr);
        }
        if (!StringUtils.isBlank(fieldCountStr)) {
            fieldCount = NumberUtils.toInt(fieldCountStr);
        }

        JSONObject settingsJson = null;
        JSONObject settingsData = null;
        String description = "";

        try {
            settingsJson = new JSONObject(settings);
            settingsData = settingsJson.getJSONObject("en");
            description = settingsData.getString("description");
            formName = settingsData.getString("name");
        } catch (JSONException e) {
            log.error("Json Exception in FormAction.doSaveForm() ", e);
        }

        String createdBy = "System";
        String modifiedBy = "System";
        status = 2;

        Form form = new Form(id, formName, description, status, createdBy, null, modifiedBy, null, settings, null, null, false);

        List<Field> fields = new ArrayList<>();
        for (int i = 2; i <= fieldCount; i++) {
            Field field = new Field();
            Long fieldId = null;
            Integer sequence = null;

            if (StringUtils.isBlank(i18n.getText(prefix + "fields[" + i + "].type"))) {
                continue;
            }

            String fieldIdStr = i18n.getText(prefix + "fields[" + i + "].id");
            fieldId = NumberUtils.toLong(fieldIdStr);

            String sequenceStr = i18n.getText(prefix + "fields[" + i + "].sequence");
            sequence = NumberUtils.toInt(sequenceStr);

            Integer section = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].section"));

            field.setId(fieldId);
            field.setName(i18n.getText(prefix + "fields[" + i + "].name"));
            field.setType(i18n.getText(prefix + "fields[" + i + "].type"));
            field.setSequenceNo(sequence);
            field.setSection(section);

            Integer group = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].group"));
            String setting = i18n.getText(prefix + "fields[" + i + "].settings");
            try {
                JSONObject json = new JSONObject(setting);
                if(json.has("en")) {
                    json.getJSONObject("en").put("groupId", group);
                }
                setting = json.toString();
            } catch (Exception e) {
            }
            field.setSettings(setting);

            fields.add(field);

        }

        form.setFields(fields);

        Workflow workflow = workflowService.findByName(null, workflowName);
        FormTemplate formTemplate = formService.findFormTemplateByName(templateName);

        if (id != null && id > 0) {
            form.setId(id);
        }

        try {
            form.setWorkflow(workflow);
            form.setFormTemplate(formTemplate);
            form = formService.createForm(form);
            log.info("formId : " + form.getId() + "status : " + "success" + "successMessage : " + i18n.getText("upraise.form.saved.success"));
        } catch (Exception e) {
            log.error(i18n.getText("upraise.failed.to.save.form") + "\nstackTrace : " + Util.getStackTraceString(e));
        }
    }

    private void upgradeConfidenceStatus() {
        String onTrackName = settingsService.get("OBJ_PROGRESS_ON_TRACK_NAME");
        String laggingName = settingsService.get("OBJ_PROGRESS_LAGGING_NAME");
        String atRiskName = settingsService.get("OBJ_PROGRESS_AT_RISK_NAME");
        ConfidenceStatusMapping onTrack = createConfStatus("on_track", onTrackName, "#14892c", "7,8,9,10");
        ConfidenceStatusMapping lagging = createConfStatus("lagging", laggingName, "#f6c342", "4,5,6");
        ConfidenceStatusMapping atRisk = createConfStatus("at_risk", atRiskName, "#d04437", "0,1,2,3");
        ConfidenceStatusMapping notAvailable = createConfStatus("not_available", i18n.getText("upraise.objective.confidence.display.status.not_available"), "#ababab", null);
        ConfidenceStatusMapping notApplicable = createConfStatus("not_applicable", i18n.getText("upraise.objective.confidence.display.status.not_applicable"), "#4a6785", null);

        // Update new confidence status in OBJECTIVES table
        setObjConfStatus(onTrack, lagging, atRisk, notAvailable, notApplicable);

        // Update new confidence status in ObjectiveHistoryItem table
        Query query = Query.select().from(ObjectiveHistoryItemMapping.class).where("FIELD = ?", "confidenceStatus");
        int start = 0, max = 200;
        int total = ao.count(ObjectiveHistoryItemMapping.class, query), pages;

        query.order("ID ASC");
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();
        for (int i = 0; i < pages; i++) {
            ObjectiveHistoryItemMapping[] mappings = ao.find(ObjectiveHistoryItemMapping.class, query.offset(start).limit(max));
            start += mappings.length;
            for (ObjectiveHistoryItemMapping mapping: mappings) {
                if (NumberUtils.toInt(mapping.getOldString()) == 4) {
                    mapping.setOldString(String.valueOf(notAvailable.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 1) {
                    mapping.setOldString(String.valueOf(onTrack.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 2) {
                    mapping.setOldString(String.valueOf(lagging.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 3) {
                    mapping.setOldString(String.valueOf(atRisk.getID()));
                } else if (NumberUtils.toInt(mapping.getOldString()) == 0) {
                    mapping.setOldString(String.valueOf(notApplicable.getID()));
                }

                if (NumberUtils.toInt(mapping.getNewString()) == 4) {
                    mapping.setNewString(String.valueOf(notAvailable.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 1) {
                    mapping.setNewString(String.valueOf(onTrack.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 2) {
                    mapping.setNewString(String.valueOf(lagging.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 3) {
                    mapping.setNewString(String.valueOf(atRisk.getID()));
                } else if (NumberUtils.toInt(mapping.getNewString()) == 0) {
                    mapping.setNewString(String.valueOf(notApplicable.getID()));
                }
                mapping.save();
            }
        }

        // Update new confidence status in ActivityLog table
        query = Query.select().from(ActivityLogMapping.class).where("CATEGORY = ? AND ACTIVITY = ?", "Objective", "UpdatedConfidenceStatus");
        start = 0; max = 200;
        total = ao.count(ActivityLogMapping.class, query);
        query.order("ID ASC");
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();
        for (int i = 0; i < pages; i++) {
            ActivityLogMapping[] mappings = (ActivityLogMapping[]) ao.find(ActivityLogMapping.class, query.offset(start).limit(max));
            start += mappings.length;
            for (ActivityLogMapping mapping: mappings) {
                String msg = mapping.getMessage();
                if (msg != null) {
                    try {
                        JSONObject json = new JSONObject(msg);
                        if (json.has("from") && json.has("to")) {
                            int from = json.getInt("from"), to = json.getInt("to");
                            if (from == 4) {
                                from = notAvailable.getID();
                            } else if (from == 1) {
                                from = onTrack.getID();
                            } else if (from == 2) {
                                from = lagging.getID();
                            } else if (from == 3) {
                                from = atRisk.getID();
                            } else if (from == 0) {
                                from = notApplicable.getID();
                            }

                            if (to == 4) {
                                to = notAvailable.getID();
                            } else if (to == 1) {
                                to = onTrack.getID();
                            } else if (to == 2) {
                                to = lagging.getID();
                            } else if (to == 3) {
                                to = atRisk.getID();
                            } else if (to == 0) {
                                to = notApplicable.getID();
                            }

                            json.put("from", from);
                            json.put("to", to);
                            mapping.setMessage(json.toString());
                            mapping.save();
                        }
                    } catch (Exception e) {}
                }
            }
        }
    }

    private void setObjConfStatus(ConfidenceStatusMapping onTrack, ConfidenceStatusMapping lagging, ConfidenceStatusMapping atRisk,
                                  ConfidenceStatusMapping notAvailable, ConfidenceStatusMapping notApplicable){
        Query query = Query.select().from(ObjectiveMapping.class).where("IS_DELETED = ? AND CONF_STATUS_ID IS NULL", false);

        int max = 200;
        int total = ao.count(ObjectiveMapping.class, query), pages;
        int lastId;
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();

        //getting each batch for objectives and update new status value
        for (int i = 0; i < pages; i++) {
            ObjectiveMapping[] mappings = (ObjectiveMapping[]) ao.find(ObjectiveMapping.class, query.order("ID DESC").limit(max));
            
            //taking the minimum Id value get from the current batch
            lastId = mappings.length > 0 ? mappings[mappings.length-1].getID() : 0;

            for (ObjectiveMapping mapping: mappings) {
                //saving the confidence status value
                if(mapping.getConfidenceStatus() == 0) {
                    mapping.setConfStatus(notApplicable);
                    mapping.setConfidenceScore(-1d);
                } else if(mapping.getConfidenceStatus() == 1) {
                    mapping.setConfStatus(onTrack);
                } else if(mapping.getConfidenceStatus() == 2) {
                    mapping.setConfStatus(lagging);
                } else if(mapping.getConfidenceStatus() == 3) {
                    mapping.setConfStatus(atRisk);
                } else if(mapping.getConfidenceStatus() == 4) {
                    mapping.setConfStatus(notAvailable);
                }
                mapping.save();
                
                if (mapping.getStatus() != 5 && mapping.getStatus() != 7
                        && mapping.getStatus() != 4 && mapping.getStatus() != 3
                        && mapping.getStatus() != 6 && mapping.getStatus() != 2) {
                    updateConfStatusAndScore(mapping, notAvailable, null, ao);
                } else {
                    updateConfStatusAndScore(mapping, notApplicable, -1d, ao);
                }
            }
            query.where("IS_DELETED = ? AND ID < ? AND CONF_STATUS_ID IS NULL", false, lastId);
        }
    }

    private void updateConfStatusAndScore(ObjectiveMapping mapping, ConfidenceStatusMapping cs, Double score, ActiveObjects ao) {
        if (mapping.getObjectiveKeyResults() != null) {
            for (ObjectiveKeyResultMapping kr: mapping.getObjectiveKeyResults()) {
                kr.setConfStatus(cs);
                kr.setConfidenceScore(score);
                kr.save();
            }
        }

        Query query = Query.select().where("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                mapping.getID(), 1, 6, false);
        ObjectiveLinkMapping[] links = ao.find(ObjectiveLinkMapping.class, query);

        if (links != null) {
            for (ObjectiveLinkMapping link: links) {
                link.setConfStatus(cs);
                link.setConfidenceScore(score);
                link.save();
            }
        }
    }

    private ConfidenceStatusMapping createConfStatus(String key, String displayName, String colorCode, String scoreRange) {
        ConfidenceStatusMapping[] mappings = ao.find(ConfidenceStatusMapping.class, Query.select().where("KEY = ?", key));

        if (mappings != null && mappings.length > 0) {
            return mappings[0];
        } else {
            return ao.create(ConfidenceStatusMapping.class, new DBParam[]{
                            new DBParam("KEY", key),
                            new DBParam("DISPLAY_NAME", displayName),
                            new DBParam("COLOR_CODE", colorCode),
                            new DBParam("SCORE_RANGE", scoreRange)});
        }
    }

    private void updateCycleGradeSettings() {
        ObjectiveCycleMapping[] cycles = ao.find(ObjectiveCycleMapping.class, Query.select().where("STATUS != ? AND IS_DELETED = ?",
                3, Boolean.FALSE));

        for (ObjectiveCycleMapping cyc : cycles) {
            Integer gradingType = cyc.getGradingType();

            if (gradingType == null || gradingType < 1 || gradingType > 3) {
                gradingType = 2;
            }

            String gradingSettings = Util.getValidatedGradingSetting(gradingType, cyc.getGradingSettings());
            cyc.setGradingSettings(gradingSettings);
            cyc.setGradingType(gradingType);
            cyc.save();
        }
    }

    private void recalculateConfStatus() {
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        Query query = Query.select().from(ObjectiveMapping.class).where("IS_DELETED = ? AND STATUS IN (?, ?)", false, 0, 1);
        int start = 0, max = 200;
        int total = ao.count(ObjectiveMapping.class, query), pages;
        query.order("ID ASC");
        pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(max))).intValue();
        for (int i = 0; i < pages; i++) {
            ObjectiveMapping[] mappings = (ObjectiveMapping[]) ao.find(ObjectiveMapping.class, query.offset(start).limit(max));
            start += mappings.length;
            for (ObjectiveMapping mapping: mappings) {
                Objective objective = new Objective();
                objective.setStatus(mapping.getStatus());
                objective.setStartDate(mapping.getStartDate());
                objective.setDueDate(mapping.getDueDate());
                objective.setProgressPercent(mapping.getProgress());

                ConfidenceStatusMapping oldConfStatus = mapping.getConfStatus();
                ConfidenceStatusMapping confStatus = getConfidenceStatusMappingByKey(Util.getProgressTrackingLabel(objective));
                mapping.setConfStatus(confStatus);
                mapping.save();

                if (oldConfStatus != null && confStatus != null && !confStatus.equals(oldConfStatus)) {
                    ObjectiveHistoryGroupMapping groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam[]{
                            new DBParam("OBJECTIVE_ID", mapping.getID()),
                            new DBParam("CREATOR", "System"),
                            new DBParam("CREATED", current)});

                    ao.create(ObjectiveHistoryItemMapping.class, new DBParam[]{
                            new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                            new DBParam("FIELD", "confidenceStatus"),
                            new DBParam("OLD_STRING",  String.valueOf(oldConfStatus.getID())),
                            new DBParam("NEW_STRING", String.valueOf(confStatus.getID()))});
                }

            }
        }
    }

    private ConfidenceStatusMapping getConfidenceStatusMappingByKey(String key) {
        ConfidenceStatusMapping[] mappings = ao.find(ConfidenceStatusMapping.class, Query.select().where("KEY = ?", key));

        if (mappings != null && mappings.length > 0) {
            return mappings[0];
        } else {
            return null;
        }
    }

}
