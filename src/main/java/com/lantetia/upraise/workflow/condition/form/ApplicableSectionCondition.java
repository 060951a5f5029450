/*
 * Passes when the section id in the for.section argument is one of the sections in the
 * editableSections transient list.
 */
package com.lantetia.upraise.workflow.condition.form;

import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ApplicableSectionCondition implements Condition {
    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        String sectionIdStr = (String) args.get("for.section");
        boolean result = false;
        try {
            // A missing or blank argument fails at once.
            if (!StringUtils.isNotBlank(sectionIdStr)) {
                return false;
            }
            // A non-numeric value such as "abc" throws here, and the empty catch leaves the result
            // false.
            int sectionId = Integer.parseInt(sectionIdStr);
            List<FormQuestionSectionsEnum> sections = (List<FormQuestionSectionsEnum>) transientVars.get("editableSections");
            // A null or empty section list leaves the result false without looking up the enum.
            if (sections != null && sections.size() > 0) {
                result = sections.contains(FormQuestionSectionsEnum.getForId(sectionId));
            }
        } catch (Exception e) {

        }
        return result;
    }
}
