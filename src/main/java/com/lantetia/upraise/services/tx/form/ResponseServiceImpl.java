/*
 * Serves form responses, distribution users and form to-do items, mostly by passing calls straight
 * to ResponseDAO. findDistributionUser loads one distribution user and decides whether the
 * logged-in user may see it. It then keeps only the answers that user's role may see and stores
 * them on the object as a per-field map. getFormTodos pages through the user's historical form
 * responses, dropping excluded entries, until ten to-do items are gathered or no more pages
 * remain.
 */
package com.lantetia.upraise.services.tx.form;

import com.lantetia.upraise.dao.cf.FeedbackRequestDAO;
import com.lantetia.upraise.dao.form.FormDAO;
import com.lantetia.upraise.dao.form.ResponseDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.common.TodoItem;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own beyond the four DAOs passed to the constructor, so each call depends
 * only on its arguments and what the DAOs return.
 */
public class ResponseServiceImpl implements ResponseService {

    private final ResponseDAO dao;
    
    private final UserDAO userDao;
    
    private final FormDAO formDao;
    
    private final FeedbackRequestDAO reqDao;
    
    public ResponseServiceImpl(ResponseDAO dao, UserDAO userDao, FormDAO formDao, FeedbackRequestDAO reqDao) {
        this.dao = dao;
        this.userDao = userDao;
        this.formDao = formDao;
        this.reqDao = reqDao;
    }

    @Override
    public UpraiseSearchResults<FormResponse> findMyForms(Long userId, Filter filter) {
        return dao.findMyForms(userId, filter);
    }
    
    @Override
    public UpraiseSearchResults<FormResponse> findMyTeamsForms(Long reviewerId, Filter filter) {
        return dao.findMyTeamsForms(reviewerId, filter);
    }
    
    @Override
    public UpraiseSearchResults<FormResponse> findSharedForms(Long userId, Filter filter) {
        return dao.findSharedForms(userId, filter);
    }

    @Override
    public Response createResponse(Response response) {
        return dao.createResponse(response);
    }

    @Override
    public Response updateResponse(Response response) {
        return dao.updateResponse(response);
    }

    @Override
    public FormResponse viewResponse(Long responseId) {
        return dao.viewResponse(responseId);
    }

    @Override
    public void setResponseStatus(Long responseId, int status) {
        dao.setResponseStatus(responseId, status);
    }

    @Override
    public UpraiseSearchResults<Response> search(Long companyId, Long loggedInUserId, ResponseFilter filter) {
        return dao.search(companyId, loggedInUserId, filter);
    }

    @Override
    public DistributionUser findDistributionUser(Long dUserId, String loggedInUserKey, boolean canCheckPermission) {
        // Returns null both when the distribution user does not exist and when the viewer lacks
        // access, so callers cannot tell the two cases apart.
        DistributionUser d = dao.findDistributionUser(dUserId);
        if(d != null) {
            boolean canView = false;
            boolean isShared = false;
            User loggedInUser = userDao.findByUsername(null, loggedInUserKey);
            Response r = d.getResponse();
            boolean hasViewDistRespPermission = FormPermission.hasViewDistributionResponsePermission(loggedInUser, d.getDistribution());
            // isShared becomes true when any share entry's user has the same username as the
            // logged-in key; entries without a user are skipped.
            if(r!=null && r.getSharings()!=null && r.getSharings().size()>0) {
                for(ResponseShare rs : r.getSharings()) {
                    if(rs.getUser()!=null && rs.getUser().getUsername().equals(loggedInUserKey)) {
                        isShared = true;
                    }
                }
            }
            // When canCheckPermission is false, every viewer is allowed and only the answer
            // filtering below limits what they see.
            if(canCheckPermission) {
                // In this named workflow, the person the form is about can always view it, and so
                // can any manager in the distribution. Explicit shares do not grant access here.
                if(d.getDistribution()!=null && d.getDistribution().getWorkflow()!=null && "assign_to_upraise_admin_360_review".equals(d.getDistribution().getWorkflow().getName())) {
                    canView = (d.getReviewer()!=null && d.getReviewer().getUsername().equals(loggedInUserKey)) || (
                            d.getAssignedTo()!=null && d.getAssignedTo().getUsername().equals(loggedInUserKey)) || 
                            (d.getUser()!=null && d.getUser().getUsername().equals(loggedInUserKey)) ||
                            formDao.isUserManagerInDistribution(d.getDistribution().getId(), loggedInUser.getId()) || hasViewDistRespPermission;
                } else {
                    // In other workflows the person the form is about may view only when
                    // shareWithAbout is true, and an explicit share does grant access.
                    canView = (d.getReviewer()!=null && d.getReviewer().getUsername().equals(loggedInUserKey)) || (
                            d.getAssignedTo()!=null && d.getAssignedTo().getUsername().equals(loggedInUserKey)) || 
                            (d.getShareWithAbout() != null && d.getShareWithAbout() && d.getUser()!=null && d.getUser().getUsername().equals(loggedInUserKey)) ||
                            isShared || hasViewDistRespPermission;
                }
            } else {
                canView = true;
            }
            if(canView) {
                // For draft, open and reopened states, and for a draft whose about-user status is
                // still draft, isShared is forced to false. Sharing then reveals no self or
                // manager answers, and only the role checks on the distribution user decide.
                if(d.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus()) ||
                        d.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus()) ||
                        d.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()) ||
                        (d.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus()) &&
                            d.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus()))) {
                    return setResponseInDistributionUser(d, loggedInUser, false);
                }
                // In the remaining states a shared viewer sees self and manager answers even
                // without role visibility.
                return setResponseInDistributionUser(d, loggedInUser, isShared);
            }
            return null;
        }
        return null;
    }

    /**
     * Builds a map from field id to a map from answer key to answer, holding only the answers this
     * viewer may see, and stores it on d.
     */
    private DistributionUser setResponseInDistributionUser(DistributionUser d, User loggedInUser, Boolean isShared) {
        Map<Long, Map<String,ResponseAnswer>> responseMap =  new HashMap<>();
        List<ResponseAnswer> answers = d.getResponse()!=null ? d.getResponse().getAnswers() : null;
        if(answers != null) {
            for(ResponseAnswer ra : answers) {
                boolean add = false;
                // Self answers come from ABOUT_AND_MANAGER or ABOUT_ONLY fields answered by the
                // person the form is about, and manager answers from ABOUT_AND_MANAGER or
                // MANAGER_ONLY fields answered by the reviewer; both show with role visibility or
                // a share. HR_AND_MANAGER and HR_ONLY answers ignore sharing and depend only on
                // role checks.
                if((ra.getField().getSection().equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()) || ra.getField().getSection().equals(
                        FormQuestionSectionsEnum.ABOUT_ONLY.getId())) && ra.getResponseBy()!=null && ra.getResponseBy().getId().equals(d.getUser().getId()) && 
                        (d.isSelfAnsVisible(loggedInUser) || isShared)) {
                    add = true;
                } else if((ra.getField().getSection().equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()) || ra.getField().getSection().equals(
                        FormQuestionSectionsEnum.MANAGER_ONLY.getId())) && ra.getResponseBy()!=null && d.getReviewer()!=null && ra.getResponseBy().getId().equals(d.getReviewer().getId()) && 
                        (d.isManagerAnsVisible(loggedInUser) || isShared)) {
                    add = true;
                } else if(ra.getField().getSection().equals(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()) && d.isHRManagerAnsVisible(loggedInUser)) {
                    add = true;
                } else if(ra.getField().getSection().equals(FormQuestionSectionsEnum.HR_ONLY.getId()) && d.isHRAnsVisible(loggedInUser)) {
                    add = true;
                }
                if(add) {
                    // Reuses the field's existing inner map, or starts a new one for a field's
                    // first visible answer.
                    Map<String,ResponseAnswer> mappedAns = responseMap.get(ra.getField().getId());
                    if(mappedAns == null) {
                        mappedAns = new HashMap<>();
                    }
                    // Keyed by responder id, so a second answer by the same responder on the same
                    // field replaces the first. ImportObjectives fields append the imported
                    // objective id, so responder 42 on objectives 7 and 9 gives "42-7" and "42-9",
                    // both kept.
                    String key = String.valueOf(ra.getResponseBy().getId());
                    if("ImportObjectives".equals(ra.getField().getType())) {
                        key = key + "-" + String.valueOf(ra.getImportedObjectiveId());
                    }
                    mappedAns.put(key, ra);
                    // Putting the map back matters only for a newly created inner map; an existing
                    // one is already in place.
                    responseMap.put(ra.getField().getId(), mappedAns);
                }
            }
        }
        // An empty map is still set when there is no response or no visible answer.
        d.setFieldUserResponses(responseMap);
        return d;
    }
    
    @Override
    public Response updateResponseSharing(Response response) {
        return dao.updateResponseSharing(response);
    }

    @Override
    public List<FormResponse> getDashboardForms(Long dUserId) {
        return dao.getDashboardForms(dUserId);
    }

    @Override
    public DistributionUser searchDistributionUser(Long dUserId) {
        return dao.findDistributionUser(dUserId);
    }

    @Override
    public UpraiseSearchResults<FormResponse> findFormResponses(Long userId, FormResponseFilter filter) {
        return dao.findFormResponses(userId, filter);
    }

    @Override
    public void updateResponseScoreMigration() {
        dao.updateResponseScoreMigration();
    }
    
    @Override
    public List<ActivityLog> getDistributionUserHistory(long dUserId) {
        return dao.getDistributionUserHistory(dUserId);
    }
    
    @Override
    public void importObjective(ImportedObjective obj) {
        dao.importObjective(obj);
    }

    @Override
    public TodoSearchResults getFormTodos(int offset, TodoSearchResults results, User loggedIn) {
        // Fills results up to ten to-do items, starting from offset, and reuses the list already
        // in results, so earlier items count toward the ten.
        boolean loop = true;
        do {
            // Requests only the remaining room; with 3 items already held, this asks for 7
            // responses.
            int pageSize = 10-results.getTodos().size();
            FormResponseFilter filter = new FormResponseFilter(null, 1, pageSize, null, "ASC", false, loggedIn.getUsername(), 1,  offset);
            filter.setHistorical(true);
            UpraiseSearchResults<FormResponse> formResponses = dao.findFormResponses(loggedIn.getId(), filter);
            List<TodoItem<DistributionUser>> dusers  = new ArrayList<TodoItem<DistributionUser>>();            
            // The excluded ids for "Form" to-dos are fetched again on every pass through the loop.
            List<Long> items = reqDao.getExcludedTodos("Form", loggedIn.getId());
            for(FormResponse fr : formResponses.getResults()) {
                if(fr.getDistributionUserWrappers()!=null) {
                    for(DistributionUserWrapper wrapper : fr.getDistributionUserWrappers()) {
                        if(wrapper.getDistributionUsers()!=null) {
                            for(DistributionUser dUser : wrapper.getDistributionUsers()) {
                                // Each distribution user under each wrapper becomes one to-do
                                // unless its id is excluded. One response can yield several items,
                                // so the total may pass ten.
                                if(!items.contains(dUser.getId())) {
                                    // Attaches the form to the distribution and the distribution
                                    // to the distribution user, so each to-do item carries its
                                    // form.
                                    fr.getDistribution().setForm(fr.getForm());
                                    dUser.setDistribution(fr.getDistribution());
                                    TodoItem<DistributionUser> item = new TodoItem<DistributionUser>("Form", dUser);
                                    dusers.add(item);
                                }
                            }
                        }
                    }
                }
            }
            // The next page starts at the start index from the filter returned with the results,
            // not at an offset computed here.
            offset = ((FormResponseFilter)formResponses.getFilter()).getStartIndex();
            results.setStartIndex(offset);
            results.setShowMore(formResponses.isShowMore());
            results.getTodos().addAll(dusers);
            // Stops once ten or more items are held; otherwise it continues only while the DAO
            // reports more results.
            loop = results.getTodos().size()>=10 ? false : formResponses.isShowMore();
        } while(loop);
        return results;
    }
    
    @Override
    public void updateSectionAndGroupScore(Response response) {
        dao.updateSectionAndGroupScore(response);
        
    }
}
