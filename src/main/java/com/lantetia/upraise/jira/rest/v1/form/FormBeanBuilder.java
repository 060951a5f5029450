/*
 * Turns Form domain objects into FormBean transfer objects for the REST layer, at three levels of
 * detail. buildShort copies only id, name and description. build adds status, modifier, template
 * name, workflow, distribution count, labels and a questions URL on top of that, and
 * buildSearchResults runs build on each form of a result page. buildTemplateQuetions instead walks
 * the template's sections and their fields, parsing each field's JSON settings into a
 * FormFieldSettingsBean. The injected I18nResolver supplies status names, template names and
 * section titles, plus the localized yes/no text used for every flag in the field settings.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;

public class FormBeanBuilder {

    /**
     * Resolves message keys for status names, template names, section titles and the yes/no text
     * of field flags.
     */
    private final I18nResolver i18n;
    /**
     * Builds the short user bean for the form's last modifier in build.
     */
    private final UserBeanBuilder userBeanBuilder;

    public FormBeanBuilder(
            final I18nResolver i18n,
            final UserBeanBuilder userBeanBuilder) {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
    }

    /**
     * Common base for build and buildTemplateQuetions; both start from this three-field bean and
     * add to it.
     */
    public FormBean buildShort(Form form) {
        return new FormBean(form.getId(), form.getName(), form.getDescription());
    }

    public FormBean build(Form form) {
        FormBean f = buildShort(form);
        // A negative status leaves the bean's status unset. Any other value is emitted, and one
        // that matches neither draft nor finalized gets an empty name, e.g. status 7 becomes id 7
        // with name "".
        if (form.getStatus() > -1) {
            String statusName = "";
            if (form.getStatus() == Constants.FORM_DRAFT) {
                statusName = i18n.getText("upraise.form.draft.status.text");
            } else if (form.getStatus() == Constants.FORM_FINALIZED) {
                statusName = i18n.getText("upraise.form.finalised.status.text");
            }
            IdNameBean status = new IdNameBean(Long.valueOf(form.getStatus()), statusName);
            f.setStatus(status);
        }
        UserBean modifiedBy = userBeanBuilder.buildShort(form.getModifiedBy(), null, form.getModifiedByDetails());
        f.setModifiedBy(modifiedBy);
        // The template name is set only when the template, its settings and a non-blank name key
        // all exist; the key is then resolved through i18n rather than shown raw.
        if (form.getFormTemplate() != null && form.getFormTemplate().getTemplateSettings() != null && !StringUtils
                .isBlank(form.getFormTemplate().getTemplateSettings().getNameKey())) {
            f.setBaseTemplate(i18n.getText(form.getFormTemplate().getTemplateSettings().getNameKey()));
        }
        if (form.getWorkflow() != null && !StringUtils.isBlank(form.getWorkflow().getDisplayName())) {
            f.setWorkflow(form.getWorkflow().getDisplayName());
        }
        f.setNoOfDistributions(form.getActiveDistributionsCount());
        // A null or empty label list leaves categories unset rather than setting an empty list.
        if (form.getLabels() != null && form.getLabels().size() > 0) {
            List<IdNameBean> labels = new ArrayList<>();
            for (Label l : form.getLabels()) {
                IdNameBean lb = new IdNameBean(l.getId(), l.getName());
                labels.add(lb);
            }
            f.setCategories(labels);
        }
        // Read on every call. The URL is the base URL plus the REST path plus the form id, e.g.
        // form 42 gives a URL ending in /getTemplateQuestions/42.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        f.setFetchQuestionsUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/" + form.getId());
        return f;
    }

    /**
     * startAt is passed through unchanged, while page size and total come from the search results
     * rather than from the length of the list.
     */
    public SearchResultsBean<FormBean> buildSearchResults(UpraiseSearchResults<Form> results, Integer startAt) {
        // A null result gives an empty page with start, page size and total all zero, whatever
        // startAt was.
        if (results == null) {
            return new SearchResultsBean<>(0, 0, 0, new ArrayList<FormBean>());
        }
        int maxResults = results.getPageSize();
        int total = results.getTotalRows();

        List<Form> forms = new ArrayList<>();
        // A null result list counts as empty, so the loop below adds nothing.
        if (results.getResults() != null) {
            forms = results.getResults();
        }
        List<FormBean> finalResults = new ArrayList<>();
        for (Form f : forms) {
            // Each form gets the full build, so status, labels and the base URL are resolved once
            // per form.
            FormBean fr = build(f);
            finalResults.add(fr);
        }
        return new SearchResultsBean<>(startAt, maxResults, total, finalResults);
    }

    /**
     * Builds a form's question layout: one tab per template section, each holding one bean per
     * field of that section, in the order getSectionFields returns them. Without a template the
     * tab list is empty.
     */
    public FormBean buildTemplateQuetions(Form form) {
        FormBean f = buildShort(form);
        if (form.getFormTemplate() != null && form.getFormTemplate().getTemplateSettings() != null && !StringUtils
                .isBlank(form.getFormTemplate().getTemplateSettings().getNameKey())) {
            f.setBaseTemplate(i18n.getText(form.getFormTemplate().getTemplateSettings().getNameKey()));
        }
        if (form.getWorkflow() != null && !StringUtils.isBlank(form.getWorkflow().getDisplayName())) {
            f.setWorkflow(form.getWorkflow().getDisplayName());
        }
        FormSettingBean setting = new FormSettingBean(form.showFeedbackTab(), form.showIssuesTab());
        f.setSettings(setting);
        List<FormTabDetailsBean> tabs = new ArrayList<>();
        if (form.getFormTemplate() != null) {
            // Tabs follow the order of the template settings' section list.
            for (FormQuestionSectionsEnum section : form.getFormTemplate().getTemplateSettings().getSections()) {
                FormTabDetailsBean tab = new FormTabDetailsBean();
                tab.setTabName(i18n.getText(section.getTitleKey()));
                List<FormFieldBean> fieldsBean = new ArrayList<>();
                // A null field list still produces a tab for the section, with no fields in it.
                List<Field> fields = form.getSectionFields(section.getId());
                if (fields != null) {
                    for (Field field : fields) {
                        FormFieldBean fieldBean = new FormFieldBean();
                        FormFieldSettingsBean formFieldSettingBean = new FormFieldSettingsBean();
                        try {
                            // Field settings are a JSON string. Language values sit under "en",
                            // while "required" is read from the top level. A missing "en" object
                            // throws JSONException, and the field is dropped.
                            JSONObject settingsJson = new JSONObject(field.getSettings());
                            JSONObject settingsData = settingsJson.getJSONObject("en");
                            // Missing keys default to 0 or the empty string. Weightage is read as
                            // an int and widened to Long.
                            Long weightage = (long) (settingsData.has("weightage") ? settingsData.getInt("weightage") : 0);
                            String quetion = settingsData.has("label") ? settingsData.getString("label") : "";
                            String defaultValue = settingsData.has("value") ? settingsData.getString("value") : "";
                            String instructions = settingsData.has("description") ? settingsData.getString("description") : "";
                            // Defaults to the localized "no" text unless the top-level "required"
                            // flag is true.
                            String isMandetory = i18n.getText("upraise.no.text");
                            if (settingsJson.has("required") && settingsJson.getBoolean("required")) {
                                isMandetory = i18n.getText("upraise.yes.text");
                            }
                            formFieldSettingBean.setQuestionType(field.getType());
                            formFieldSettingBean.setQuestionId(field.getId());
                            formFieldSettingBean.setSequenceId(field.getSequenceNo());

                            // This first chain sets extras for particular types, and the chain
                            // below sets the common question settings. Date passes through both
                            // chains, while YesNo and SectionStart pass only through this one.
                            if (field.getType().equals("YesNo")) {
                                formFieldSettingBean.setInstructions(instructions);
                                formFieldSettingBean.setIsMandatory(isMandetory);
                                formFieldSettingBean.setAddCommentBox(field.isAddCommentBox() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));
                            } else if (field.getType().equals("Date")) {
                                String dateFormat = settingsData.has("dateFormat") ? settingsData.getString("dateFormat") + "yy" : "";
                                formFieldSettingBean.setDateFormat(dateFormat);
                            } else if (field.getType().equals("SectionStart")) {
                                // A section header's question name comes from "text", replacing
                                // the "label" value read above.
                                if (settingsData.has("text")) {
                                    quetion = settingsData.getString("text");
                                }
                                String details = "";
                                if (settingsData.has("description")) {
                                    details = settingsData.getString("description");
                                }
                                formFieldSettingBean.setDetails(details);
                                formFieldSettingBean.setScore(field.isScorable() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));
                                // Weightage is set only for scorable fields, so for the others it
                                // stays null.
                                if (field.isScorable()) {
                                    formFieldSettingBean.setWeightage(weightage);
                                }
                            }
                            // Text and date fields carry a default value along with their
                            // instructions and mandatory flag.
                            if (field.getType().equals("SingleLineText") || field.getType().equals("ParagraphText") || field.getType().equals("Date")) {
                                formFieldSettingBean.setDefaultValue(defaultValue);
                                formFieldSettingBean.setInstructions(instructions);
                                formFieldSettingBean.setIsMandatory(isMandetory);
                            } else if (field.getType().equals("MultipleChoice") || field.getType().equals("CheckBox") || field.getType().equals("StarRatings") || field.getType().equals("DropDown")) {
                                ArrayNode choices = field.getChoices();
                                List<FormFieldChoicesBean> choicesList = new ArrayList<>();
                                if (choices != null) {
                                    // Scores follow position. For scorable fields other than
                                    // CheckBox the first choice scores 1, the next 2, and so on,
                                    // e.g. three dropdown options get 1, 2 and 3. CheckBox choices
                                    // never get a score.
                                    Long scoreCount = 1L;
                                    for (JsonNode choice : choices) {
                                        FormFieldChoicesBean c = new FormFieldChoicesBean();
                                        // A choice with no id leaves the bean's id null.
                                        String choiceId = choice.get("id") != null ? choice.get("id").toString() : "";
                                        if (!StringUtils.isBlank(choiceId)) {
                                            c.setId(Long.parseLong(choiceId));
                                        }
                                        String choiceName = choice.get("name") != null ? choice.get("name").toString() : "";
                                        // toString on a Jackson text node returns quoted JSON, and
                                        // the regex strips one leading and one trailing quote, so
                                        // "\"Good\"" becomes "Good". A missing name stays "".
                                        c.setName(choiceName.replaceAll("^\"|\"$", ""));
                                        if (!field.getType().equals("CheckBox")) {
                                            if (field.isScorable()) {
                                                c.setScore(scoreCount);
                                                scoreCount++;
                                            }
                                        }
                                        choicesList.add(c);
                                    }
                                }
                                formFieldSettingBean.setChoices(choicesList);
                                formFieldSettingBean.setInstructions(instructions);
                                formFieldSettingBean.setIsMandatory(isMandetory);
                                formFieldSettingBean.setAddCommentBox(field.isAddCommentBox() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));
                                // CheckBox is left out here, so only MultipleChoice, StarRatings
                                // and DropDown report score and weightage.
                                if (field.getType().equals("MultipleChoice") || field.getType().equals("StarRatings") || field.getType().equals("DropDown")) {
                                    formFieldSettingBean.setScore(field.isScorable() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));
                                    if (field.isScorable()) {
                                        formFieldSettingBean.setWeightage(weightage);
                                    }
                                }
                            } else if (field.getType().equals("OpinionScale") || field.getType().equals("ImportObjectives")) {
                                String start = "";
                                if (settingsData.has("start")) {
                                    start = settingsData.getString("start");
                                }
                                String end = "";
                                if (settingsData.has("end")) {
                                    end = settingsData.getString("end");
                                }
                                // Joined with a comma and space, e.g. start "1" and end "10" give
                                // "1, 10", and both missing give ", ".
                                formFieldSettingBean.setRange(start + ", " + end);
                                formFieldSettingBean.setStartAtOne(field.isStartScaleOne() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));

                                // Extreme labels come from the field's JSON form rather than from
                                // the parsed settings. Without settingsJson or an "en" entry the
                                // choices stay an empty array. If "en" has no "choices", get
                                // returns null and the null check below skips the loop.
                                JsonNode settingsJson1 = field.toJson().get("settingsJson");
                                ArrayNode choices = JsonNodeFactory.instance.arrayNode();
                                if (null != settingsJson1 && settingsJson1.get("en") != null) {
                                    choices = (ArrayNode) settingsJson1.get("en").get("choices");
                                }
                                List<String> choicesList = new ArrayList<>();
                                if (choices != null) {
                                    for (JsonNode choice : choices) {
                                        String choiceName = choice.get("name") != null ? choice.get("name").toString() : "";
                                        choicesList.add(choiceName.replaceAll("^\"|\"$", ""));
                                    }
                                }
                                // e.g. choices "Poor" and "Great" give "Poor, Great", and no
                                // choices give "".
                                formFieldSettingBean.setExtremeLabels(String.join(", ", choicesList));

                                formFieldSettingBean.setInstructions(instructions);
                                formFieldSettingBean.setIsMandatory(isMandetory);
                                formFieldSettingBean.setAddCommentBox(field.isAddCommentBox() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));
                                formFieldSettingBean.setScore(field.isScorable() ? i18n.getText("upraise.yes.text") : i18n.getText("upraise.no.text"));
                                // ImportObjectives still reports score above but never gets a
                                // weightage here.
                                if (field.getType().equals("OpinionScale")) {
                                    if (field.isScorable()) {
                                        formFieldSettingBean.setWeightage(weightage);
                                    }
                                }
                            }
                            // Only fields whose settings parsed reach this point and are added to
                            // the tab.
                            fieldBean.setQuestionName(quetion);
                            fieldBean.setSettings(formFieldSettingBean);
                            fieldsBean.add(fieldBean);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                tab.setFields(fieldsBean);
                tabs.add(tab);
            }
        }
        f.setTabs(tabs);
        return f;
    }
}
