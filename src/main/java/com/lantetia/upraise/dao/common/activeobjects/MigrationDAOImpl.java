/*
 * Read-only probes over the plugin's Active Objects tables, each answering whether stored data
 * still has a shape that some migration step must handle. Every public method runs one or a few
 * count or find queries through the shared ActiveObjects handle and reduces the result to a
 * boolean; nothing is written. The methods do not depend on each other and can be called in any
 * order, sharing only the injected handle. Each one catches every exception and reports false, so
 * a failed query reads the same as "nothing to migrate".
 */
package com.lantetia.upraise.dao.common.activeobjects;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.common.MigrationDAO;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackLabelMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.UpraiseProperties;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionReminderMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.form.activeobjects.FieldMapping;
import com.lantetia.upraise.models.form.activeobjects.FormLabelMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;
import com.lantetia.upraise.models.form.activeobjects.FormTemplateMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLabelMapping;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.workflow.activeobjects.CurrentStepMapping;
import com.lantetia.upraise.models.workflow.activeobjects.HistoryStepMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class MigrationDAOImpl implements MigrationDAO
{
    /**
     * Single database entry point for every query below; assigned once in the constructor and
     * never changed.
     */
    private final ActiveObjects ao;

    public MigrationDAOImpl(ActiveObjects ao)
    {
        // Fail at construction on a null handle: every check method catches Exception, so a null
        // handle found later would only show up as a silent false.
        this.ao = Preconditions.checkNotNull(ao);
    }
    
    @Override
    public boolean checkRoleIsEmpty() 
    {
        try 
        {   
            // Any single role row with a null ROLE_ID is enough; the ternary is just count > 0.
            final int fdbkCount = ao.count(UserRoleMapping.class, Query.select().where("ROLE_ID IS NULL"));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            // Any exception, a database error included, becomes false, which callers cannot tell
            // apart from a table with no matching rows.
            return false;
        }
    }

    @Override
    public boolean checkFeedbackVisibility() 
    {
        try 
        {
            // Only rows whose SHARED_WITH is exactly 4 are counted; other values and null are not.
            final int fdbkCount = ao.count(FeedbackMapping.class, Query.select().where("SHARED_WITH = ?", 4));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFeedbackCreator() 
    {
        try 
        {
            // True as soon as one feedback row has no creator ID.
            final int fdbkCount = ao.count(FeedbackMapping.class, Query.select().where("FEEDBACK_CREATOR_ID IS NULL"));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFeedbackReciver() 
    {
        try 
        {
            // Same test as the creator check, on the receiver ID column.
            final int fdbkCount = ao.count(FeedbackMapping.class, Query.select().where("FEEDBACK_RECEIVER_ID IS NULL"));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFeedbackSharedUser() 
    {
        try 
        {
            // Looks at sharing rows rather than feedback rows: true when any sharing row has no
            // user ID.
            final int fdbkCount = ao.count(FeedbackSharingMapping.class, Query.select().where("USER_ID IS NULL"));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFeedbackRequestForUser() 
    {
        try 
        {
            // True when any feedback request lacks the user it is for.
            final int fdbkCount = ao.count(FeedbackRequestMapping.class, Query.select().where("FEEDBACK_FOR_USER_ID IS NULL"));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFeedbackRequestForReviewer() 
    {
        try 
        {
            // True when any feedback request lacks a reviewer user ID.
            final int fdbkCount = ao.count(FeedbackRequestMapping.class, Query.select().where("REVIEWER_USER_ID IS NULL"));
            return (fdbkCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkLabelAssociativity() 
    {
        try 
        {
            // IDs of labels with at least one feedback link; the inner join leaves out labels with
            // no link, and a label linked several times appears several times in the array but
            // once in the set.
            Set feedbackLabels = new HashSet();
            final Query q1 = Query.select().alias(LabelMapping.class, "l").alias(FeedbackLabelMapping.class, "fl")
                    .join(FeedbackLabelMapping.class, "l.ID = fl.LABEL_ID");
            LabelMapping[] labels = ao.find(LabelMapping.class, q1);
            for (LabelMapping l : labels)
            {
                // The ID is widened to long before boxing, so all three sets hold Long values;
                // retainAll below compares with equals, and an Integer never equals a Long of the
                // same number.
                feedbackLabels.add((long)l.getID());
            }
            
            Set objectiveLabels = new HashSet();
            // Objective links count only when OBJECTIVE_ID is set, so link rows with a null
            // objective do not mark their label.
            final Query q2 = Query.select().alias(LabelMapping.class, "l").alias(ObjectiveLabelMapping.class, "ol")
                    .join(ObjectiveLabelMapping.class, "l.ID = ol.LABEL_ID").where("ol.OBJECTIVE_ID IS NOT NULL");
            LabelMapping[] objLabels = ao.find(LabelMapping.class, q2);
            for (LabelMapping l : objLabels)
            {
                objectiveLabels.add((long)l.getID());
            }

            Set teamTypes = new HashSet();
            // Labels used by teams, joined through the team's own LABEL_ID column rather than a
            // separate link table.
            final Query q3 = Query.select().alias(LabelMapping.class, "l").alias(TeamMapping.class, "t")
                    .join(TeamMapping.class, "l.ID = t.LABEL_ID");
            LabelMapping[] teamLabels = ao.find(LabelMapping.class, q3);
            for (LabelMapping l : teamLabels)
            {
                teamTypes.add((long)l.getID());
            }

            // a label shared by any two of feedback, objectives and teams needs migration
            Set h_set = new HashSet(feedbackLabels);
            // Intersection gives the same result in either order, so the method returns true
            // exactly when some label ID lies in at least two of the three sets. Example: feedback
            // {1,2}, objectives {2,5}, teams {7} gives {2} here, so true.
            h_set.retainAll(objectiveLabels);
            if (h_set.size() > 0)
            {
                return true;
            }
            else 
            {
                // A fresh copy is taken before every retainAll because retainAll shrinks the set
                // it is called on; intersecting feedbackLabels in place would corrupt it for the
                // later pairs.
                h_set = new HashSet(feedbackLabels);
                h_set.retainAll(teamTypes);
                if (h_set.size() > 0)
                {
                    return true;
                }
                else 
                {
                    h_set = new HashSet(objectiveLabels);
                    h_set.retainAll(feedbackLabels);
                    if (h_set.size() > 0)
                    {
                        return true;
                    }
                    else 
                    {
                        // Example: feedback {1}, objectives {5}, teams {5}: the earlier pairs are
                        // empty, this one gives {5}, so true.
                        h_set = new HashSet(objectiveLabels);
                        h_set.retainAll(teamTypes);
                        if (h_set.size() > 0)
                        {
                            return true;
                        }
                        else 
                        {
                            h_set = new HashSet(teamTypes);
                            h_set.retainAll(feedbackLabels);
                            if (h_set.size() > 0)
                            {
                                return true;
                            }
                            else 
                            {
                                h_set = new HashSet(teamTypes);
                                h_set.retainAll(objectiveLabels);
                                // Reached only when no pair shared an ID, including when all three
                                // sets are empty; the result is then false.
                                return (h_set.size()>0)?true:false;
                            }
                        }
                    }
                }
            }    
        }
        catch (Exception ex) 
        {
            // A failed join or find reports false, like every other check here.
            return false;
        }
    }

    @Override
    public boolean checkFeedbackLabel() 
    {
        try 
        {
            // Counts joined rows for feedback-linked labels whose TYPE is not 3; only whether the
            // count is above zero matters, so several links to one label do not change the answer.
            Query q1 = Query.select().alias(LabelMapping.class, "l").alias(FeedbackLabelMapping.class, "fl")
                    .join(FeedbackLabelMapping.class, "l.ID = fl.LABEL_ID").where("l.TYPE != ?", 3);
            int count = ao.count(LabelMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkObjectiveLabel() 
    {
        try 
        {
            // Needs both conditions: a TYPE other than 2 and a link with a real objective. In SQL
            // a null TYPE makes != unknown, so labels with null TYPE are not counted here or in
            // the sibling checks.
            Query q2 = Query.select().alias(LabelMapping.class, "l").alias(ObjectiveLabelMapping.class, "ol")
                    .join(ObjectiveLabelMapping.class, "l.ID = ol.LABEL_ID").where("l.TYPE != ? AND ol.OBJECTIVE_ID IS NOT NULL", 2);
            int count = ao.count(LabelMapping.class, q2);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkTeamType() 
    {
        try 
        {
            // Same pattern for team labels, flagging any team label whose TYPE is not 1.
            Query q3 = Query.select().alias(LabelMapping.class, "l").alias(TeamMapping.class, "t")
                    .join(TeamMapping.class, "l.ID = t.LABEL_ID").where("l.TYPE != ?", 1);
            int count = ao.count(LabelMapping.class, q3);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkTeamGroup() 
    {
        try 
        {
            // Only teams with a non-null group column are loaded; their values are then scanned in
            // memory because the test depends on Team.isBase64, not on SQL.
            TeamMapping[] mapping = ao.find(TeamMapping.class, Query.select().where("JIRA_GROUPS IS NOT NULL"));
            if (mapping!=null && mapping.length>0)
            {
                for (TeamMapping teamMapping : mapping)
                {
                    // isNotBlank already rejects null and whitespace-only values, so split never
                    // sees them.
                    if (StringUtils.isNotBlank(teamMapping.getJiraGroups()) && teamMapping.getJiraGroups() != null)
                    {
                        // split drops trailing empty strings; for a value like "g1,,g2" the empty
                        // middle entry is skipped by the blank test below.
                        String[] jiraGroups = teamMapping.getJiraGroups().split(",");
                        for (String jg : jiraGroups)
                        {
                            if (StringUtils.isNotBlank(jg))
                            {
                                // Each entry is trimmed before the test, so spaces around commas
                                // do not matter; entries Team.isBase64 accepts are passed over,
                                // and the first one it rejects ends the scan with true.
                                if (Team.isBase64(jg.trim()))
                                {
                                    continue;
                                }
                                else 
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // False when no team exists with a group value or every non-blank entry passed
            // isBase64.
            return false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
    
    @Override
    public boolean checkUserStatus() 
    {
        try 
        {
            // True when any user row has a null STATUS.
            final int usrCount = ao.count(UserMapping.class, Query.select().where("STATUS IS NULL"));
            return (usrCount>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkIssueProjectRestriction() 
    {
        try 
        {
            // Only the first row with this key is read; any further rows with the same key are
            // ignored.
            UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", "issue_panel_enabled_exceptions"));
            if (props!=null && props.length>0)
            {
                String value = props[0].getValue();
                // contains is case-sensitive and matches anywhere in the value, so "a PROJ_START
                // b" gives true while "proj_start" gives false; a blank value gives false.
                if (StringUtils.isNotBlank(value) && value.contains("PROJ_START"))
                {
                    return true;
                }
                else 
                {
                    return false;
                }
            }
            return false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFeedbackProjectRestriction() 
    {
        try 
        {
            // Same marker test as the issue-panel check, on the feedback setting's key.
            UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", "cf_enabled_exceptions"));
            if (props!=null && props.length>0)
            {
                String value = props[0].getValue();
                if (StringUtils.isNotBlank(value) && value.contains("PROJ_START"))
                {
                    return true;
                }
                else 
                {
                    return false;
                }
            }
            return false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
    
    @Override
    public boolean checkOkrProjectRestriction() 
    {
        try 
        {
            // Same marker test again, on the OKR setting's key.
            UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", "okr_enabled_exceptions"));
            if (props!=null && props.length>0)
            {
                String value = props[0].getValue();
                if (StringUtils.isNotBlank(value) && value.contains("PROJ_START"))
                {
                    return true;
                }
                else 
                {
                    return false;
                }
            }
            return false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFormWorkflowNames()
    {
        try
        {
            // The column name goes through DaoHelper.quote with the handle and is spliced into the
            // SQL text; only the names being compared are passed as ? parameters.
            final String nameColumn = DaoHelper.quote("NAME", ao);
            // LOWER on both sides makes the match ignore case, so a stored "assign to upraise
            // admin" matches the first parameter.
            WorkflowMapping[] workflowMapping = ao.find(WorkflowMapping.class,
                    Query.select().where("LOWER(" + nameColumn + ")"
                        + " = LOWER(?) OR LOWER(" + nameColumn + ")"
                        + " = LOWER(?) OR LOWER(" + nameColumn + ")"
                        + " = LOWER(?) OR LOWER(" + nameColumn + ")"
                        + " = LOWER(?)",
                            "Assign to UpRaise Admin", "Zu UpRaise Admin zuweisen",
                            "Assign to Reviewer's Manager", "Assign_to_UpRaise_Admin_360_Review"));
            if (workflowMapping.length > 0)
            {
                WorkflowMapping[] mappings = workflowMapping;
                int length = mappings.length;
                int i = 0;
                // Only a name exactly equal to the all-lowercase 360 form lets the loop move to
                // the next row; any other matched name returns true at once. Example: rows
                // ["assign_to_upraise_admin_360_review", "Assign to Reviewer's Manager"] skip the
                // first and return true on the second.
                while (i < length)
                {
                    WorkflowMapping workflowEntryMapping2 = mappings[i];
                    if (workflowEntryMapping2.getName().equals("assign_to_upraise_admin_360_review"))
                    {
                        i++;
                        continue;
                    } else if (workflowEntryMapping2.getName().equals("Assign_to_UpRaise_Admin_360_Review"))
                    {
                        return true;
                    }
                    else
                    {
                        return true;
                    }
                }
            }
            // Reached only when every matching workflow row held the exact lowercase form, or none
            // matched; the same four names are then checked against workflow entries.
            WorkflowEntryMapping[] workflowEntryMapping = ao.find(WorkflowEntryMapping.class,
                    Query.select().where("LOWER(" + nameColumn + ")"
                            + " = LOWER(?) OR LOWER(" + nameColumn + ")"
                            + " = LOWER(?) OR LOWER(" + nameColumn + ")"
                            + " = LOWER(?) OR LOWER(" + nameColumn + ")"
                            + " = LOWER(?)",
                    "Assign to UpRaise Admin", "Zu UpRaise Admin zuweisen",
                    "Assign to Reviewer's Manager", "Assign_to_UpRaise_Admin_360_Review"));
            if (workflowEntryMapping.length > 0)
            {
                WorkflowEntryMapping[] mappings = workflowEntryMapping;
                int length = mappings.length;
                int i = 0;
                while (i < length)
                {
                    WorkflowEntryMapping workflowEntryMapping2 = mappings[i];
                    // Same rule as for workflows: an entry keeps the scan going only when its name
                    // is exactly the lowercase 360 form.
                    if (workflowEntryMapping2.getName().equals("assign_to_upraise_admin_360_review"))
                    {
                        i++;
                        continue;
                    } else if (workflowEntryMapping2.getName().equals("Assign_to_UpRaise_Admin_360_Review"))
                    {
                        return true;
                    }
                    else
                    {
                        return true;
                    }
                }
            }
            
            // False when both tables hold only the exact lowercase form or no matching name at
            // all.
            return false;
           }
        catch (Exception ex)
        {
            return false;
        }
    }
    
  @Override
    public boolean checkFormLabel() 
    {
        try 
        {
            // Flags form-linked labels whose TYPE is not 4, as the feedback, objective and team
            // checks do with their own values.
            Query q1 = Query.select().alias(LabelMapping.class, "l").alias(FormLabelMapping.class, "fl")
                    .join(FormLabelMapping.class, "l.ID = fl.LABEL_ID").where("l.TYPE != ?", 4);
            int count = ao.count(LabelMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

  @Override
    public boolean checkFrmTempCreatedByModifiedBy() 
    {
        try 
        {
            final String createdByColumn = DaoHelper.quote("CREATED_BY", ao);
            final String modifiedByColumn = DaoHelper.quote("MODIFIED_BY", ao);
            // Either column equal to "NA" in any case, such as "na" or "Na", marks the template.
            Query q1 = Query.select().where("LOWER("+createdByColumn+") = LOWER(?) OR LOWER("+modifiedByColumn+") = LOWER(?)", "NA", "NA");
            int count = ao.count(FormTemplateMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
  
    @Override
    public boolean checkFrmTemp360InternalName() 
    {
        try 
        {
            final String internalNameColumn = DaoHelper.quote("INTERNAL_NAME", ao);
            // Case-insensitive, so "RAW_360_REVIEW" is counted too.
            Query q1 = Query.select().where("LOWER("+internalNameColumn+") = LOWER(?)", "raw_360_review");
            int count = ao.count(FormTemplateMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrmTempTemplateType() 
    {
        try 
        {
            // True when any template has a null template type.
            Query q1 = Query.select().where("TEMPLATE_TYPE_ID IS NULL");
            int count = ao.count(FormTemplateMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFormModifiedBy() 
    {
        try 
        {
            // All three conditions must hold: a modified-by text, no modified-by user ID, and text
            // other than "System". A null MODIFIED_BY is excluded by the first condition.
            Query q1 = Query.select().where("MODIFIED_BY IS NOT NULL AND MODIFIED_BY_USER_ID IS NULL AND MODIFIED_BY != ?", "System");
            int count = ao.count(FormMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFormStatus() 
    {
        try 
        {
            // Only rows whose STATUS is exactly 1 are counted.
            Query q1 = Query.select().where("STATUS = ?", 1);
            int count = ao.count(FormMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
    
    @Override
    public boolean checkFrmFieldSettingForYesNo() 
    {
        try 
        {
        	final String typeColumn = DaoHelper.quote("TYPE", ao);
        	final String settingsColumn = DaoHelper.quote("SETTINGS", ao);
            // The pattern has % on both sides, so a settings text such as {"x":1,"choices":["Y"]}
            // matches because it contains ,"choices":[ somewhere; the TYPE test ignores case.
            Query q1 = Query.select().where("LOWER("+typeColumn+") = LOWER(?) AND LOWER("+settingsColumn+") LIKE LOWER(?)", 
                    "YesNo", "%,\"choices\":[%");
            int count = ao.count(FieldMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrmDistributionAnonymity() 
    {
        try 
        {
            // Needs a positive ANONYMITY together with a null ANONYMITY_SETTING; rows with 0 are
            // not counted whatever their setting.
            Query q1 = Query.select().where("ANONYMITY > ? AND ANONYMITY_SETTING IS NULL", 0);
            int count = ao.count(DistributionMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrmDistributionReminders() 
    {
        try 
        {
            // Distributions whose REMINDERS text is non-empty; a null REMINDERS is not counted
            // because comparing null with <> is not true.
            Query q1 = Query.select().where("REMINDERS <> ?", "");
            final int count = ao.count(DistributionMapping.class, q1);
            
            // distributions with reminder text but without reminder rows still need migrating
            Query q2 = Query.select().alias(DistributionReminderMapping.class, "dr").alias(DistributionMapping.class, "d")
                    .join(DistributionMapping.class, "dr.DISTRIBUTION_ID = d.ID")
                    .where("d.REMINDERS <> ?", "");
            // The set keeps each distribution once however many reminder rows it has, so its size
            // is the number of such distributions that already have reminder rows.
            final Set uniqueDistIds = new HashSet();
            DistributionReminderMapping[] reminders = ao.find(DistributionReminderMapping.class, q2);
            for (DistributionReminderMapping r : reminders)
            {
                uniqueDistIds.add(r.getDistribution().getID());
            }
            
            // Example: 3 distributions with reminder text, and reminder rows for distribution 10
            // twice and 11 once: the set is {10,11}, 2 differs from 3, so true. Equal sizes give
            // false.
            if (count==uniqueDistIds.size())
            {
                return false;
            }
            return true;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrmDistributionUserFormId() 
    {
        try 
        {
            // True when any distribution-user row has no FORM_ID.
            Query q1 = Query.select().where("FORM_ID IS NULL");
            int count = ao.count(DistributionUserMapping.class, q1);
            return (count>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrmTeamMemberWorkflow() 
    {
        try
        {
            // Matches current steps of the named workflow entry at action 19 and step 1; a hit
            // returns true and skips the history query.
            Query selfQuery = Query.select().alias(CurrentStepMapping.class, "cs")
                    .alias(WorkflowEntryMapping.class, "wem").join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "performance_review_self_first", 19, 1);
            int count = ao.count(CurrentStepMapping.class, selfQuery);
            if (count>0)
            {
                return true;
            }
            
            // The history table reuses the alias "cs" so the where clause stays the same as in the
            // current-step query.
            Query selfQuery1 = Query.select().alias(HistoryStepMapping.class, "cs").alias(WorkflowEntryMapping.class, "wem")
                    .join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "performance_review_self_first", 19, 1);
            int count1 = ao.count(HistoryStepMapping.class, selfQuery1);
            // False only when both the current-step and the history-step counts are zero.
            return (count1>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrm360Workflow() 
    {
        try
        {
            // Same two-stage test for the named 360 entry at action 5 and step 4: current steps
            // first, history steps only when none matched.
            Query threeSixteeQuery = Query.select().alias(CurrentStepMapping.class, "cs")
                    .alias(WorkflowEntryMapping.class, "wem").join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "assign_to_upraise_admin_360_review", 5, 4);
            int count = ao.count(CurrentStepMapping.class, threeSixteeQuery);
            if (count>0)
            {
                return true;
            }
            
            Query threeSixteeQuery1 = Query.select().alias(HistoryStepMapping.class, "cs").alias(WorkflowEntryMapping.class, "wem")
                    .join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "assign_to_upraise_admin_360_review", 5, 4);
            // True when any history step of that entry has the same action and step pair.
            int count1 = ao.count(HistoryStepMapping.class, threeSixteeQuery1);
            return (count1>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }

    @Override
    public boolean checkFrmReviewersManagerWorkflow() 
    {
        try
        {
            // Same two-stage test for the named reviewer-manager entry, using action 7 and step 5.
            Query threeSixteeQuery = Query.select().alias(CurrentStepMapping.class, "cs")
                    .alias(WorkflowEntryMapping.class, "wem").join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "assign_to_reviewer_manager", 7, 5);
            int count = ao.count(CurrentStepMapping.class, threeSixteeQuery);
            if (count>0)
            {
                return true;
            }
            
            Query threeSixteeQuery1 = Query.select().alias(HistoryStepMapping.class, "cs").alias(WorkflowEntryMapping.class, "wem")
                    .join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "assign_to_reviewer_manager", 7, 5);
            int count1 = ao.count(HistoryStepMapping.class, threeSixteeQuery1);
            return (count1>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
    
    @Override
    public boolean checkFrmUpRaiseAdminWorkflow() 
    {
        try
        {
            // Same action 5 and step 4 as the 360 check, but joined to a differently named entry,
            // so the two checks count separate rows.
            Query threeSixteeQuery = Query.select().alias(CurrentStepMapping.class, "cs")
                    .alias(WorkflowEntryMapping.class, "wem").join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "assign_to_upraise_admin", 5, 4);
            int count = ao.count(CurrentStepMapping.class, threeSixteeQuery);
            if (count>0)
            {
                return true;
            }
            
            Query threeSixteeQuery1 = Query.select().alias(HistoryStepMapping.class, "cs").alias(WorkflowEntryMapping.class, "wem")
                    .join(WorkflowEntryMapping.class, "cs.WORKFLOW_ENTRY_ID = wem.ID")
                    .where("wem.NAME = ? AND cs.ACTION_ID = ? AND cs.STEP_ID = ?", "assign_to_upraise_admin", 5, 4);
            // Falls back to history steps; any matching row there gives true.
            int count1 = ao.count(HistoryStepMapping.class, threeSixteeQuery1);
            return (count1>0)?true:false;
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
}
