/*
 * Serves the reports pages. Each action first runs the license check, which does its own redirect
 * and makes the action return null. It then loads the add-on's User record for the logged-in Jira
 * user and returns "unauthorisedaccess" with an error message when that user lacks the
 * view-reports permission. doUsageReport and doReportsHome only prepare state and return a view
 * name. doFilterUsageReport reads filter parameters, fills in missing dates, fetches one page of
 * usage rows from UserService, renders them through usage_report_view.vm and prints a JSON object
 * straight to the response.
 */
package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.common.UsageReport;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URReportAction extends BaseWebAction
{
    private static final long serialVersionUID = -6721620889141360248L;
    private static final Logger log = LoggerFactory.getLogger(URReportAction.class);
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final TemplateRenderer templateRenderer;
    
    public static final String USAGE_REPORT_VIEW = "usagereportview";
    /**
     * doUsageReport sets sortOrder and sortBy for the view. doFilterUsageReport reads same-named
     * request parameters into locals, so these fields stay unchanged there.
     */
    private String sortOrder;
    private String sortBy;
    public static final String REPORTS_HOME = "reportshome";
    /**
     * Overrides the base class's logged-in user; each action refreshes it from the current Jira
     * user's key before checking permissions.
     */
    private User loggedIn;

    public URReportAction(final I18nResolver i18n, final UserService userService, final LicenseChecker licenseChecker, 
            final TemplateRenderer templateRenderer) {
        this.i18n = i18n;
        this.userService = userService;
        this.licenseChecker = licenseChecker;
        this.templateRenderer = templateRenderer;
    }
    
    public String getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(final String sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public String getSortBy()
    {
        return sortBy;
    }

    public void setSortBy(final String sortBy)
    {
        this.sortBy = sortBy;
    }

    @Override
    public User getLoggedIn()
    {
        return loggedIn;
    }
    
    @Override
    public void setLoggedIn(final User loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    /**
     * Returns USAGE_REPORT_VIEW with the default sort of ascending by FULL_NAME. It loads no
     * report data itself.
     */
    public String doUsageReport() throws IOException
    {
    	if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null; // License Checker itself redirects to License Page 
    	}
    	final ApplicationUser loggedInJiraUser = getLoggedInUser();
    	this.loggedIn= userService.findByUsername(null, loggedInJiraUser.getKey());
        // On failure, errorMessage carries the localized reason for the unauthorised view to show.
        if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
            setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
    		return "unauthorisedaccess";
    	}
        sortOrder = "ASC";
        sortBy = "FULL_NAME";
        setPage("formreportsview");
        return USAGE_REPORT_VIEW;
    }

    /**
     * Runs the same license and permission checks as doUsageReport, then returns REPORTS_HOME
     * without touching the sort fields.
     */
    public String doReportsHome() throws IOException
    {
    	if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null; // License Checker itself redirects to License Page 
    	}
    	
    	final ApplicationUser loggedInJiraUser = getLoggedInUser();
    	this.loggedIn= userService.findByUsername(null, loggedInJiraUser.getKey());
    	if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
            setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
    		return "unauthorisedaccess";
    	}
        
        setPage("formreportsview");
        final ApplicationUser loggedInAppUser = getLoggedInUser();
		loggedIn = userService .findByUsername(null, loggedInAppUser.getKey());
        return REPORTS_HOME;
    }
    
    /**
     * Answers with JSON, not a view, and always returns null. Success gives "reportsHtml" and
     * "status":"success". Any exception inside the try gives HTTP 400 with "errorMessages" and
     * "stackTrace".
     */
    public String doFilterUsageReport() throws Exception {
    	if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null; // License Checker itself redirects to License Page 
    	}
    	final ApplicationUser loggedInJiraUser = getLoggedInUser();
    	this.loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
        if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
            setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
    		return "unauthorisedaccess";
    	}
        final JSONObject result = new JSONObject();
        // Set before anything is printed, so the success and error bodies both go out as JSON.
        getHttpResponse().setContentType("application/json");
        
        setPage("formreportsview");
        
        final String startDateStr = getHttpRequest().getParameter("usagereport_startdate");
        final String endDateStr = getHttpRequest().getParameter("usagereport_enddate");
        final String userIdsCsv = getHttpRequest().getParameter("usagereport_user");
        final String statusIdsCsv = getHttpRequest().getParameter("statusIds");
        String sortOrder = getHttpRequest().getParameter("sortOrder");
        String sortBy = getHttpRequest().getParameter("sortBy");
        // A missing or blank parameter falls back to the same ascending FULL_NAME sort that
        // doUsageReport uses.
        sortOrder = StringUtils.isBlank(sortOrder) ? "ASC" : sortOrder;
        sortBy = StringUtils.isBlank(sortBy) ? "FULL_NAME" : sortBy;
        
        Date startDate = null, endDate = null;
        
        // Any exception while parsing, for example from a missing or malformed parameter, leaves
        // the date null so the defaulting below can fill it in.
        try {
        	startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
        } catch(Exception ex) {
        	// Ignore
        }
        try {
        	endDate = DateFormatter.parse(endDateStr, "dd/MMM/yyyy");
        } catch(Exception ex) {
        	// Ignore
        }
        // A missing date defaults to six months from the other one (or from today)
        try {
        	// Fills in a missing date six months from the other one. With neither date, the range
        	// ends now and starts six months ago. With both dates given, they pass through
        	// unchanged and their order is not checked. Calendar.add clamps the day of month, so a
        	// start on the 31st of a month whose sixth month has 30 days ends on the 30th.
        	final Calendar cal = Calendar.getInstance();
        	if(startDate == null && endDate == null) {
        		endDate = cal.getTime();
        		cal.add(Calendar.MONTH, -6);
        		startDate = cal.getTime();
        	} else if(startDate == null) {
        		cal.setTime(endDate);
        		cal.add(Calendar.MONTH, -6);
        		startDate = cal.getTime();
        	} else if(endDate == null) {
        		cal.setTime(startDate);
        		cal.add(Calendar.MONTH, 6);
        		endDate = cal.getTime();
        	}
        	// The page defaults to 1 when the parameter is missing or not a number. The page size
        	// is fixed at 20 rows.
        	final int page = NumberUtils.toInt(getHttpRequest().getParameter("page"), 1);
        	final int pageSize = 20;
        	// Only the status CSV, paging and sort values go into the constructor; the selected
        	// user ids are set on the filter separately.
        	final UserFilter userFilter = new UserFilter(null, null, null, null, statusIdsCsv, page, pageSize, sortBy, sortOrder, null);
        	final long[] userIds = Util.splitToLong(userIdsCsv, ",");
        	userFilter.setUserIds(userIds);
        	// The enabled-module flags from the base class go to the service and also into the
        	// template context, so rows and columns can match the enabled features.
        	UpraiseSearchResults<UsageReport> filturedResult = userService.getUsageReport(startDate, endDate, userFilter, isOkrsEnabled(), isFeedbacksEnabled(), isFormsEnabled());
        	
        	final ApplicationUser loggedInUser = getLoggedInUser();
            // Looked up only to give the template the viewer's time zone for formatting dates with
            // datePattern.
            final UserDetails loggedInUserDetails = userService.findJiraUser(loggedInUser, loggedInUser.getKey());
        	
            final Map<String, Object> context = new HashMap<String, Object>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("tz", loggedInUserDetails.getTimeZone());
            context.put("datePattern", "dd/MMM/yyyy");
            context.put("constants", Constants.getConstantsMap());
            
            context.put("filturedResult", filturedResult);
            context.put("okrsEnabled", isOkrsEnabled());
            context.put("feedbacksEnabled", isFeedbacksEnabled());
            context.put("formsEnabled", isFormsEnabled());
            
        	// Builds a size key of the form pixels x pixels from Jira's small avatar size, for the
        	// template to request avatar images.
        	final int smallSize = Avatar.Size.SMALL.getPixels();
        	context.put("SS_AVATAR_KEY",smallSize + "x"+ smallSize);
        	
        	final StringWriter writer = new StringWriter();
        	// usageReports holds only the current page's rows; filturedResult itself is also in
        	// the context under its own key.
        	context.put("usageReports", filturedResult.getResults());
        	templateRenderer.render("/templates/upraise/common/usage_report_view.vm", context, writer);
            
        	result.put("reportsHtml", writer.toString());
            result.put("status", "success");
        } catch (Exception e) {
            e.printStackTrace();
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.exception.in.usage.report"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            log.error(i18n.getText("upraise.exception.in.usage.report"));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }
    
    /**
     * Exposes the public errorMessage field, which the permission checks fill in for the
     * unauthorised view.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
    
    public String errorMessage;
}
