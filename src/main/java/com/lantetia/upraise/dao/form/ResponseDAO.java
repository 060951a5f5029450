/*
 * Declares persistence for form responses: paged finders for a user's own, team and shared forms,
 * creation and updates of responses, status changes, score migration, history lookup and objective
 * import.
 */
package com.lantetia.upraise.dao.form;

import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;

import java.util.List;

public interface ResponseDAO {

    // For getting forms of a distribution for a indvidiual user.
    public UpraiseSearchResults<FormResponse> findMyForms(Long userId, Filter filter);

    /**
     * Unlike the neighbouring finders it is keyed by the logged-in user and takes the more
     * specific FormResponseFilter.
     */
    public UpraiseSearchResults<FormResponse> findFormResponses(Long loggedInUserId, FormResponseFilter filter);

    public UpraiseSearchResults<FormResponse> findMyTeamsForms(Long userId, Filter filter);

    public UpraiseSearchResults<FormResponse> findSharedForms(Long userId, Filter filter);

    public Response createResponse(Response response);

    public Response updateResponse(Response response);

    public Response updateResponseSharing(Response response);

    public FormResponse viewResponse(Long responseId);

    /**
     * Status is a plain int code, so valid values are not checked by the type.
     */
    public void setResponseStatus(Long responseId, int status);

    public UpraiseSearchResults<Response> search(Long formId, Long userId, ResponseFilter filter);

    public DistributionUser findDistributionUser(Long dUserId);

    public List<FormResponse> getDashboardForms(Long userId);

    public void updateResponseScoreMigration();

    /**
     * Takes a primitive long, so a null id cannot be passed here, unlike findDistributionUser.
     */
    public List<ActivityLog> getDistributionUserHistory(long distributionUserId);

    public void updateSectionAndGroupScore(Response response);
    
    public void importObjective(ImportedObjective importedObjective);
}
