package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.FormTemplateTypeEnum;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.FieldMapping;
import com.lantetia.upraise.models.form.activeobjects.FormLabelMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;
import com.lantetia.upraise.models.form.activeobjects.FormTemplateMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLabelMapping;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.activeobjects.UserHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleHistoryMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;

public class InitialSetupJob extends UpraiseBaseJobRunner {

    private final ActiveObjects ao;
    private final SettingsService settingsService;
    private final I18nResolver i18n;
    private final RoleService roleService;

    private final ProjectManager projectManager;

    private JsonObject getManagerFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("manager"));

        if (oldHistory != null) {
            JsonObject managerJsonField = new JsonObject();
            if (oldHistory.getManager() != null) {

                UserMapping mapping = ao.get(UserMapping.class, oldHistory.getManager().getID());

                if (mapping != null) {
                    managerJsonField.add("id", new JsonPrimitive(oldHistory.getManager().getID()));
                    managerJsonField.add("name", new JsonPrimitive(mapping.getFullName()));
                } else {
                    managerJsonField = null;
                }

            } else {
                managerJsonField = null;
            }

            jsonField.add("old", (managerJsonField != null ? (managerJsonField instanceof JsonElement ? managerJsonField : new JsonPrimitive(managerJsonField.toString())) : JsonNull.INSTANCE));
        }

        JsonObject managerJsonField = new JsonObject();
        if (currentHistory.getManager() != null) {

            UserMapping mapping = ao.get(UserMapping.class, currentHistory.getManager().getID());

            if (mapping != null) {
                managerJsonField.add("id", new JsonPrimitive(currentHistory.getManager().getID()));
                managerJsonField.add("name", new JsonPrimitive(mapping.getFullName()));
            } else {
                managerJsonField = null;
            }
        } else {
            managerJsonField = null;
        }

        jsonField.add("new", (managerJsonField != null ? managerJsonField instanceof JsonElement ? managerJsonField : new JsonPrimitive(managerJsonField.toString()) : JsonNull.INSTANCE));

        return jsonField;
    }

    private JsonObject getStatusFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("status"));

        if (oldHistory != null) {
            jsonField.add("old", new JsonPrimitive(oldHistory.getIsDeleted() ? i18n.getText("upraise.deleted.text.large") // Deleted
                    : oldHistory.getIsActive() ? i18n.getText("upraise.active.text") // Active
                            : i18n.getText("upraise.inactive.text"))); // InActive
        }

        jsonField.add("new", new JsonPrimitive(currentHistory.getIsDeleted() ? i18n.getText("upraise.deleted.text.large") // Deleted
                : currentHistory.getIsActive() ? i18n.getText("upraise.active.text") // Active
                        : i18n.getText("upraise.inactive.text"))); // InActive

        return jsonField;
    }

    private JsonObject getRoleFieldHistory(UserHistoryMapping currentHistory, UserHistoryMapping oldHistory, Role dbNoAccessRole,
                                           UserRoleHistoryMapping[] currentUserRoleHistoryMapping, UserRoleHistoryMapping[] oldUserRoleHistoryMapping) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("role"));

        if (oldHistory != null) {
            if (oldUserRoleHistoryMapping != null && oldUserRoleHistoryMapping.length > 0) {
                JsonObject roleJsonField = new JsonObject();
                // only the first role entry is taken into account
                UserRoleHistoryMapping userRoleHistory = oldUserRoleHistoryMapping[0];
                String roleName = getRolename(userRoleHistory.getName());
                Role dbRole = roleService.getRoleByName(userRoleHistory.getName());
                if (dbRole == null) {
                    return null;
                }
                roleJsonField.add("id", new JsonPrimitive(dbRole.getId()));
                roleJsonField.add("name", new JsonPrimitive(userRoleHistory.getName()));
                roleJsonField.add("label", new JsonPrimitive(roleName));
                jsonField.add("old", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
            } else if (!oldHistory.getCanAccess()) {
                JsonObject roleJsonField = new JsonObject();
                String roleName = i18n.getText("upraise.no.access.role.text");
                roleJsonField.add("id", new JsonPrimitive(dbNoAccessRole.getId()));
                roleJsonField.add("name", new JsonPrimitive(dbNoAccessRole.getName()));
                roleJsonField.add("label", new JsonPrimitive(roleName));
                jsonField.add("old", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
            }
        }

        if (currentUserRoleHistoryMapping != null && currentUserRoleHistoryMapping.length > 0) {
            JsonObject roleJsonField = new JsonObject();
            // only the first role entry is taken into account
            UserRoleHistoryMapping userRoleHistory = currentUserRoleHistoryMapping[0];
            String roleName = getRolename(userRoleHistory.getName());
            Role dbRole = roleService.getRoleByName(userRoleHistory.getName());
            if (dbRole == null) {
                return null;
            }
            roleJsonField.add("id", new JsonPrimitive(dbRole.getId()));
            roleJsonField.add("name", new JsonPrimitive(userRoleHistory.getName()));
            roleJsonField.add("label", new JsonPrimitive(roleName));
            jsonField.add("new", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
        } else if (!currentHistory.getCanAccess()) {
            JsonObject roleJsonField = new JsonObject();
            String roleName = i18n.getText("upraise.no.access.role.text");
            roleJsonField.add("id", new JsonPrimitive(dbNoAccessRole.getId()));
            roleJsonField.add("name", new JsonPrimitive(dbNoAccessRole.getName()));
            roleJsonField.add("label", new JsonPrimitive(roleName));
            jsonField.add("new", (roleJsonField != null ? roleJsonField instanceof JsonElement ? roleJsonField : new JsonPrimitive(roleJsonField.toString()) : JsonNull.INSTANCE));
        }

        return jsonField;
    }

    private String getRolename(String roleName) {
        if (roleName.equals("HR_ADMIN") == true) {
            return i18n.getText("upraise.admin.role.text");
        } else if (roleName.equals("SUPER_ADMIN") == true) {
            return i18n.getText("upraise.super.admin.role.text");
        } else if (roleName.equals("USER") == true) {
            return i18n.getText("upraise.user.role.text");
        } else if (roleName.equals("COMPANY_OKR") == true) {
            return i18n.getText("upraise.settings.role.COMPANY_OKR");
        } else if (roleName.equals("NO_ACCESS") == true) {
            return i18n.getText("upraise.no.access.role.text");
        }
        return "";
    }

    private JsonObject getNoAccessRoleFieldHistory(UserHistoryMapping currentHistory, Role dbNoAccessRole) {
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("role"));
        JsonObject designationJsonField = new JsonObject();
        String roleName = i18n.getText("upraise.no.access.role.text");
        designationJsonField.add("id", new JsonPrimitive(dbNoAccessRole.getId()));
        designationJsonField.add("name", new JsonPrimitive(dbNoAccessRole.getName()));
        designationJsonField.add("label", new JsonPrimitive(roleName));
        jsonField.add("new", (designationJsonField != null ? designationJsonField instanceof JsonElement ? designationJsonField : new JsonPrimitive(designationJsonField.toString()) : JsonNull.INSTANCE));

        return jsonField;
    }

    private void upgradeProjectRestriction(String key) {
        String value = settingsService.get(key);
        if (StringUtils.isNotBlank(value)) {

            JsonArray ja = new JsonArray();

            String[] split = value.split("###");
            if (split.length > 1) {
                for (int i = 1; i < split.length; i++) {
                    String[] projDetails = split[i].split("~~~");
                    Project pro = projectManager.getProjectObjByKey(projDetails[0]);
                    if (pro != null) {
                        JsonObject jsonField = new JsonObject();
                        jsonField.add("label", new JsonPrimitive(pro.getName()));
                        jsonField.add("value", new JsonPrimitive(pro.getId()));
                        ja.add(jsonField);
                    }
                }
            }

            settingsService.put(key, ja.size() > 0 ? ja.toString() : "");
        }
    }

    private void upgradelabel(int oldId, int newId) {
        LabelMapping[] omappings = ao.find(LabelMapping.class, Query.select().where("TYPE = ?", oldId));
        for (LabelMapping mapping : omappings) {
            mapping.setType(newId);
            mapping.save();
        }
    }

    private void saveOldWorkflowData() {
        WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select());
        if (wfms != null && wfms.length > 0) {
            for (WorkflowMapping wf : wfms) {
                wf.setOldName(wf.getName());
                wf.setOldCreatedBy(wf.getCreatedBy());
                wf.setOldModifiedBy(wf.getModifiedBy());
                wf.save();
            }
        }

        WorkflowEntryMapping[] wfems = ao.find(WorkflowEntryMapping.class, Query.select());
        if (wfems != null && wfems.length > 0) {
            for (WorkflowEntryMapping wf : wfems) {
                wf.setOldName(wf.getName());
                wf.save();
            }
        }
    }

    private void upgradeWorkflowNames(String oldName, String newName) {
        WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select().where("NAME = ?", oldName));
        if (wfms != null && wfms.length > 0) {
            WorkflowMapping wf = wfms[0];
            wf.setName(newName);
            wf.save();
        }

        WorkflowEntryMapping[] wfems = ao.find(WorkflowEntryMapping.class, Query.select().where("NAME = ?", oldName));
        if (wfems != null && wfems.length > 0) {
            for (WorkflowEntryMapping wf : wfems) {
                wf.setName(newName);
                wf.save();
            }
        }
    }

    private void upgradeWorkflowCreatedModifiedBy() {
        WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select().where("CREATED_BY = ? OR MODIFIED_BY = ?", "NA", "NA"));
        if (wfms != null && wfms.length > 0) {
            for (WorkflowMapping wf : wfms) {
                if ("NA".equalsIgnoreCase(wf.getCreatedBy())) {
                    wf.setCreatedBy(null);
                }

                if ("NA".equalsIgnoreCase(wf.getModifiedBy())) {
                    wf.setModifiedBy(null);
                }
                wf.save();
            }
        }
    }

    private void upgradeFormLabel() {
        int total = ao.count(ObjectiveLabelMapping.class, Query.select().where("FORM_ID IS NOT NULL"));
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final ObjectiveLabelMapping[] mappings = ao.find(ObjectiveLabelMapping.class,
                        Query.select().where("FORM_ID IS NOT NULL").order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (ObjectiveLabelMapping mapping : mappings) {
                    ao.create(FormLabelMapping.class,
                            new DBParam("FORM_ID", mapping.getForm().getID()),
                            new DBParam("LABEL_ID", mapping.getLabel().getID()));
                }
            }
        }
    }

    private void upgradeFormTemplate() {
        FormTemplateMapping[] maps = ao.find(FormTemplateMapping.class, Query.select());
        if (maps != null && maps.length > 0) {
            for (FormTemplateMapping frmTemplateMapping : maps) {
                frmTemplateMapping.setOldCreatedBy(frmTemplateMapping.getCreatedBy());
                frmTemplateMapping.setOldModifiedBy(frmTemplateMapping.getModifiedBy());

                frmTemplateMapping.setOldInternalName(frmTemplateMapping.getInternalName());

                if ("NA".equalsIgnoreCase(frmTemplateMapping.getCreatedBy())) {
                    frmTemplateMapping.setCreatedBy("System");
                }

                if ("NA".equalsIgnoreCase(frmTemplateMapping.getModifiedBy())) {
                    frmTemplateMapping.setModifiedBy("System");
                }

                if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_single_other_reviewer")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.CONFIDENTIAL_REVIEW.getId());
                } else if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_single_self_reviewer")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.SURVEY.getId());
                } else if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_360_review")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.REVIEW_360_DEGREE.getId());
                    frmTemplateMapping.setInternalName("upraise_360_review");
                } else if (frmTemplateMapping.getInternalName().equalsIgnoreCase("raw_appraisal_template")) {
                    frmTemplateMapping.setTemplateTypeId(FormTemplateTypeEnum.REVIEW_SELF_AND_MANAGER.getId());
                }

                frmTemplateMapping.save();
            }
        }
    }

    private void upgradeForm() {
        int total = ao.count(FormMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final FormMapping[] mappings = ao.find(FormMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (FormMapping mapping : mappings) {
                    mapping.setOldModifiedBy(mapping.getModifiedBy());
                    mapping.setOldStatus(mapping.getStatus());

                    if (mapping.getModifiedBy() != null && StringUtils.isNotBlank(mapping.getModifiedBy())) {
                        UserMapping u = this.getUserFromDB(mapping.getModifiedBy());
                        if (u != null) {
                            mapping.setModifiedByUser(u);
                        }
                    }
                    if (mapping.getStatus() == 1) {
                        mapping.setStatus(0);
                    }
                    mapping.save();
                }
            }
        }
    }

    private void upgradeField() {
        int total = ao.count(FieldMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final FieldMapping[] mappings = ao.find(FieldMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (FieldMapping mapping : mappings) {
                    mapping.setOldSettings(mapping.getSettings());

                    if (mapping.getType().equals("YesNo")) {
                        mapping.setSettings(mapping.getSettings().replace(",\"choices\":[", ",\"choice\":["));
                    }

                    mapping.save();
                }
            }
        }
    }

    private void upgradeDistribution() {
        int total = ao.count(DistributionMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            final int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                final DistributionMapping[] mappings = ao.find(DistributionMapping.class,
                        Query.select().order("ID DESC").offset(startAt).limit(pageSize));

                startAt += mappings.length;

                for (DistributionMapping mapping : mappings) {
                    mapping.setOldStatus(mapping.getStatus());

                    if (mapping.getAnonymity() > 0) {
                        mapping.setAnonymitySetting(Distribution.getAnonymitySetting(mapping.getAnonymity()));
                    }

                    mapping.save();
                }
            }
        }
    }
}
