/*
 * Builds the grades view of one objective for a given viewer. Grades are filtered by objective
 * status and viewer, then handled in two passes. Objective-level grades, which have no key-result
 * id, each become one ObjectiveGradeBean for their creator; key-result grades are then attached as
 * KeyResultBeans to the entry of the same creator. Grade values are rendered with the objective's
 * own grading type and settings, or the cycle's when the objective has none, and the result is
 * wrapped with Jira's date-time and date formats.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectiveGradeBeanBuilder {

    private final UserBeanBuilder userBeanBuilder;
    private final KeyResultBeanBuilder krBeanBuilder;
    private final UserService userService; 
    private final ObjectiveHelper objectiveHelper;

    public ObjectiveGradeBeanBuilder(UserBeanBuilder userBeanBuilder, KeyResultBeanBuilder krBeanBuilder,
            UserService userService,ObjectiveHelper objectiveHelper) {
        this.userBeanBuilder = userBeanBuilder;        
        this.krBeanBuilder = krBeanBuilder;
        this.userService = userService; 
        this.objectiveHelper = objectiveHelper;
    }
    
    /**
     * Returns an empty list in place of a null iterable.
     * 
     * @param iterable
     * @return iterable
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }
    
    /**
     * loggedInUser must be non-null when the objective is ready for grading, because its username
     * is compared with each grade's creator. A key-result grade appears only if the same creator
     * also has a visible objective-level grade; without such an entry it is not output.
     */
    public ObjectiveGradeBaseBean build(Objective obj, User loggedInUser)
    {
        ObjectiveGradeItemBean bean;
        ObjectiveGradeDetailsBean objective;
        GradeDetailsBean grades;        
        KeyResultBean krBean;        
        List<ObjectiveGradeBean> objGradeBean = new ArrayList<ObjectiveGradeBean>(); 
        // Ids of visible key-result grades, kept for the second pass so that every creator's entry
        // exists before key results are attached to it.
        List<Long> gradesIds =  new ArrayList<Long>(); 
        
        objectiveHelper.setOwnerDetails(true, true, obj); 
        
        int gradingType; 
        String gradingSettings;
        // The choice hinges on grading settings alone: an objective with its own settings also
        // uses its own type, otherwise both come from the cycle.
        if(obj.getGradingSettings() != null)
        {
            gradingType = obj.getGradingType();
            gradingSettings = obj.getGradingSettings();
        }
        else
        {
            gradingType = obj.getObjectiveCycle().getGradingType();
            gradingSettings = obj.getObjectiveCycle().getGradingSettings();
        }
        
        for(ObjectiveGrade grade : emptyIfNull(obj.getObjectiveGrades()))
        {   
            // Statuses other than completed, carried forward and ready for grading leave the flag
            // false, so no grades are shown for them.
            boolean flag = false;
            
            /* In status 3 or 6 all grades are visible */
            if(obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_COMPLETED ||
               obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_CARRIED_FORWARD)
            {
                flag = true;
            }
            /* In status 5 only grades created by the logged-in user are visible */
            else if(obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING && 
                    (grade.getCreator().equals(loggedInUser.getUsername())))
            {
                flag = true;
            }
            
            if(flag)
            {
                // A null okrId marks a grade given to the objective itself; grades with an okrId
                // belong to a key result and are deferred.
                if(grade.getOkrId() == null)
                {
                    ObjectiveGradeBean item = new ObjectiveGradeBean();
                    bean = new ObjectiveGradeItemBean();
                    objective = new ObjectiveGradeDetailsBean();

                    // If no Jira user has the creator key, the key itself is passed to
                    // findJiraUser.
                    final ApplicationUser applicationUser = StaticAccessor.getUserManagerService().getUserByKey(grade.getCreator());
                    final UserDetails user = userService.findJiraUser(applicationUser, (applicationUser!=null?
                            applicationUser.getKey() : grade.getCreator()));
                    UserBean creator = userBeanBuilder.buildShort(grade.getCreator(), null,user);
                    
                    bean.setUser(creator);

                    objective.setId(obj.getID());
                    objective.setName(obj.getTitle());
                    grades = new GradeDetailsBean();
                    grades.setGradedOn(grade.getCreated()); 

                    // Opinion-scale grades are shown as the raw stored number; radio and other
                    // types are converted through KeyResultBeanBuilder.getGrade with the settings
                    // chosen above.
                    if(gradingType == Constants.OBJECTIVE_GRADING_TYPE_SCALE)
                    {// Opinion scale
                        grades.setAverageGrade(grade.getGrade().toString());
                    }
                    else
                    {
                        grades.setAverageGrade(krBeanBuilder.getGrade(grade,gradingType, gradingSettings));
                    }

                    // Only the creator's direct grading comment is used; remarks stay unset when
                    // there is none.
                    final ObjectiveComment comment = obj.getDirectGradingComment(grade.getCreator());
                    if(comment != null)
                    {
                        grades.setRemarks(comment.getMessage());
                    } 
                    objective.setGrades(grades);
                    bean.setObjective(objective);

                    // Starts empty and mutable because the second pass appends this creator's
                    // key-result grades to it.
                    List<KeyResultBean> keyResults = new ArrayList<KeyResultBean>();
                    bean.setKeyResults(keyResults);
                    item.setGradedBy(bean);
                    objGradeBean.add(item);
                }
                else
                {
                   gradesIds.add(grade.getId());
                }
            }
            
        }
        
        if(gradesIds.size() > 0)
        {
          // For each deferred id the grade is found again by scanning the objective's grades, so
          // the work grows with the number of key-result grades times all grades.
          for(Long gradeId : gradesIds )
          {              
            for(ObjectiveGrade grade : emptyIfNull(obj.getObjectiveGrades()))
            {
                if(grade.getId().equals(gradeId))
                {
                    for(ObjectiveGradeBean gradeBean : objGradeBean )
                    {
                        // Entries are matched by comparing the user bean's key with the grade's
                        // creator; the first match receives the key result and the loop stops.
                        if(gradeBean.getGradedBy().getUser().getKey().equals(grade.getCreator()))
                        {
                            // If neither the key-result list nor the issue-link list holds the
                            // grade's okrId, this empty KeyResultBean is the one that gets the
                            // grades.
                            krBean = new KeyResultBean();
                            grades = new GradeDetailsBean();
                            grades.setGradedOn(grade.getCreated());   
                            // Here the value goes into grade, whereas objective-level grades use
                            // averageGrade; the conversion rule is the same.
                            if(gradingType == Constants.OBJECTIVE_GRADING_TYPE_SCALE)
                            {// Opinion scale
                                grades.setGrade(grade.getGrade().toString());
                            }
                            else
                            {
                                grades.setGrade(krBeanBuilder.getGrade(grade, gradingType, gradingSettings));
                            }
                            List<ObjectiveKeyResult> krs = obj.getObjectiveKeyResults();
                            if(krs != null)
                            {
                                for(ObjectiveKeyResult kr : krs)
                                {
                                    if(kr.getID().equals(grade.getOkrId()))
                                    {
                                        krBean = krBeanBuilder.buildShort(kr);
                                        ObjectiveComment  comment = kr.getOkrGradeComment(grade.getCreator());
                                        if(comment != null)
                                        {
                                            grades.setComment(comment.getMessage());
                                        }
                                        break;
                                    }
                                }
                            }

                            // Issue links are checked after key results, so when an
                            // ObjectiveKeyResult and an ObjectiveLink carry the same id, the
                            // link's bean and comment replace those found above.
                            List<ObjectiveLink> krLinks = obj.getObjectiveIssueLinks();

                            if(krLinks != null)
                            {
                                for(ObjectiveLink ol : krLinks)
                                {
                                    if(ol.getId().equals(grade.getOkrId()))
                                    {
                                        krBean = krBeanBuilder.buildShortIssueKR(ol,obj);
                                        ObjectiveComment comment = ol.getOkrGradeComment(grade.getCreator());
                                        if(comment != null)
                                            grades.setComment(comment.getMessage());   
                                        break;
                                    }                                   
                                }
                            }

                            krBean.setGrades(grades);
                            // Appends to the list created in the first pass, so an entry's key
                            // results keep the order in which the deferred grades were collected.
                            gradeBean.getGradedBy().getKeyResults().add(krBean); 
                            break;
                        }                       
                    }                    
                }
            }
          }
        }
        
        ObjectiveGradeBaseBean  baseBean = new ObjectiveGradeBaseBean();

        // Formats come from Jira's look-and-feel properties on each call.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        
        baseBean.setDateTimeFormat(dateTimeFormat);
        baseBean.setDateFormat(dateFormat); 
        
        baseBean.setGrades(objGradeBean);
        
        return baseBean;
    }
}
