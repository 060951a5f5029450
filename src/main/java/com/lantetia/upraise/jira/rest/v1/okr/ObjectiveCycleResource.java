/*
 * Serves GET requests under /okr/objective-cycle and returns one objective cycle when an id query
 * parameter is given, or every cycle otherwise. Each request passes, in order, a license check, a
 * manage-OKR-settings permission check for the logged-in user, and a check that the OKR feature is
 * enabled; the first failing check decides the error. Cycles are loaded through
 * ObjectiveCycleService and turned into beans by ObjectiveCycleBeanBuilder. Failures are thrown as
 * WebApplicationException carrying the error collection.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * REST Resource for fetching Objective Cycles.
 */
@Path("/okr/objective-cycle")
@Consumes("application/json")
@Produces("application/json")
public class ObjectiveCycleResource {

    private final JiraAuthenticationContext jiraAuthContext;
    private final LicenseChecker  licenseChecker;
    private final SettingsService  settingsService;
    private final UserService userService;
    private final I18nResolver i18n;
    private final ObjectiveCycleService objectiveCycleService;
    private final ObjectiveCycleBeanBuilder builder; 

    public ObjectiveCycleResource(JiraAuthenticationContext jiraAuthContext,
            LicenseChecker licenseChecker,SettingsService settingsService,
            UserService userService,I18nResolver i18n,
            ObjectiveCycleService objectiveCycleService,ObjectiveCycleBeanBuilder builder) 
    {
        this.jiraAuthContext = jiraAuthContext;
        this.licenseChecker = licenseChecker ;
        this.settingsService = settingsService;
        this.userService = userService;
        this.i18n = i18n;
        this.objectiveCycleService = objectiveCycleService; 
        this.builder = builder;
    }    

    /**
     * With an id, a missing cycle or one flagged deleted produces an error, and a successful
     * lookup returns early, so the findAll branch is reached only when id is null and every check
     * passed.
     */
    @GET
    @PublicApi
    public Response getObjectiveCycles(@QueryParam("id") Long id) throws IOException
    {           
         // Check for valid license
        if (!licenseChecker.checkValidLicense())
        {
            // Return the error message for invalid license
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage())
                            .build());
        }
            
        // Collects at most one message, because the checks below form an else-if chain; it
        // supplies both the error body and the HTTP status.
        ErrorCollection errors = new ErrorCollection();
        // Built per request from the settings service and asked about the okr_enabled flag.
        IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
        
        final ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        
        // The Jira user key goes in the second argument; the local User is needed for the OKR
        // permission check.
        final User loggedIn = this.userService.findByUsername(null,loggedInUser.getKey());
        
        // Only users with the manage-OKR-settings permission get any cycle data; everyone else
        // receives the permission error.
        final boolean isAdministrator = OkrPermission.hasManageOKRSettings(loggedIn);  
        
        if(!isAdministrator)
        {
            errors.addErrorMessage(i18n.getText("upraise.cant.manage.okr.settings.action.permission"));
            errors.reason(null);
        }
        else if(!featureEnabled.shouldDisplay("okr_enabled")) // check if OKR feature is enabled
        {
            errors.addErrorMessage(i18n.getText("upraise.features.not.available"));
            errors.reason(null);
        }
        else if(id != null)
        {
            final ObjectiveCycle cycle = this.objectiveCycleService.findById(id); 
            
            // The null check comes first so the deleted flag is read only from an existing cycle.
            if(cycle == null)
            {
                errors.addErrorMessage(i18n.getText("upraise.objective.cycle.doesnt.exist"));
                errors.reason(null);
            }
            else if(cycle.getIsDeleted())
            {
                errors.addErrorMessage(i18n.getText("upraise.objective.cycle.deleted.text"));
                errors.reason(null);
            }            
            
            // Reached without errors only when the cycle exists and is not deleted; otherwise the
            // error is thrown below.
            if(!errors.hasAnyErrors())
            {
                // Everything's good, build the cycle
                final ObjectiveCycleBean result = this.builder.buildObjectiveCycles(cycle 
                );

                return Response.ok().entity(result).build();
            }
        }
        
        if (errors.hasAnyErrors())
        {
            // The response status comes from the error collection, and the collection itself is
            // the JSON body.
            throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }        
        
        // findAll is given null; the builder then drops cycles flagged deleted and adds the date
        // formats.
        final List<ObjectiveCycle> cycles = this.objectiveCycleService.findAll(null);
        final ObjectiveCycleBaseBean result = this.builder.buildObjectiveCycles(cycles);

        return Response.ok().entity(result).build();
    }
    
 
}
