/*
 * Converts ObjectiveCycle models into REST beans for the OKR cycle endpoints. The list overload
 * keeps only cycles flagged not deleted, builds each one through build, and wraps them in a base
 * bean that also carries Jira's date-time and date formats. The single overload builds one cycle
 * and puts those formats on the cycle bean itself. build copies the plain fields, turns the
 * numeric status into a localised label, resolves the creator and modifier into short user beans,
 * and flattens the grading settings JSON into a type label and a comma-separated value string. The
 * builder holds only its injected services, so one instance can serve every request.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ObjectiveCycleBeanBuilder {
    /**
     * Resolves the localised labels for cycle status and grading type.
     */
    private final I18nResolver i18n;
    private final UserService userService;
    private final UserBeanBuilder userBeanBuilder;
    

    public ObjectiveCycleBeanBuilder(I18nResolver i18n, UserService userService,UserBeanBuilder userBeanBuilder) {
        this.i18n = i18n;
        this.userService = userService;
        this.userBeanBuilder = userBeanBuilder;
    }
    
    /**
     * Returns a base bean whose cycles list is empty, not null, when the input is null or empty;
     * the two date formats are set either way.
     */
    public ObjectiveCycleBaseBean buildObjectiveCycles(List<ObjectiveCycle> cycles)
    {   
        List<ObjectiveCycleBean> result = new ArrayList<ObjectiveCycleBean>();
        if(cycles != null && !cycles.isEmpty())
        {
            for(ObjectiveCycle cycle : cycles)
            {
                // Only an isDeleted value of exactly Boolean.FALSE passes, so a cycle whose flag
                // is null is left out along with the deleted ones.
                if(Boolean.FALSE.equals(cycle.getIsDeleted()))
                {
                    final ObjectiveCycleBean bean = build(cycle);
                    result.add(bean);
                }
            }    
        }
        
        ObjectiveCycleBaseBean baseBean = new ObjectiveCycleBaseBean();
        
        // Read from Jira's application properties on every call, so a change to the look-and-feel
        // date settings shows up in the next response.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        
        baseBean.setDateTimeFormat(dateTimeFormat);
        baseBean.setDateFormat(dateFormat); 
        baseBean.setCycles(result);
        return baseBean;
    }
    
     /**
      * Unlike the list overload, this does not check the deleted flag; ObjectiveCycleResource
      * rejects deleted cycles before calling it.
      */
     public ObjectiveCycleBean buildObjectiveCycles(ObjectiveCycle cycle)
    {
        final ObjectiveCycleBean bean = build(cycle);
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        
        bean.setDateTimeFormat(dateTimeFormat);
        bean.setDateFormat(dateFormat); 

        return bean;
    }    
     
     /**
      * Maps a status code to its i18n label: 1 active, 2 scheduled, 0 pending review, 5 ready to
      * close, 3 reviewed/closed, 4 archived. Comparing through Integer.valueOf(...).equals lets a
      * null code fall through every branch, and null or any other code yields the empty string.
      */
     private String getCycleStatus(Integer cycleStatus)
     {
         String status = "";
         if (Integer.valueOf(1).equals(cycleStatus))
         {
             status = i18n.getText("upraise.cycle.active.text");
         }
         else if (Integer.valueOf(2).equals(cycleStatus))
         {     
             status = i18n.getText("upraise.cycle.scheduled.text");
         }
         else if (Integer.valueOf(0).equals(cycleStatus))
         {
              status = i18n.getText("upraise.cycle.pending.review.text");
         }
         else if (Integer.valueOf(5).equals(cycleStatus))
         {
             status = i18n.getText("upraise.cycle.ready.to.close.text");
         }
         else if (Integer.valueOf(3).equals(cycleStatus))
         {
             status = i18n.getText("upraise.cycle.reviewed.closed.text");
         }
         else if (Integer.valueOf(4).equals(cycleStatus))
         {
             status = i18n.getText("upraise.cycle.archived.text");
         }
         
         return status;
     }
     
    public ObjectiveCycleBean build(ObjectiveCycle cycle)
    {   
        final ObjectiveCycleBean bean = new ObjectiveCycleBean();
        bean.setId(cycle.getId());
        bean.setTitle(cycle.getTitle());
        bean.setStartDate(cycle.getStartDate());
        bean.setEndDate(cycle.getEndDate());
        
         // The status must be non-null here because longValue is called on it; the bean pairs the
         // raw code with its label, so status 2 becomes id 2 with the scheduled text.
         bean.setStatus(new IdNameBean(cycle.getStatus().longValue(),getCycleStatus(cycle.getStatus())));

        
        bean.setDuration(cycle.getDuration()); 
        
        if(cycle.getCreatedBy() != null)
        {   
            String _createdBy = null;
            // A creator recorded as "NA" is looked up under the key "System" instead.
            if(cycle.getCreatedBy().equals("NA"))
            {
                _createdBy = "System";
            }
            else
            {
                _createdBy = cycle.getCreatedBy();
            }
            // applicationUser is null when no Jira user has that key; findJiraUser then receives
            // the key string itself as the fallback identifier.
            final ApplicationUser applicationUser = StaticAccessor.getUserManagerService().getUserByKey(_createdBy);
            final UserDetails user = userService.findJiraUser(applicationUser, (applicationUser!=null?
                    applicationUser.getKey() : _createdBy));
            // buildShort receives the stored value, so an "NA" creator keeps "NA" as its
            // identifier while its user details come from the "System" lookup.
            bean.setCreatedBy(userBeanBuilder.buildShort(cycle.getCreatedBy(), null,user)); 
        }
        bean.setCreated(cycle.getCreated());
        
        // Same resolution as for the creator, including the "NA" to "System" substitution; a null
        // modifier leaves modifiedBy unset, while modified is still copied.
        if(cycle.getModifiedBy() != null)
        {   
            String _modifiedBy = null;
            if(cycle.getModifiedBy().equals("NA"))
            {
                _modifiedBy = "System";
            }
            else
            {
                _modifiedBy = cycle.getModifiedBy();
            }
            final ApplicationUser applicationUser = StaticAccessor.getUserManagerService().getUserByKey(_modifiedBy);
            final UserDetails user = userService.findJiraUser(applicationUser, (applicationUser!=null?
                    applicationUser.getKey() : _modifiedBy) );
            bean.setModifiedBy(userBeanBuilder.buildShort(cycle.getModifiedBy(), null,user)); 
        }
        bean.setModified(cycle.getModified()); 
        
        // Type and values stay empty strings when the grading type matches none of the three
        // constants.
        GradingSettingsBean beanGradingSettings = new GradingSettingsBean();
        String gradingType = "";
        StringBuilder gradingValue = new StringBuilder();
        // getGradingType must be non-null because intValue is called on it.
        if(cycle.getGradingType().intValue() == Constants.OBJECTIVE_GRADING_TYPE_RADIO)
        {
            gradingType = i18n.getText("upraise.radio.btn");
            JsonNode json = cycle.getGradingSettingsJson();
            
            // Each choice name is a JSON text node whose toString includes the surrounding quotes,
            // and the substring strips the first and last character. For choices Yes and No with
            // size 2 the result is "Yes, No, size:2".
            for(JsonNode j : json.get("choices"))
            {                
                gradingValue.append(j.get("name").toString().substring(1, j.get("name").toString().length() - 1));
                gradingValue.append(", ");
            }
            
            gradingValue.append("size:");
            // size is appended as the node's JSON text, so a number appears bare while a string
            // value would keep its quotes.
            gradingValue.append(json.get("size"));
        }
        else if(cycle.getGradingType().intValue() == Constants.OBJECTIVE_GRADING_TYPE_SCALE)
        {
            gradingType = i18n.getText("upraise.opinion.scale");
            // Produces start, end and size, so start Low, end High and size 5 give "Low, High,
            // size:5"; the quote stripping assumes start and end are JSON strings.
            JsonNode json = cycle.getGradingSettingsJson();
            //{"start": "poo","end": "hug","size": 5}
            gradingValue.append(json.get("start").toString().substring(1, json.get("start").toString().length() - 1));
            gradingValue.append(", ");
            gradingValue.append(json.get("end").toString().substring(1, json.get("end").toString().length() - 1));
            gradingValue.append(", size:"); 
            gradingValue.append(json.get("size"));
            
        }
        else if(cycle.getGradingType().intValue() == Constants.OBJECTIVE_GRADING_TYPE_NONE)
        {
            // No settings are read for this type, so values stays empty.
            gradingType = i18n.getText("upraise.none.text");
        }
        
        beanGradingSettings.setType(gradingType);
        beanGradingSettings.setValues(gradingValue.toString());
        bean.setGradingSettings(beanGradingSettings);
        
        return bean;
    }
}
