package com.lantetia.upraise.services.tx.form;

import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface ResponseService {
    UpraiseSearchResults<FormResponse> findMyForms(Long userId, Filter filter);

    UpraiseSearchResults<FormResponse> findFormResponses(Long userId, FormResponseFilter filter);

    UpraiseSearchResults<FormResponse> findMyTeamsForms(Long loggedInUserId, Filter filter);

    UpraiseSearchResults<FormResponse> findSharedForms(Long userId, Filter filter);

    Response createResponse(Response response);

    Response updateResponse(Response response);

    Response updateResponseSharing(Response response);

    FormResponse viewResponse(Long id);

    void setResponseStatus(Long responseId, int responseStatusLocked);

    UpraiseSearchResults<Response> search(Long formId, Long distUserId, ResponseFilter filter);

    DistributionUser findDistributionUser(Long dUserId, String loggedInUserKey, boolean canCheckPermission);

    List<FormResponse> getDashboardForms(Long id);

    DistributionUser searchDistributionUser(Long distributionUserId);

    void updateResponseScoreMigration();

    List<ActivityLog> getDistributionUserHistory(long dUserId);

    void importObjective(ImportedObjective importedObjective);

    TodoSearchResults getFormTodos(int offset, TodoSearchResults results, User loggedIn);

    void updateSectionAndGroupScore(Response response);
}
