/*
 * Keeps per-key lists of projects in SettingsService as a JSON array string whose objects hold a
 * "label" (project name) and a "value" (project id), and resolves ids through Jira's
 * ProjectManager. Each method reads the stored string and treats a blank value, the text "null" or
 * an empty quoted string as no list. Parse failures are swallowed, so unreadable data behaves like
 * an empty or partial list. addProject and removeProject rewrite the whole string. getAllProjects
 * prunes unresolvable ids by calling removeProject, and isProjectRestricted inverts a feature
 * default when the project is listed.
 */
package com.lantetia.upraise.dao.user.activeobjects;

import com.lantetia.upraise.dao.user.ContinuousFeedbackConfigDAO;
import com.lantetia.upraise.exception.ProjectExistsException;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContinuousFeedbackConfigDAOImpl implements ContinuousFeedbackConfigDAO {
    private final SettingsService settingService;
    private final ProjectManager projectManager;

    public ContinuousFeedbackConfigDAOImpl(SettingsService settingService, ProjectManager projectManager) {
        this.settingService = settingService;
        this.projectManager = projectManager;
    }

    @Override
    public void addProject(ProjectRestrictionConfig project, String key) throws ProjectExistsException {
        String value = settingService.get(key);
        boolean isProjectExist = false;
        JsonArray ja = new JsonArray();
        // When this guard fails, ja stays empty and the new project starts a fresh array.
        if (StringUtils.isNotBlank(value) && !value.equals("null") && !value.equals("\"\"")) {
            try {
                JsonParser parser = new JsonParser();
                // ja is replaced by the parsed array, so the new entry is appended after the
                // existing ones.
                ja = parser.parse(value).getAsJsonArray();
                Iterator<JsonElement> jsonElements = ja.iterator();
                while (jsonElements.hasNext()) {
                    JsonObject obj = jsonElements.next().getAsJsonObject();
                    // The match is on the numeric id only. Entries lacking "value" are ignored for
                    // the duplicate check but remain in ja.
                    if (obj.has("value") && project.getId().equals(obj.get("value").getAsLong())) {
                        isProjectExist = true;
                        break;
                    }
                }
            } catch (Exception e) {
                //invalid json format
            }
        }

        if(isProjectExist){
            throw new ProjectExistsException();
        }

        // If the id does not resolve to a Jira project, nothing is written and no exception is
        // raised.
        Project pro = projectManager.getProjectObj(project.getId());
        if (pro != null) {
            JsonObject jsonField = new JsonObject();
            jsonField.add("label", new JsonPrimitive(pro.getName()));
            jsonField.add("value", new JsonPrimitive(pro.getId()));
            ja.add(jsonField);
            // The whole array is written back. The label records the project name as it was at add
            // time.
            settingService.put(key, ja.size() > 0 ? ja.toString() : "");
        }
    }

    @Override
    public void removeProject(ProjectRestrictionConfig project, String key) {
        String value = settingService.get(key);
        JsonArray ja = new JsonArray();
        if (StringUtils.isNotBlank(value) && !value.equals("null") && !value.equals("\"\"")) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray dataArray = parser.parse(value).getAsJsonArray();
                Iterator<JsonElement> jsonElements = dataArray.iterator();
                while (jsonElements.hasNext()) {
                    JsonObject obj = jsonElements.next().getAsJsonObject();
                    // The entry's JSON text is compared with the id's decimal string; for example,
                    // a numeric value 42 matches id 42 and is dropped. Every other entry that has
                    // a "value" is copied into ja, and entries without "value" are dropped too.
                    if (obj.has("value") && !String.valueOf(obj.get("value")).equals(project.getId().toString())) {
                        ja.add(obj);
                    }
                }
            } catch (Exception e) {
                //invalid json format
            }
        }
        // The key is always rewritten, with an empty string once no entries remain. After a parse
        // failure, only the entries copied before the failure are kept.
        settingService.put(key, ja.size() > 0 ? ja.toString() : "");
    }

    @Override
    public List<ProjectRestrictionConfig> getAllProjects(String key) {
        String value = settingService.get(key);
        List<ProjectRestrictionConfig> configs = new ArrayList<>();
        if (StringUtils.isNotBlank(value) && !value.equals("null") && !value.equals("\"\"")) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray dataArray = parser.parse(value).getAsJsonArray();
                Iterator<JsonElement> jsonElements = dataArray.iterator();
                while (jsonElements.hasNext()) {
                    JsonObject obj = jsonElements.next().getAsJsonObject();
                    if (obj.has("value")) {
                        // Each id is resolved again, so the returned name and key reflect the
                        // current project and not the stored label.
                        Project pro = projectManager.getProjectObj(obj.get("value").getAsLong());
                        ProjectRestrictionConfig config = new ProjectRestrictionConfig();
                        if (pro != null) {
                            config.setId(pro.getId());
                            config.setName(pro.getName());
                            config.setKey(pro.getKey());
                            configs.add(config);
                        } else {
                            // project no longer exists, drop it from the stored list
                            config.setId(obj.get("value").getAsLong());
                            // removeProject rereads and rewrites the setting while this loop
                            // continues over the earlier parsed copy. Later entries are still
                            // visited, and each missing project causes its own write.
                            removeProject(config, key);
                        }
                    }
                }
            } catch (Exception e) {
                //invalid json format
            }
        }
        return configs;
    }

    @Override
    public Boolean isProjectRestricted(Long projectId, String key) {
        // Keys other than the three below start as FALSE.
        Boolean result = Boolean.FALSE;
        if ("cf_enabled_exceptions".equals(key)) {
            // parseBoolean yields false for null or any text other than "true", so a missing
            // default makes the starting result TRUE. For example, default_cf_enabled "true" gives
            // a starting result of false.
            result = !Boolean.parseBoolean(settingService.get("default_cf_enabled"));
        } else if ("issue_panel_enabled_exceptions".equals(key)) {
            result = !Boolean.parseBoolean(settingService.get("default_issue_panel_enabled"));
        } else if ("okr_enabled_exceptions".equals(key)) {
            result = !Boolean.parseBoolean(settingService.get("default_okr_enabled"));
        }
        String value = settingService.get(key);
        boolean isProjectExist = false;
        if (StringUtils.isNotBlank(value) && !value.equals("null") && !value.equals("\"\"")) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray dataArray = parser.parse(value).getAsJsonArray();
                Iterator<JsonElement> jsonElements = dataArray.iterator();
                while (jsonElements.hasNext()) {
                    JsonObject obj = jsonElements.next().getAsJsonObject();
                    if (obj.has("value") && projectId.equals(obj.get("value").getAsLong())) {
                        isProjectExist = true;
                        break;
                    }
                }
                // Listing a project inverts the default. For example, a default of "true" gives
                // false, and a listed project then gives true.
                if(isProjectExist)
                    result = !result;
            } catch (Exception e) {
                //invalid json format
            }
        }
        return result;
    }
}
