/*
 * Stores form responses, their answers and their section and group scores through ActiveObjects,
 * and assembles the lists of forms that list pages and the dashboard show a user. The write path
 * always saves the response row first, then upserts section scores (each carrying its group
 * scores) and answers, looking existing rows up by their natural keys so repeated saves update
 * rather than duplicate. The read paths query distribution-user rows, often joined to
 * distributions and to response shares, and turn them into light Distribution, Form and User view
 * objects. findFormResponses pages over distributions and sends each one to one of three builders,
 * chosen by the filter's page type, which branch on the form's workflow name and the status arrays
 * below. Sharing changes are logged through ActivityLogService under the current Jira user.
 */
package com.lantetia.upraise.dao.form.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.form.ResponseDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.GroupScore;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.form.SectionScore;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.form.activeobjects.GroupScoreMapping;
import com.lantetia.upraise.models.form.activeobjects.ImportedObjectivesMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseAnswerMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseScoreMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseShareMapping;
import com.lantetia.upraise.models.form.activeobjects.SectionScoreMapping;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ResponseDAOImpl implements ResponseDAO
{
    /**
     * Every read and write in this class goes through this ActiveObjects handle; no other storage
     * is used.
     */
    private final ActiveObjects ao;

    /**
     * Status lists like this one are spread one value per placeholder into "STATUS IN (...)"
     * clauses, so the number of entries must equal the number of question marks in the query that
     * uses it. This one has three entries and fills "IN (?,?,?)" in the 360 and default
     * action-required queries.
     */
    private int[] STATUSES_MY_ACTION_WF_BASIC = {
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus()
    };

    /**
     * Four entries, matching the four placeholders of the user branch of the self-first
     * action-required query; the other-visible query uses the same list with NOT IN, so a row
     * shows in only one of the two lists.
     */
    private int[] STATUSES_USER_MY_ACTION_WF_SINGLE_EDIT = {
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus()
    };

    /**
     * Four entries, matching the four placeholders of the reviewer branch of the self-first
     * queries, used with IN for action-required and NOT IN for other-visible.
     */
    private int[] STATUSES_REVIEWER_MY_ACTION_WF_SINGLE_EDIT = {
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus()
    };

    /**
     * Nine entries, matching the nine placeholders of the user branch of the parallel-workflow
     * action-required query.
     */
    private int[] STATUSES_USER_MY_ACTION_WF_PARALLEL = {
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus()
    };

    /**
     * Ten entries, matching the ten placeholders of the reviewer branch of the parallel-workflow
     * action-required query.
     */
    private int[] STATUSES_REVIEWER_MY_ACTION_WF_PARALLEL = {
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus()
    };

    /**
     * Seven entries, used for both sides of the one-on-one query; the user side gets one extra
     * status appended (eight placeholders) and the reviewer side two (nine placeholders), so
     * changing this length means changing both IN clauses.
     */
    private int[] STATUSES_MY_ACTION_WF_ONE_ON_ONE = {
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(),
            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus()
    };

    /**
     * Used only by createActivityLog, which sharing updates call when the set of shared users
     * changes.
     */
    private final ActivityLogService activityLogService;

    public ResponseDAOImpl(ActiveObjects ao, ActivityLogService activityLogService)
    {
        this.ao = ao;
        this.activityLogService = activityLogService;
    }

    /**
     * Inserts a new response row and then its scores and answers, returning the same model with
     * its id and those of its scores and answers filled in. The current Jira user's key is
     * dereferenced for CREATED_BY, so this must run with a logged-in user.
     */
    @Override
    public Response createResponse(final Response response)
    {
        // One UTC calendar reading is used for both CREATED and MODIFIED, so a new row starts with
        // identical timestamps.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();

        // The row is inserted with form id, status, timestamps and author; the distribution-user
        // link is set afterwards because it is optional.
        final ResponseMapping mapping = ao.create(ResponseMapping.class, new DBParam("FORM_ID", response.getForm().getId()),
                new DBParam("STATUS", response.getStatus()),
                new DBParam("CREATED", cal.getTime()),
                new DBParam("MODIFIED", cal.getTime()),
                new DBParam("CREATED_BY", loggedInUser.getKey()),
                new DBParam("MODIFIED_BY", loggedInUser.getKey()));

        // A response without a distribution user is stored with that link left empty; otherwise
        // the mapping is fetched by id and attached.
        if (response.getDistributionUser() != null)
        {
            DistributionUserMapping du = ao.get(DistributionUserMapping.class, response.getDistributionUser().getId());
            mapping.setDistributionUser(du);
        }

        // Saves the link set above; create already inserted the other columns.
        mapping.save();
        // The generated id must be on the model before scores are written, because
        // createSectionScore reads response.getId() as the RESPONSE_ID key.
        response.setId(mapping.getID());

        // Scores go in before answers; neither step depends on the other, but both need the id set
        // just above.
        updateSectionAndGroupScore(response);

        // A null answer list is allowed and simply writes no answers.
        final List<ResponseAnswer> answers = response.getAnswers();
        if (answers != null)
        {
            for (ResponseAnswer ans : answers)
            {
                // Each answer becomes a new row; unlike updateResponse, no lookup for an existing
                // row is made here.
                createAnswer(ans, mapping.getID());
            }
        }

        return response;
    }

    /**
     * Upserts every section score of the response, and through it every group score; a null list
     * does nothing. Scores missing from the list are left in the database, never deleted.
     */
    @Override
    public void updateSectionAndGroupScore(Response response)
    {
        List<SectionScore> sectionScores = response.getSectionScores();
        if (sectionScores != null)
        {
            for (SectionScore sectionScore : sectionScores)
            {
                // createSectionScore reads the response id back through this link, so it has to be
                // set before the call.
                sectionScore.setResponse(response);
                createSectionScore(sectionScore);
            }
        }
    }

    /**
     * Upserts one section score keyed by (response id, section id), then upserts its group scores.
     * If more than one row matches, only the first is updated.
     */
    private void createSectionScore(SectionScore sectionScore)
    {
        Response response = sectionScore.getResponse();

        final SectionScoreMapping[] mappings = ao.find(SectionScoreMapping.class, Query.select().where("RESPONSE_ID = ? AND SECTION_ID = ?"
                , new Object[]{ response.getId(), sectionScore.getSectionId() }));

        // An existing row only has its score changed; its response and section stay as they were.
        if (mappings.length > 0)
        {
            SectionScoreMapping score = mappings[0];
            score.setScore(sectionScore.getScore());
            score.save();

            // Copying the row id onto the model lets createGroupScore use it as SECTION_SCORE_ID.
            sectionScore.setId(score.getID());
        }
        else
        {
            final SectionScoreMapping score = ao.create(SectionScoreMapping.class, new DBParam("RESPONSE_ID", response.getId()),
                    new DBParam("SCORE", sectionScore.getScore()),
                    new DBParam("SECTION_ID", sectionScore.getSectionId()));

            // Same id hand-off for a freshly inserted row, so group scores below always see a
            // valid section score id.
            sectionScore.setId(score.getID());
        }

        // Group scores are optional; a null list leaves only the section score written.
        List<GroupScore> groupScores = sectionScore.getGroupScores();
        if (groupScores != null)
        {
            for (GroupScore groupScore : groupScores)
            {
                // The back-link carries the section score id that was just set, which is what
                // createGroupScore keys on.
                groupScore.setSectionScore(sectionScore);
                createGroupScore(groupScore);
            }
        }
    }

    /**
     * Upserts one group score keyed by (section score id, group id); only the SCORE column is
     * changed on an existing row, and if several rows match only the first is touched.
     */
    private void createGroupScore(GroupScore groupScore)
    {
        final int sectionScoreId = groupScore.getSectionScore().getId();
        final GroupScoreMapping[] mappings = ao.find(GroupScoreMapping.class,
                Query.select().where("SECTION_SCORE_ID = ? AND GROUP_ID = ?", new Object[]{sectionScoreId, groupScore.getGroupId()}));

        if (mappings.length > 0)
        {
            GroupScoreMapping score = mappings[0];
            score.setScore(groupScore.getScore());
            score.save();
        }
        else
        {
            ao.create(GroupScoreMapping.class, new DBParam("SECTION_SCORE_ID", sectionScoreId),
                    new DBParam("GROUP_ID", groupScore.getGroupId()),
                    new DBParam("SCORE", groupScore.getScore()));
        }
    }

    /**
     * Recomputes stored weighted score totals for one distribution user from the response's
     * answers, writing one row per (responder username, section). Each scored answer adds
     * weightage times its integer value to its bucket and weightage to the bucket's weight; for
     * example section 2 answers "4" with the default weightage 5 and "2" with weightage 3 give
     * score 26 and weightage 8. NumberUtils.toInt turns null or non-numeric values into 0, so such
     * answers add weight but no score.
     */
    @Deprecated
    private void updateResponseScore(final DistributionUserMapping du, final Response response)
    {
        /**
         * SECTION 1 : weighted score of Assessed By and Assessed Against
         * SECTION 2 : weighted score of Assessed By
         * SECTION 3   : weighted score of Manager
         * SECTION 4   : weighted score of Admin or Manager visible to Assessed By
         * SECTION 5   : weighted score of Admin only
         */
        try
        {
            // Null inputs or a null answer list make the method return without writing anything.
            if (du != null && response != null)
            {
                final List<ResponseAnswer> answers = response.getAnswers();
                if (answers != null)
                {
                    double abtAndMngrScoreA = 0;
                    double abtAndMngrWeightageA = 0;

                    double abtAndMngrScoreM = 0;
                    double abtAndMngrWeightageM = 0;

                    double abtOnlyScore = 0;
                    double abtOnlyWeightage = 0;

                    double hrAndMngrScore = 0;
                    double hrAndMngrWeightage = 0;

                    double mngrOnlyScore = 0;
                    double mngrOnlyWeightage = 0;

                    double hrOnlyScore = 0;
                    double hrOnlyWeightage = 0;

                    for (ResponseAnswer ans : answers)
                    {
                        Field field = ans.getField();
                        // Field settings are JSON with language-keyed objects and only the "en"
                        // object is read; if it is missing, getJSONObject throws and the catch at
                        // the end stops all further writes.
                        JSONObject settingsJson = new JSONObject(field.getSettings());
                        JSONObject settingsData = settingsJson.getJSONObject("en");
                        // Only fields whose settings carry "score": true count; all other answers
                        // are skipped.
                        if (settingsData.has("score") && settingsData.getBoolean("score"))
                        {
                            // Fields that do not set "weightage" count with a weight of 5.
                            int weightage = 5;
                            if (settingsData.has("weightage"))
                            {
                                weightage = settingsData.getInt("weightage");
                            }

                            // Section 1 is split by who answered: answers by the distribution user
                            // and by the reviewer go to separate buckets, and answers by anyone
                            // else in this section are not counted.
                            if (1 == field.getSection())
                            {
                                // Compares the answer's responder id with the distribution user's
                                // user id; an answer whose responder is null would throw here and
                                // end the whole recomputation.
                                if (ans.getResponseBy().getId() == du.getUser().getID())
                                {
                                    abtAndMngrScoreA += weightage * NumberUtils.toInt(ans.getValue());
                                    abtAndMngrWeightageA += weightage;
                                }
                                else if (du.getReviewer() != null && ans.getResponseBy().getId() == du.getReviewer().getID())
                                {
                                    abtAndMngrScoreM += weightage * NumberUtils.toInt(ans.getValue());
                                    abtAndMngrWeightageM += weightage;
                                }
                            }
                            else if (2 == field.getSection())
                            {
                                abtOnlyScore += weightage * NumberUtils.toInt(ans.getValue());
                                abtOnlyWeightage += weightage;
                            }
                            else if (4 == field.getSection())
                            {
                                hrAndMngrScore += weightage * NumberUtils.toInt(ans.getValue());
                                hrAndMngrWeightage += weightage;
                            }
                            else if (3 == field.getSection())
                            {
                                mngrOnlyScore += weightage * NumberUtils.toInt(ans.getValue());
                                mngrOnlyWeightage += weightage;
                            }
                            else if (5 == field.getSection())
                            {
                                hrOnlyScore += weightage * NumberUtils.toInt(ans.getValue());
                                hrOnlyWeightage += weightage;
                            }
                        }
                    }

                    // A bucket is written only when its total is above zero, so a bucket that sums
                    // to 0 leaves any previously stored row unchanged.
                    if (abtAndMngrScoreA > 0)
                    {
                        // Existing rows are found by distribution user, responder username and
                        // section number, which together act as the key of the score table.
                        final ResponseScoreMapping[] mappings = ao.find(ResponseScoreMapping.class, Query.select().where(
                                "DISTRIBUTION_USER_ID = ? AND RESPONSE_BY = ? AND SECTION = ?",
                                new Object[]{du.getID(), du.getUser().getUsername(), 1}));
                        if (mappings.length > 0)
                        {
                            ResponseScoreMapping score = mappings[0];
                            score.setScore(abtAndMngrScoreA);
                            score.setWeightage(abtAndMngrWeightageA);
                            score.save();
                        }
                        else
                        {
                            // No row yet for this key, so a new one is inserted with the totals.
                            createResponseScore(du.getID(), du.getUser().getUsername(), 1, abtAndMngrScoreA, abtAndMngrWeightageA);
                        }
                    }

                    // The reviewer's section 1 total is stored under the reviewer's username; this
                    // only runs when a reviewer answer was counted, so the reviewer is present.
                    if (abtAndMngrScoreM > 0)
                    {
                        final ResponseScoreMapping[] mappings = ao.find(ResponseScoreMapping.class, Query.select().where(
                                "DISTRIBUTION_USER_ID = ? AND RESPONSE_BY = ? AND SECTION = ?",
                                new Object[]{du.getID(), du.getReviewer().getUsername(), 1}));
                        if (mappings.length > 0)
                        {
                            ResponseScoreMapping score = mappings[0];
                            score.setScore(abtAndMngrScoreM);
                            score.setWeightage(abtAndMngrWeightageM);
                            score.save();
                        }
                        else
                        {
                            createResponseScore(du.getID(), du.getReviewer().getUsername(), 1, abtAndMngrScoreM, abtAndMngrWeightageM);
                        }
                    }

                    // Section 2 totals are stored under the distribution user's own username.
                    if (abtOnlyScore > 0)
                    {

                        final ResponseScoreMapping[] mappings = ao.find(ResponseScoreMapping.class, Query.select().where(
                                "DISTRIBUTION_USER_ID = ? AND RESPONSE_BY = ? AND SECTION = ?",
                                new Object[]{du.getID(), du.getUser().getUsername(), 2}));
                        if (mappings.length > 0)
                        {
                            ResponseScoreMapping score = mappings[0];
                            score.setScore(abtOnlyScore);
                            score.setWeightage(abtOnlyWeightage);
                            score.save();
                        }
                        else
                        {
                            createResponseScore(du.getID(), du.getUser().getUsername(), 2, abtOnlyScore, abtOnlyWeightage);
                        }
                    }

                    // Section 4 totals are stored under the reviewer's username, whoever actually
                    // answered.
                    if (hrAndMngrScore > 0)
                    {
                        final ResponseScoreMapping[] mappings = ao.find(ResponseScoreMapping.class, Query.select().where(
                                "DISTRIBUTION_USER_ID = ? AND RESPONSE_BY = ? AND SECTION = ?",
                                new Object[]{du.getID(), du.getReviewer().getUsername(), 4}));
                        if (mappings.length > 0)
                        {
                            ResponseScoreMapping score = mappings[0];
                            score.setScore(hrAndMngrScore);
                            score.setWeightage(hrAndMngrWeightage);
                            score.save();
                        }
                        else
                        {
                            createResponseScore(du.getID(), du.getReviewer().getUsername(), 4, hrAndMngrScore, hrAndMngrWeightage);
                        }
                    }

                    // Section 3 totals are likewise stored under the reviewer's username.
                    if (mngrOnlyScore > 0)
                    {
                        final ResponseScoreMapping[] mappings = ao.find(ResponseScoreMapping.class, Query.select().where(
                                "DISTRIBUTION_USER_ID = ? AND RESPONSE_BY = ? AND SECTION = ?",
                                new Object[]{du.getID(), du.getReviewer().getUsername(), 3}));
                        if (mappings.length > 0)
                        {
                            ResponseScoreMapping score = mappings[0];
                            score.setScore(mngrOnlyScore);
                            score.setWeightage(mngrOnlyWeightage);
                            score.save();
                        }
                        else
                        {
                            createResponseScore(du.getID(), du.getReviewer().getUsername(), 3, mngrOnlyScore, mngrOnlyWeightage);
                        }
                    }

                    // Section 5 totals are stored under the HR user's username.
                    if (hrOnlyScore > 0)
                    {
                        final ResponseScoreMapping[] mappings = ao.find(ResponseScoreMapping.class, Query.select().where(
                                "DISTRIBUTION_USER_ID = ? AND RESPONSE_BY = ? AND SECTION = ?",
                                new Object[]{du.getID(), du.getHr().getUsername(), 5}));
                        if (mappings.length > 0)
                        {
                            ResponseScoreMapping score = mappings[0];
                            score.setScore(hrOnlyScore);
                            score.setWeightage(hrOnlyWeightage);
                            score.save();
                        }
                        else
                        {
                            createResponseScore(du.getID(), du.getHr().getUsername(), 5, hrOnlyScore, hrOnlyWeightage);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The failure is only printed, so callers such as the migration loop continue with the
            // next response.
            e.printStackTrace();
        }

    }

    /**
     * Inserts one score row without checking for an existing one; each caller has already searched
     * for a match on the same key.
     */
    private void createResponseScore(long distributionUserId, String responseBy, int section, double score, double weightage)
    {
        ao.create(ResponseScoreMapping.class, new DBParam("DISTRIBUTION_USER_ID", distributionUserId),
                new DBParam("RESPONSE_BY", responseBy),
                new DBParam("SECTION", section),
                new DBParam("SCORE", score),
                new DBParam("WEIGHTAGE", weightage));
    }

    /**
     * Inserts one answer row for the given response id and writes the new id back to the model.
     * The field is dereferenced, so every answer must carry one; the responder and imported
     * objective id may be null.
     */
    private void createAnswer(ResponseAnswer ans, Long responseId)
    {
        // A missing responder is stored as a null RESPONSE_BY_ID rather than rejected.
        Long responseById = null;
        if (ans.getResponseBy() != null)
        {
            responseById = ans.getResponseBy().getId();
        }

        final ResponseAnswerMapping ansMapping = ao.create(ResponseAnswerMapping.class, new DBParam("RESPONSE_ID", responseId),
                new DBParam("FIELD_ID", ans.getField().getId()),
                new DBParam("VALUE", ans.getValue()),
                new DBParam("COMMENT", ans.getComment()),
                new DBParam("RESPONSE_BY_ID", responseById),
                new DBParam("IMPORTED_OBJECTIVE_ID", ans.getImportedObjectiveId()));
        ansMapping.save();

        // Callers that later update this answer rely on this id being on the model.
        ans.setId(ansMapping.getID());
    }

    /**
     * Overwrites value, comment and responder of an existing answer found by its id; field and
     * imported objective are left as stored.
     */
    private void updateAnswer(final ResponseAnswer ans)
    {
        UserMapping responseByMapping = null;
        if (ans.getResponseBy() != null)
        {
            // User mappings are looked up with an int key, hence the narrowing of the long id.
            responseByMapping = ao.get(UserMapping.class, ans.getResponseBy().getId().intValue());
        }
        ResponseAnswerMapping ansMapping = ao.get(ResponseAnswerMapping.class, ans.getId());
        ansMapping.setValue(ans.getValue());
        ansMapping.setComment(ans.getComment());
        // A null responder clears the stored link instead of keeping the previous one.
        ansMapping.setResponseBy(responseByMapping);
        ansMapping.save();
    }

    @Override
    public UpraiseSearchResults<Response> search(Long offset, Long limit, ResponseFilter filter)
    {
        return null;
    }

    /**
     * Sets the response status, and sets modification time and author only when a Jira user is
     * logged in; without one, the status still changes but the audit columns keep their old
     * values.
     */
    @Override
    public void setResponseStatus(Long responseId, int status)
    {
        ResponseMapping responseMapping = ao.get(ResponseMapping.class, responseId);
        responseMapping.setStatus(status);

        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
        if (loggedInUser != null)
        {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The timestamp comes from the UTC calendar's epoch milliseconds, the same instant any
            // time zone would give.
            responseMapping.setModified(new Timestamp(cal.getTimeInMillis()));
            responseMapping.setModifiedBy(loggedInUser.getKey());
        }

        responseMapping.save();
    }

    /**
     * Saves status and modification stamp, upserts scores, then updates or inserts each answer,
     * returning the same model with new answer ids filled in.
     */
    @Override
    public Response updateResponse(Response response)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ResponseMapping responseMapping = ao.get(ResponseMapping.class, response.getId());
        responseMapping.setStatus(response.getStatus());
        // Unlike setResponseStatus, the modified time is set even when no user is logged in; only
        // the author is conditional.
        responseMapping.setModified(new Timestamp(cal.getTimeInMillis()));

        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
        if (loggedInUser != null)
        {
            responseMapping.setModifiedBy(loggedInUser.getKey());
        }
        responseMapping.save();

        // Score upserts reuse the create path, so sections and groups that already exist are
        // updated in place.
        updateSectionAndGroupScore(response);

        final List<ResponseAnswer> answers = response.getAnswers();
        if (answers != null)
        {
            for (ResponseAnswer ans : answers)
            {
                // An answer that already carries a positive id is updated directly, without
                // checking which response it belongs to.
                if (ans.getId() != null && ans.getId() > 0)
                {
                    updateAnswer(ans);
                }
                else
                {
                    // An answer without an id may still exist in the database, so it is searched
                    // for by response, field and responder before inserting; this path
                    // dereferences the responder, so such answers must have one.
                    String q = "RESPONSE_ID = ? AND FIELD_ID = ? AND RESPONSE_BY_ID = ?";
                    List params = new ArrayList();
                    params.add(response.getId());
                    params.add(ans.getField().getId());
                    params.add(ans.getResponseBy().getId());

                    // For "ImportObjectives" fields one answer per imported objective is kept, so
                    // the field's imported objective id is added to the key; other field types
                    // have one answer per response, field and responder.
                    if ("ImportObjectives".equals(ans.getField().getType()))
                    {
                        q += " AND IMPORTED_OBJECTIVE_ID = ?";
                        params.add(ans.getField().getImportedObjective().getId());
                    }

                    // The parameter list was filled in the same order as the placeholders,
                    // including the optional fourth one.
                    Query query = Query.select().where(q, params.toArray());
                    ResponseAnswerMapping[] mappingAns = ao.find(ResponseAnswerMapping.class, query);
                    if (mappingAns != null && mappingAns.length > 0)
                    {
                        // The found row's id is adopted so updateAnswer overwrites that row and
                        // the caller's model ends up with it.
                        ans.setId(mappingAns[0].getID());
                        updateAnswer(ans);
                    }
                    else
                    {
                        // No match, so a new row is inserted under this response.
                        createAnswer(ans, responseMapping.getID());
                    }
                }
            }
        }

        return response;
    }

    /**
     * Loads one response with all of TransformationUtils' optional parts enabled and pairs it with
     * its distribution user, distribution and form. The response must have a distribution user,
     * since its distribution and form are read from it.
     */
    @Override
    public FormResponse viewResponse(Long responseId)
    {
        ResponseMapping responseMapping = ao.get(ResponseMapping.class, responseId);
        Response response = TransformationUtils.transformResponse(responseMapping, true, true, true, true);
        FormResponse fr = new FormResponse();
        fr.setResponse(response);

        DistributionUser dum = TransformationUtils.transformDistributionUser(responseMapping.getDistributionUser(), null, false);
        fr.setForm(dum.getDistribution().getForm());
        fr.setDistribution(dum.getDistribution());
        fr.setDistributionUser(dum);

        return fr;
    }

    /**
     * Pages the distribution-user rows about the given user that are shared with that user, on
     * live distributions and with a workflow entry. The returned total counts every matching row,
     * not just the page.
     */
    @Override
    public UpraiseSearchResults<FormResponse> findMyForms(Long userId, Filter filter)
    {
        final int page = filter.getPage();
        final int pageSize = filter.getPageSize();
        int startIndex;
        // A page size of -1 means no paging, so reading starts at the first row.
        if (pageSize == -1)
        {
            startIndex = 0;
        }
        else
        {
            // Pages are 1-based; page 3 with size 10 gives startIndex (3 - 1) * 10 = 20.
            startIndex = page == 1 ? 0 : (page - 1) * pageSize;
        }

        Query q = Query.select()
                .alias(DistributionMapping.class, "d")
                .alias(DistributionUserMapping.class, "du")
                .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                .where("d.IS_DELETED = ? AND du.USER_ID = ? AND du.SHARE_WITH_ABOUT = ? AND du.DELETED = ? AND du.WORKFLOW_ENTRY_ID is not null",
                        new Object[]{ false, userId, true, false });
        // The count runs before ordering and paging are added to the same query, so it reflects
        // all matches.
        int allCount = ao.count(DistributionUserMapping.class, q);

        // Rows come out in ascending status order, which sets the order of the returned list.
        q.order("STATUS asc").offset(startIndex).limit(pageSize);

        DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
        final List<FormResponse> forms = buildFormResponses(duMappings);

        return new UpraiseSearchResults(filter.getPage(), filter.getPageSize(), allCount, forms);
    }

    /**
     * Returns one page of distributions that have content for the user, continuing from
     * filter.getStartIndex() rather than from a page number. Because a distribution can yield
     * nothing for the user, the method keeps reading further rows until the page is full or the
     * rows run out, then stores the next start offset back in the filter.
     */
    @Override
    public UpraiseSearchResults<FormResponse> findFormResponses(Long loggedInUserId, FormResponseFilter filter)
    {
        int pageSize = filter.getPageSize();
        int startIndex = filter.getStartIndex();
        // Only "DESC" (ignoring case and surrounding spaces) gives a descending sort; any other
        // value, null included, gives ASC. The value is concatenated into ORDER BY, so it is
        // limited to these two words.
        String sortOrder = "DESC".equalsIgnoreCase(StringUtils.trim(filter.getSortOrder())) ? "DESC" : "ASC";
        boolean showMore = true;

        List params = new ArrayList();
        // Distributions that are deleted or have status 0 are never listed.
        final StringBuilder whereClause = new StringBuilder().append("IS_DELETED = ? AND STATUS != ?");
        params.add(false);
        params.add(0);

        Query q = Query.select().from(DistributionMapping.class);

        // Non-historical views keep only distributions whose OPEN_TILL is no earlier than 42 days
        // (six weeks) before now.
        if (!filter.isHistorical())
        {
            //Open Till is not older than 6 weeks before the current datetime
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.add(Calendar.DAY_OF_MONTH, -42);
            final Timestamp current = new Timestamp(cal.getTimeInMillis());

            // The cutoff is turned into a string and parsed back with a seconds-only pattern, so
            // fractional seconds are dropped before it is converted to a Joda DateTime and then to
            // a Date parameter.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = new Date();
            DateTime currentDt = null;

            try
            {
                currentDate = format.parse(current.toString());
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                final String date = DateFormatter.format(currentDate, "yyyy-MM-dd HH:mm:ss");
                currentDt = formatter.parseDateTime(date);
            }
            catch (Exception e)
            {
            }

            whereClause.append(" AND OPEN_TILL >= ?");
            params.add(currentDt.toDate());
        }

        q.where(whereClause.toString(), params.toArray());
        // Total matching distributions, taken before paging; it is also the stopping point of the
        // refill loop below.
        int allCount = ao.count(DistributionMapping.class, q);

        // Sorting on ID after OPEN_TILL gives a fixed order for rows with equal dates, so repeated
        // offset queries do not skip or repeat rows.
        q.order("OPEN_TILL " + sortOrder + ", ID " + sortOrder).offset(startIndex).limit(pageSize);
        DistributionMapping[] dMappings = ao.find(DistributionMapping.class, q);
        // startIndex counts rows read, not forms kept, so the next request resumes after the last
        // row examined.
        startIndex += dMappings.length;

        List<FormResponse> forms = new ArrayList<FormResponse>();
        // The builder returns null for distributions with nothing to show the user, and those are
        // dropped, which can leave the page short.
        for (DistributionMapping mapping : dMappings)
        {
            FormResponse fr = buildFormResponseParentFunction(mapping, loggedInUserId, filter);
            if (fr != null)
            {
                forms.add(fr);
            }
        }

        // Refill loop: with page size 10, if the first 10 rows yield only 6 forms, startIndex is
        // 10 and the next query asks for 4 rows from offset 10; this repeats until 10 forms are
        // collected or startIndex reaches allCount.
        while (forms.size() < pageSize)
        {
            if (startIndex >= allCount)
            {
                // Reaching the total means no later request can return more, so the client is told
                // not to offer another page.
                showMore = false;
                break;
            }

            // The same query object is reused; setting offset and limit again replaces the earlier
            // values while keeping the where clause and order.
            dMappings = ao.find(DistributionMapping.class, q.offset(startIndex).limit(pageSize - forms.size()));
            if (dMappings != null && dMappings.length > 0)
            {
                for (DistributionMapping dMapping : dMappings)
                {
                    FormResponse fr = buildFormResponseParentFunction(dMapping, loggedInUserId, filter);
                    if (fr != null)
                    {
                        forms.add(fr);
                    }
                    // Incremented for every row, kept or not, so startIndex stays aligned with the
                    // database order.
                    startIndex++;
                }
            }
        }

        UpraiseSearchResults<FormResponse> searchResults = new UpraiseSearchResults(filter.getPage(), filter.getPageSize(), allCount, forms);
        // Writing the offset back into the filter lets the caller pass it to the next request to
        // continue the listing.
        filter.setStartIndex(startIndex);
        searchResults.setFilter(filter);
        searchResults.setShowMore(showMore);

        return searchResults;
    }

    /**
     * Picks the builder for the filter's page type: 1 for forms needing the user's action, 2 for
     * other visible forms, 3 for all visible forms. Any other page type returns null, so every
     * distribution is dropped.
     */
    FormResponse buildFormResponseParentFunction(DistributionMapping dMapping, Long loggedInUserId, FormResponseFilter filter)
    {
        if (filter.getPageType() == 1)
        {
            return buildMyActionRequiredFormResponses(dMapping, loggedInUserId, filter.isHistorical());
        }
        else if (filter.getPageType() == 2)
        {
            return buildOtherVisibleFormsResponses(dMapping, loggedInUserId, filter.isHistorical());
        }
        else if (filter.getPageType() == 3)
        {
            return buildAllVisibleFormsResponses(dMapping, loggedInUserId, filter.isHistorical());
        }
        return null;
    }

    /**
     * Pages the distribution-user rows the user reviews, excluding rows about the user themself,
     * on live distributions and with a workflow entry. Paging and the total work as in
     * findMyForms.
     */
    @Override
    public UpraiseSearchResults<FormResponse> findMyTeamsForms(Long userId, Filter filter)
    {
        final int page = filter.getPage();
        final int pageSize = filter.getPageSize();
        int startIndex;
        if (pageSize == -1)
        {
            startIndex = 0;
        }
        else
        {
            startIndex = page == 1 ? 0 : (page - 1) * pageSize;
        }

        Query q = Query.select()
                .alias(DistributionMapping.class, "d")
                .alias(DistributionUserMapping.class, "du")
                .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                .where("d.IS_DELETED = ? AND du.DELETED = ? AND du.REVIEWER_ID = ? AND du.USER_ID != ? AND du.WORKFLOW_ENTRY_ID is not null",
                        new Object[]{ false, false, userId, userId });
        int allCount = ao.count(DistributionUserMapping.class, q);

        q.order("STATUS asc").offset(startIndex).limit(pageSize);

        DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
        final List<FormResponse> forms = buildFormResponses(duMappings);

        return new UpraiseSearchResults(filter.getPage(), filter.getPageSize(), allCount, forms);
    }

    /**
     * Pages the distribution-user rows whose response has been shared with the user through a
     * response-share row. The join runs distribution to distribution user to response to share, so
     * rows without a response never appear.
     */
    @Override
    public UpraiseSearchResults<FormResponse> findSharedForms(Long userId, Filter filter)
    {
        final int page = filter.getPage();
        final int pageSize = filter.getPageSize();
        int startIndex;
        if (pageSize == -1)
        {
            startIndex = 0;
        }
        else
        {
            startIndex = page == 1 ? 0 : (page - 1) * pageSize;
        }

        Query q = Query.select().alias(DistributionMapping.class, "d")
                .alias(DistributionUserMapping.class, "du")
                .alias(ResponseMapping.class, "r")
                .alias(ResponseShareMapping.class, "rs")
                .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                .join(ResponseMapping.class, "r.DISTRIBUTION_USER_ID = du.ID")
                .join(ResponseShareMapping.class, "rs.RESPONSE_ID = r.ID")
                .where("d.IS_DELETED = ? AND rs.USER_ID = ? AND du.DELETED = ? AND du.WORKFLOW_ENTRY_ID is not null",
                new Object[]{ false, userId, false });

        // The total is counted on the joined query before paging is added, as in the other list
        // methods.
        int allCount = ao.count(DistributionUserMapping.class, q);

        q.order("STATUS asc").offset(startIndex).limit(pageSize);

        DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
        final List<FormResponse> forms = buildFormResponses(duMappings);

        return new UpraiseSearchResults(filter.getPage(), filter.getPageSize(), allCount, forms);
    }

    /**
     * Turns rows into minimal FormResponse entries carrying only ids, names, titles, status and
     * usernames. Distributions and forms are cached by id within the call, so entries for the same
     * distribution share one Distribution and one Form object. Empty or null input gives an empty
     * list.
     */
    private List<FormResponse> buildFormResponses(DistributionUserMapping[] duMappings)
    {
        final List<FormResponse> forms = new ArrayList<FormResponse>();
        final Map<Long, Form> formMap = new HashMap<Long, Form>();
        if (duMappings != null && duMappings.length > 0)
        {
            Map<Long, Distribution> disMap = new HashMap<Long, Distribution>();
            for (DistributionUserMapping du : duMappings)
            {
                Distribution d = disMap.get(du.getDistribution().getID());
                if (d == null)
                {
                    d = new Distribution();
                    d.setId(du.getDistribution().getID());
                    d.setTitle(du.getDistribution().getTitle());
                    d.setOpenTill(du.getDistribution().getOpenTill());

                    disMap.put(du.getDistribution().getID(), d);
                }

                DistributionUser dum = new DistributionUser();
                dum.setId(du.getID());
                dum.setStatus(du.getStatus());
                dum.setIsClosed(du.getIsClosed());

                User abtUser = new User();
                abtUser.setId((long) du.getUser().getID());
                abtUser.setUsername(du.getUser().getUsername());
                dum.setUser(abtUser);

                User revUser = new User();
                // The reviewer is read without a null check, so every row passed in must have one;
                // the assigned-to user below is optional.
                revUser.setId((long) du.getReviewer().getID());
                revUser.setUsername(du.getReviewer().getUsername());
                dum.setReviewer(revUser);

                if (du.getAssignedTo() != null)
                {
                    User assignedUser = new User();
                    assignedUser.setId((long) du.getAssignedTo().getID());
                    assignedUser.setUsername(du.getAssignedTo().getUsername());
                    dum.setAssignedTo(assignedUser);
                }

                Form form = formMap.get(du.getDistribution().getForm().getID());
                if (form == null)
                {
                    form = new Form();
                    form.setId(du.getDistribution().getForm().getID());
                    form.setName(du.getDistribution().getForm().getName());
                    formMap.put(du.getDistribution().getForm().getID(), form);
                }

                FormResponse fr = new FormResponse();
                fr.setForm(form);
                fr.setDistribution(d);
                fr.setDistributionUser(dum);

                forms.add(fr);
            }
        }

        return forms;
    }

    /**
     * Builds the entry for one distribution listing the rows on which the user has to act, or
     * returns null when there are none. The selection rules depend on the form's workflow name; a
     * null distribution also gives null because no wrapper is added.
     */
    private FormResponse buildMyActionRequiredFormResponses(DistributionMapping dMapping, Long loggedInUserId, boolean isHistorical)
    {
        final Map<Long, Form> formMap = new HashMap<Long, Form>();

        FormResponse fr = new FormResponse();
        User user = new User();

        List<DistributionUserWrapper> wrappers = new ArrayList<DistributionUserWrapper>();
        if (dMapping != null)
        {
            Distribution d = new Distribution();
            d.setId(dMapping.getID());
            d.setTitle(dMapping.getTitle());
            d.setOpenTill(dMapping.getOpenTill());
            d.setAnonymity(Distribution.getAnonymityValue(dMapping.getAnonymitySetting()));

            // 360-review workflow: rows are grouped per team member, and each wrapper holds
            // several distribution-user rows for that member.
            if ("assign_to_upraise_admin_360_review".equals(dMapping.getForm().getWorkflow().getName()))
            {
                List q_params = new ArrayList();
                q_params.add(dMapping.getID());
                q_params.add(loggedInUserId);
                q_params.add(false);
                for (int status : STATUSES_MY_ACTION_WF_BASIC)
                {
                    q_params.add(status);
                }

                // Finds rows the user reviews that are in one of the three basic action statuses;
                // only ID and USER_ID are selected since only the team member is needed here.
                Query q = Query.select("ID, USER_ID").where("DISTRIBUTION_ID = ? AND REVIEWER_ID = ? AND DELETED = ? AND WORKFLOW_ENTRY_ID is not null AND STATUS IN (?,?,?)", q_params.toArray());
                DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
                // A LinkedHashSet keeps each team member once, in the order the query first
                // returned them.
                Set<Integer> usersSet = new LinkedHashSet<Integer>();
                for (DistributionUserMapping du : duMappings)
                {
                    usersSet.add(du.getUser().getID());
                }

                for (Integer teamMemberId : usersSet)
                {
                    // Counts rows for this member that the user reviews with responder type 0 or
                    // 1; if any exist the wrapper shows every row for the member, otherwise only
                    // the rows the user reviews.
                    Query countQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND REVIEWER_ID = ? AND (RESPONDER_TYPE = ? OR RESPONDER_TYPE = ?) AND WORKFLOW_ENTRY_ID is not null",
                            new Object[]{ false, dMapping.getID(), teamMemberId, loggedInUserId, 0, 1 });
                    int count = ao.count(DistributionUserMapping.class, countQ);

                    // Each member's full user record is loaded once per member for the wrapper's
                    // header.
                    user = TransformationUtils.transformUser(ao.get(UserMapping.class, teamMemberId), false);
                    if (count > 0)
                    {
                        Query childQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND WORKFLOW_ENTRY_ID is not null",
                                new Object[]{ false, dMapping.getID(), teamMemberId });
                        DistributionUserMapping[] childMappings = ao.find(DistributionUserMapping.class, childQ);

                        DistributionUserWrapper wrapper = new DistributionUserWrapper();
                        wrapper.setDistribution(d);
                        wrapper.setUser(user);
                        wrapper.setDistributionUsers(buildDistributionUsers(childMappings));
                        wrapper.setType360wrapper(true);

                        wrappers.add(wrapper);
                    }
                    else
                    {
                        Query childQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND REVIEWER_ID = ? AND WORKFLOW_ENTRY_ID is not null",
                                new Object[]{ false, dMapping.getID(), teamMemberId, loggedInUserId });
                        DistributionUserMapping[] childMappings = ao.find(DistributionUserMapping.class, childQ);

                        DistributionUserWrapper wrapper = new DistributionUserWrapper();
                        wrapper.setDistribution(d);
                        wrapper.setUser(user);
                        wrapper.setDistributionUsers(buildDistributionUsers(childMappings));
                        wrapper.setType360wrapper(true);

                        wrappers.add(wrapper);
                    }
                }
            }
            else
            {
                // Other workflows produce one wrapper per matching row, with that row's user as
                // the wrapper's user.
                Query q = Query.select();
                // Self-first workflow: the user acts on their own row in four statuses, as
                // reviewer in four others, and as HR once the reviewer has signed off. The
                // thirteen parameters follow the placeholder order exactly.
                if ("performance_review_self_first".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    List q_params = new ArrayList();
                    q_params.add(dMapping.getID());
                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_USER_MY_ACTION_WF_SINGLE_EDIT)
                    {
                        q_params.add(status);
                    }

                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_REVIEWER_MY_ACTION_WF_SINGLE_EDIT)
                    {
                        q_params.add(status);
                    }
                    q_params.add(loggedInUserId);
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());

                    q.where("DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((USER_ID = ? AND STATUS IN (?,?,?,?)) OR (REVIEWER_ID = ? AND STATUS IN (?,?,?,?)) OR (HR_ID = ? AND STATUS IN (?)))",
                            q_params.toArray());
                }
                else if ("performance_review_self_manager_parallel".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    // Parallel workflow: same three-way shape with nine user statuses and ten
                    // reviewer statuses, then the HR sign-off status.
                    List q_params = new ArrayList();
                    q_params.add(dMapping.getID());
                    q_params.add(loggedInUserId);

                    for (int status : STATUSES_USER_MY_ACTION_WF_PARALLEL)
                    {
                        q_params.add(status);
                    }

                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_REVIEWER_MY_ACTION_WF_PARALLEL)
                    {
                        q_params.add(status);
                    }
                    q_params.add(loggedInUserId);
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());

                    q.where("DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((USER_ID = ? AND STATUS IN (?,?,?,?,?,?,?,?,?)) OR (REVIEWER_ID = ? AND STATUS IN (?,?,?,?,?,?,?,?,?,?)) OR (HR_ID = ? AND STATUS IN (?)))",
                            q_params.toArray());
                }
                else if ("performance_review_one_on_one_discussions".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    // One-on-one workflow: there is no HR branch; the user side adds the reviewer
                    // sign-off status and the reviewer side adds the about-signed-off and
                    // import-objectives statuses to the shared seven.
                    List q_params = new ArrayList();
                    q_params.add(dMapping.getID());

                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_MY_ACTION_WF_ONE_ON_ONE)
                    {
                        q_params.add(status);
                    }

                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());
                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_MY_ACTION_WF_ONE_ON_ONE)
                    {
                        q_params.add(status);
                    }

                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus());
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());

                    q.where("DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((USER_ID = ? AND STATUS IN (?,?,?,?,?,?,?,?)) OR (REVIEWER_ID = ? AND STATUS IN (?,?,?,?,?,?,?,?,?)))",
                            q_params.toArray());
                }
                else
                {
                    // Any other workflow: the user acts as reviewer in the basic statuses, or as
                    // the assignee once a response has been submitted.
                    List q_params = new ArrayList();
                    q_params.add(false);
                    q_params.add(dMapping.getID());
                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_MY_ACTION_WF_BASIC)
                    {
                        q_params.add(status);
                    }
                    q_params.add(loggedInUserId);
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());

                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((REVIEWER_ID = ? AND STATUS IN (?,?,?)) OR (ASSIGNED_TO_ID = ? AND STATUS IN(?)))",
                            q_params.toArray());
                }

                // Every row found becomes its own wrapper, in query order.
                DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
                final List<DistributionUser> transformedDU = buildDistributionUsers(duMappings);
                for (DistributionUser distributionUser : transformedDU)
                {
                    DistributionUserWrapper wrapper = new DistributionUserWrapper();
                    wrapper.setDistribution(d);
                    wrapper.setUser(distributionUser.getUser());
                    wrapper.setDistributionUsers(Lists.newArrayList(distributionUser));

                    wrappers.add(wrapper);
                }
            }

            // The form is copied with its settings here, unlike buildFormResponses, which copies
            // only id and name.
            Form form = formMap.get(dMapping.getForm().getID());
            if (form == null)
            {
                form = new Form();
                form.setId(dMapping.getForm().getID());
                form.setName(dMapping.getForm().getName());
                form.setSettings(dMapping.getForm().getSettings());
                formMap.put(dMapping.getForm().getID(), form);
            }

            fr.setForm(form);
            fr.setDistribution(d);
            fr.setDistributionUserWrappers(wrappers);
        }

        // Distributions with no wrapper are reported as null so the caller can skip them.
        if (wrappers.size() > 0)
        {
            return fr;
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds the entry for one distribution listing rows the user can see but need not act on,
     * including rows shared with them, or returns null when there are none.
     */
    private FormResponse buildOtherVisibleFormsResponses(DistributionMapping dMapping, Long loggedInUserId, boolean isHistorical)
    {
        final Map<Long, Form> formMap = new HashMap<Long, Form>();
        User user = new User();
        FormResponse fr = new FormResponse();

        List<DistributionUserWrapper> wrappers = new ArrayList<DistributionUserWrapper>();
        if (dMapping != null)
        {
            Distribution d = new Distribution();
            d.setId(dMapping.getID());
            d.setTitle(dMapping.getTitle());
            d.setOpenTill(dMapping.getOpenTill());
            d.setAnonymity(Distribution.getAnonymityValue(dMapping.getAnonymitySetting()));

            if ("assign_to_upraise_admin_360_review".equals(dMapping.getForm().getWorkflow().getName()))
            {
                // 360 workflow: rows about the user in any status, plus rows the user reviews that
                // are complete.
                Query q = Query.select("ID, USER_ID")
                        .where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND (USER_ID = ? OR (REVIEWER_ID = ? AND STATUS IN (?)))", new Object[]{
                            false,
                            dMapping.getID(),
                            loggedInUserId,
                            loggedInUserId,
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()
                        });

                DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
                Set<Integer> usersSet = new LinkedHashSet<Integer>();
                for (DistributionUserMapping du : duMappings)
                {
                    usersSet.add(du.getUser().getID());
                }

                for (Integer teamMemberId : usersSet)
                {
                    // The count is positive when the member is the user themself or when the user
                    // reviews the member with responder type 0 or 1; then all of the member's rows
                    // are shown, otherwise only those the user reviews.
                    Query countQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND WORKFLOW_ENTRY_ID is not null AND (USER_ID = ? OR (REVIEWER_ID = ? AND (RESPONDER_TYPE = ? OR RESPONDER_TYPE = ?)))",
                            new Object[]{ false, dMapping.getID(), teamMemberId, loggedInUserId, loggedInUserId, 0, 1 });
                    int count = ao.count(DistributionUserMapping.class, countQ);

                    user = TransformationUtils.transformUser(ao.get(UserMapping.class, teamMemberId), false);
                    if (count > 0)
                    {
                        Query childQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND WORKFLOW_ENTRY_ID is not null",
                                new Object[]{ false, dMapping.getID(), teamMemberId });
                        DistributionUserMapping[] childMappings = ao.find(DistributionUserMapping.class, childQ);

                        DistributionUserWrapper wrapper = new DistributionUserWrapper();
                        wrapper.setDistribution(d);
                        wrapper.setUser(user);
                        wrapper.setDistributionUsers(buildDistributionUsers(childMappings));
                        wrapper.setType360wrapper(true);

                        wrappers.add(wrapper);
                    }
                    else
                    {
                        Query childQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND REVIEWER_ID = ? AND WORKFLOW_ENTRY_ID is not null",
                                new Object[]{ false, dMapping.getID(), teamMemberId, loggedInUserId });
                        DistributionUserMapping[] childMappings = ao.find(DistributionUserMapping.class, childQ);

                        DistributionUserWrapper wrapper = new DistributionUserWrapper();
                        wrapper.setDistribution(d);
                        wrapper.setUser(user);
                        wrapper.setDistributionUsers(buildDistributionUsers(childMappings));
                        wrapper.setType360wrapper(true);

                        wrappers.add(wrapper);
                    }
                }
            }
            else
            {
                Query q = Query.select();
                // Self-first workflow: the same status lists as the action-required query but with
                // NOT IN, so each row lands in exactly one of the two lists for the user and
                // reviewer sides.
                if ("performance_review_self_first".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    List q_params = new ArrayList();
                    q_params.add(false);
                    q_params.add(dMapping.getID());
                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_USER_MY_ACTION_WF_SINGLE_EDIT)
                    {
                        q_params.add(status);
                    }

                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_REVIEWER_MY_ACTION_WF_SINGLE_EDIT)
                    {
                        q_params.add(status);
                    }

                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((USER_ID = ? AND STATUS NOT IN (?,?,?,?)) OR (REVIEWER_ID = ? AND STATUS NOT IN (?,?,?,?)))",
                            q_params.toArray());
                }
                else if ("performance_review_self_manager_parallel".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    // Parallel workflow: the user sees their own row after sign-off, submission or
                    // completion, and the reviewer sees rows submitted, awaiting sign-off or
                    // complete.
                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((USER_ID = ? AND STATUS IN (?,?,?,?)) OR (REVIEWER_ID = ? AND STATUS IN (?,?,?)))",
                            new Object[]{
                                false,
                                dMapping.getID(),
                                loggedInUserId,
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(),
                                loggedInUserId,
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()
                            });
                }
                else if ("performance_review_one_on_one_discussions".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    // One-on-one workflow: the user's row at about-signed-off or
                    // import-objectives, and reviewed rows after reviewer sign-off.
                    List q_params = new ArrayList();
                    q_params.add(false);
                    q_params.add(dMapping.getID());
                    q_params.add(loggedInUserId);
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus());
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());

                    q_params.add(loggedInUserId);
                    q_params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());

                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND ((USER_ID = ? AND STATUS IN (?,?)) OR (REVIEWER_ID = ? AND STATUS IN (?)))",
                            q_params.toArray());
                }
                else
                {
                    List q_params = new ArrayList();
                    q_params.add(dMapping.getID());
                    q_params.add(loggedInUserId);
                    for (int status : STATUSES_MY_ACTION_WF_BASIC)
                    {
                        q_params.add(status);
                    }

                    // Any other workflow: reviewed rows outside open, reopened and draft, which
                    // are the basic action statuses.
                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND REVIEWER_ID = ? AND STATUS NOT IN (?,?,?)"
                            , new Object[]{
                                false,
                                dMapping.getID(),
                                loggedInUserId,
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
                                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus()
                            });
                }

                DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);

                // Adds rows whose response is shared with the user. When the user is HR on the
                // row, it is left out while the status is reviewer-signed-off, because the
                // action-required list shows HR that row in that status.
                Query shared_q = Query.select()
                        .alias(DistributionMapping.class, "d")
                        .alias(DistributionUserMapping.class, "du")
                        .alias(ResponseMapping.class, "r")
                        .alias(ResponseShareMapping.class, "rs")
                        .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                        .join(ResponseMapping.class, "r.DISTRIBUTION_USER_ID = du.ID")
                        .join(ResponseShareMapping.class, "rs.RESPONSE_ID = r.ID")
                        .where("du.DELETED = ? AND d.IS_DELETED = ? AND d.ID = ? AND du.WORKFLOW_ENTRY_ID is not null AND ((rs.USER_ID = ? AND (du.HR_ID IS NULL OR du.HR_ID != ?)) OR (rs.USER_ID = ? AND du.HR_ID = ? AND du.STATUS NOT IN (?)))", new Object[]{
                            false,
                            false,
                            dMapping.getID(),
                            loggedInUserId,
                            loggedInUserId,
                            loggedInUserId,
                            loggedInUserId,
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()
                        });
                DistributionUserMapping[] duMappings_shared = ao.find(DistributionUserMapping.class, shared_q);

                // Direct rows come first, then shared ones; the set drops rows found by both
                // queries so each row gets one wrapper.
                Set<DistributionUserMapping> duSet = new LinkedHashSet<DistributionUserMapping>();
                duSet.addAll(Lists.newArrayList(duMappings));
                duSet.addAll(Lists.newArrayList(duMappings_shared));
                duMappings = duSet.toArray(new DistributionUserMapping[duSet.size()]);

                final List<DistributionUser> transformedDU = buildDistributionUsers(duMappings);
                for (DistributionUser distributionUser : transformedDU)
                {
                    DistributionUserWrapper wrapper = new DistributionUserWrapper();
                    wrapper.setDistribution(d);
                    wrapper.setUser(distributionUser.getUser());
                    wrapper.setDistributionUsers(Lists.newArrayList(distributionUser));

                    wrappers.add(wrapper);
                }
            }

            Form form = formMap.get(dMapping.getForm().getID());
            if (form == null)
            {
                form = new Form();
                form.setId(dMapping.getForm().getID());
                form.setName(dMapping.getForm().getName());
                form.setSettings(dMapping.getForm().getSettings());
                formMap.put(dMapping.getForm().getID(), form);
            }

            fr.setForm(form);
            fr.setDistribution(d);
            fr.setDistributionUserWrappers(wrappers);
        }

        // As in the other builders, an empty result is reported as null.
        if (wrappers.size() > 0)
        {
            return fr;
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds the entry for one distribution listing every row the user is connected to, with no
     * status filter, plus rows shared with them; returns null when there are none.
     */
    private FormResponse buildAllVisibleFormsResponses(DistributionMapping dMapping, Long loggedInUserId, boolean isHistorical)
    {
        final Map<Long, Form> formMap = new HashMap<Long, Form>();
        User user = new User();
        List<DistributionUserWrapper> wrappers = new ArrayList<DistributionUserWrapper>();

        FormResponse fr = new FormResponse();
        if (dMapping != null)
        {
            Distribution d = new Distribution();
            d.setId(dMapping.getID());
            d.setTitle(dMapping.getTitle());
            d.setOpenTill(dMapping.getOpenTill());
            d.setAnonymity(Distribution.getAnonymityValue(dMapping.getAnonymitySetting()));

            if ("assign_to_upraise_admin_360_review".equals(dMapping.getForm().getWorkflow().getName()))
            {
                // 360 workflow: any row about the user or reviewed by the user, in any status,
                // picks the team members to show.
                Query q = Query.select("ID, USER_ID").where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND (USER_ID = ? OR REVIEWER_ID = ?)",
                        new Object[]{ false, dMapping.getID(), loggedInUserId, loggedInUserId });
                DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);
                Set<Integer> usersSet = new LinkedHashSet<Integer>();
                for (DistributionUserMapping du : duMappings)
                {
                    usersSet.add(du.getUser().getID());
                }

                for (Integer teamMemberId : usersSet)
                {
                    // Same count rule as the other-visible builder: self or reviewer with
                    // responder type 0 or 1 shows all of the member's rows.
                    Query countQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND WORKFLOW_ENTRY_ID is not null AND (USER_ID = ? OR (REVIEWER_ID = ? AND (RESPONDER_TYPE = ? OR RESPONDER_TYPE = ?)))",
                            new Object[]{ false, dMapping.getID(), teamMemberId, loggedInUserId, loggedInUserId, 0, 1 });
                    int count = ao.count(DistributionUserMapping.class, countQ);

                    user = TransformationUtils.transformUser(ao.get(UserMapping.class, teamMemberId), false);
                    if (count > 0)
                    {
                        Query childQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND WORKFLOW_ENTRY_ID is not null",
                                new Object[]{ false, dMapping.getID(), teamMemberId });
                        DistributionUserMapping[] childMappings = ao.find(DistributionUserMapping.class, childQ);

                        DistributionUserWrapper wrapper = new DistributionUserWrapper();
                        wrapper.setDistribution(d);
                        wrapper.setUser(user);
                        wrapper.setDistributionUsers(buildDistributionUsers(childMappings));
                        wrapper.setType360wrapper(true);

                        wrappers.add(wrapper);
                    }
                    else
                    {
                        Query childQ = Query.select().where("DELETED = ? AND DISTRIBUTION_ID = ? AND USER_ID = ? AND REVIEWER_ID = ? AND WORKFLOW_ENTRY_ID is not null",
                                new Object[]{ false, dMapping.getID(), teamMemberId, loggedInUserId });
                        DistributionUserMapping[] childMappings = ao.find(DistributionUserMapping.class, childQ);

                        DistributionUserWrapper wrapper = new DistributionUserWrapper();
                        wrapper.setDistribution(d);
                        wrapper.setUser(user);
                        wrapper.setDistributionUsers(buildDistributionUsers(childMappings));
                        wrapper.setType360wrapper(true);

                        wrappers.add(wrapper);
                    }
                }
            }
            else
            {
                Query q = Query.select();
                // The three named performance workflows show rows where the user is subject or
                // reviewer; any other workflow shows only rows the user reviews.
                if ("performance_review_self_first".equals(dMapping.getForm().getWorkflow().getName())
                        || "performance_review_self_manager_parallel".equals(dMapping.getForm().getWorkflow().getName())
                        || "performance_review_one_on_one_discussions".equals(dMapping.getForm().getWorkflow().getName()))
                {
                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND (USER_ID = ? OR REVIEWER_ID = ?)"
                            , new Object[]{ false, dMapping.getID(), loggedInUserId, loggedInUserId });
                }
                else
                {
                    q.where("DELETED = ? AND DISTRIBUTION_ID = ? AND WORKFLOW_ENTRY_ID is not null AND REVIEWER_ID = ?"
                            , new Object[]{ false, dMapping.getID(), loggedInUserId });
                }

                DistributionUserMapping[] duMappings = ao.find(DistributionUserMapping.class, q);

                // Unlike the other-visible builder, every row shared with the user is added,
                // whatever the HR assignment or status.
                Query shared_q = Query.select()
                        .alias(DistributionMapping.class, "d")
                        .alias(DistributionUserMapping.class, "du")
                        .alias(ResponseMapping.class, "r")
                        .alias(ResponseShareMapping.class, "rs")
                        .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                        .join(ResponseMapping.class, "r.DISTRIBUTION_USER_ID = du.ID")
                        .join(ResponseShareMapping.class, "rs.RESPONSE_ID = r.ID")
                        .where("du.DELETED = ? AND d.IS_DELETED = ? AND d.ID = ? AND rs.USER_ID = ? AND du.WORKFLOW_ENTRY_ID is not null",
                        new Object[]{ false, false, dMapping.getID(), loggedInUserId });
                DistributionUserMapping[] duMappings_shared = ao.find(DistributionUserMapping.class, shared_q);

                // Direct rows first, then shared ones, each row once.
                Set<DistributionUserMapping> duSet = new LinkedHashSet<DistributionUserMapping>();
                duSet.addAll(Lists.newArrayList(duMappings));
                duSet.addAll(Lists.newArrayList(duMappings_shared));
                duMappings = duSet.toArray(new DistributionUserMapping[duSet.size()]);

                final List<DistributionUser> transformedDU = buildDistributionUsers(duMappings);
                for (DistributionUser distributionUser : transformedDU)
                {
                    DistributionUserWrapper wrapper = new DistributionUserWrapper();
                    wrapper.setDistribution(d);
                    wrapper.setUser(distributionUser.getUser());
                    wrapper.setDistributionUsers(Lists.newArrayList(distributionUser));

                    wrappers.add(wrapper);
                }
            }

            Form form = formMap.get(dMapping.getForm().getID());
            if (form == null)
            {
                form = new Form();
                form.setId(dMapping.getForm().getID());
                form.setName(dMapping.getForm().getName());
                form.setSettings(dMapping.getForm().getSettings());
                formMap.put(dMapping.getForm().getID(), form);
            }

            fr.setForm(form);
            fr.setDistribution(d);
            fr.setDistributionUserWrappers(wrappers);
        }

        if (wrappers.size() > 0)
        {
            return fr;
        }
        else
        {
            return null;
        }
    }

    /**
     * Converts rows into DistributionUser models with user, reviewer, optional HR and assignee.
     * Users are cached by id within the call, so a person who is subject on one row and reviewer
     * on another is one shared User object. A null array gives an empty list.
     */
    private List<DistributionUser> buildDistributionUsers(DistributionUserMapping[] duMappings)
    {
        final Map<Integer, User> usersMap = new HashMap<Integer, User>();
        final List<DistributionUser> dUsersList = new ArrayList<DistributionUser>();

        if (duMappings != null)
        {
            for (DistributionUserMapping mapping : duMappings)
            {
                DistributionUser du = new DistributionUser();
                du.setId(mapping.getID());
                du.setStatus(mapping.getStatus());
                du.setIsClosed(mapping.getIsClosed());

                // Only rows with status value 3 carry response section scores, and only when the
                // response exists and has at least one section score.
                if (3 == du.getStatus().intValue())
                {
                    if (mapping.getResponse() != null)
                    {
                        if (mapping.getResponse().getSectionScores() != null && mapping.getResponse().getSectionScores().length > 0)
                        {
                            Response response = new Response();
                            response.setSectionScores(TransformationUtils.transformSectionScoreCollection(Lists.newArrayList(mapping.getResponse().getSectionScores())));

                            du.setResponse(response);

                            // Imported objectives are attached only inside the section-score
                            // branch, so a status 3 row without section scores gets neither.
                            if (mapping.getImportedObjectives() != null && mapping.getImportedObjectives().length > 0)
                            {
                                du.setImportedObjectives(TransformationUtils.transformImportedObjectivesCollection(Lists.newArrayList(mapping.getImportedObjectives())));
                            }
                        }
                    }
                }

                User abtUser = usersMap.get(mapping.getUser().getID());
                if (abtUser == null)
                {
                    abtUser = new User();
                    abtUser.setId((long) mapping.getUser().getID());
                    abtUser.setUsername(mapping.getUser().getUsername());

                    usersMap.put(mapping.getUser().getID(), abtUser);
                }
                du.setUser(abtUser);

                // The reviewer is read without a null check, so every row here must have one.
                User revUser = usersMap.get(mapping.getReviewer().getID());
                if (revUser == null)
                {
                    revUser = new User();
                    revUser.setId((long) mapping.getReviewer().getID());
                    revUser.setUsername(mapping.getReviewer().getUsername());

                    usersMap.put(mapping.getReviewer().getID(), revUser);
                }
                du.setReviewer(revUser);

                // HR is optional; when present its full name is copied as well, which the other
                // users do not get.
                if (mapping.getHr() != null)
                {
                    User hrUser = usersMap.get(mapping.getHr().getID());
                    if (hrUser == null)
                    {
                        hrUser = new User();
                        hrUser.setId((long) mapping.getHr().getID());
                        hrUser.setUsername(mapping.getHr().getUsername());
                        // The full name is set only when HR is first seen; if the same person was
                        // cached earlier as subject or reviewer, the cached User without a full
                        // name is reused.
                        hrUser.setFullName(mapping.getHr().getFullName());

                        usersMap.put(mapping.getHr().getID(), hrUser);
                    }
                    du.setHr(hrUser);
                }

                // The assigned-to user is read without a null check here, unlike
                // buildFormResponses, so every row passed to this method needs one.
                User assignedUser = usersMap.get(mapping.getAssignedTo().getID());
                if (assignedUser == null)
                {
                    assignedUser = new User();
                    assignedUser.setId((long) mapping.getAssignedTo().getID());
                    assignedUser.setUsername(mapping.getAssignedTo().getUsername());

                    usersMap.put(mapping.getAssignedTo().getID(), assignedUser);
                }
                du.setAssignedTo(assignedUser);

                du.setResponderType(mapping.getResponderType());

                dUsersList.add(du);
            }
        }

        return dUsersList;
    }

    /**
     * Loads one distribution user by id and converts it with TransformationUtils' third argument
     * set to true, whereas the list and view methods pass false.
     */
    @Override
    public DistributionUser findDistributionUser(Long dUserId)
    {
        DistributionUserMapping mapping = ao.get(DistributionUserMapping.class, dUserId);
        return TransformationUtils.transformDistributionUser(mapping, null, true);
    }

    /**
     * Makes the stored share rows of a response match the model's share list, compared by
     * username, and writes an activity log entry when anything changed. For example, stored {a, b}
     * and new {b, c} create c and delete a, leaving b untouched.
     */
    @Override
    public Response updateResponseSharing(Response response)
    {
        ResponseMapping responseMapping = ao.get(ResponseMapping.class, response.getId());
        ResponseShareMapping[] oldSharings = responseMapping.getSharings();
        List<ResponseShare> newSharings = response.getSharings();

        boolean sharingUpdated = false;

        // With existing shares, both directions of the difference are applied; new entries are
        // matched by username but inserted by user id.
        if (oldSharings != null && oldSharings.length > 0)
        {
            for (ResponseShare n : newSharings)
            {
                boolean createnew = true;
                for (ResponseShareMapping o : oldSharings)
                {
                    if (n.getUser().getUsername().equals(o.getUser().getUsername()))
                    {
                        createnew = false;
                        break;
                    }
                }

                // Only usernames absent from the stored list are inserted, so repeating the same
                // list twice changes nothing and logs nothing.
                if (createnew)
                {
                    sharingUpdated = true;
                    ao.create(ResponseShareMapping.class, new DBParam("RESPONSE_ID", responseMapping.getID()),
                            new DBParam("USER_ID", n.getUser().getId()));
                }
            }

            // Stored shares whose username is no longer in the new list are deleted.
            for (ResponseShareMapping o : oldSharings)
            {
                boolean deleteold = true;
                for (ResponseShare n : newSharings)
                {
                    if (o.getUser().getUsername().equals(n.getUser().getUsername()))
                    {
                        deleteold = false;
                        break;
                    }
                }

                if (deleteold)
                {
                    sharingUpdated = true;
                    ao.delete(new RawEntity[]{ o });
                }
            }
        }
        else
        {
            // With no stored shares, every non-null entry with a user is inserted; a null new list
            // does nothing.
            if (newSharings != null)
            {
                for (ResponseShare s : newSharings)
                {
                    if (s != null && s.getUser() != null)
                    {
                        ao.create(ResponseShareMapping.class, new DBParam("RESPONSE_ID", responseMapping.getID()),
                                new DBParam("USER_ID", s.getUser().getId()));

                        sharingUpdated = true;
                    }
                }
            }
        }

        // The log is written only after a real change, from the share rows as they now stand.
        if (sharingUpdated)
        {
            ResponseShareMapping[] newSharing = ao.find(ResponseShareMapping.class, Query.select().where("RESPONSE_ID = ?", responseMapping.getID()));
            String userCSV = "";
            for (ResponseShareMapping newShare : newSharing)
            {
                // Builds a comma-terminated list of user ids, for example users 12 and 15 give
                // "12,15,"; this string is the log message.
                userCSV = userCSV + newShare.getUser().getID() + ",";
            }
            createActivityLog(responseMapping, "UpdatedSharing", userCSV);
        }

        return response;
    }

    /**
     * Fills a dashboard list of at most five entries, in priority order: the user's own forms
     * awaiting their input, then forms of team members awaiting the user as reviewer, then
     * submitted forms shared with and assigned to the user. Each source is queried for up to five
     * rows and the method returns as soon as five entries are collected.
     */
    @Override
    public List<FormResponse> getDashboardForms(Long userId)
    {
        List<FormResponse> forms = new ArrayList<FormResponse>();

        Query q1 = Query.select()
                .alias(DistributionMapping.class, "d")
                .alias(DistributionUserMapping.class, "du")
                .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                .where("du.DELETED = ? AND d.IS_DELETED = ? AND du.USER_ID = ? AND du.SHARE_WITH_ABOUT = ? AND du.WORKFLOW_ENTRY_ID is not null AND du.STATUS IN(?, ?, ?, ?)",
                        new Object[]{
                            false,
                            false,
                            userId,
                            true,
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus(),
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus()
                        });
        // Each query fetches at most five rows, since the list never takes more than five in
        // total.
        q1.setOffset(0);
        q1.setLimit(5);

        final DistributionUserMapping[] duMyFormsMappint = ao.find(DistributionUserMapping.class, q1);
        if (duMyFormsMappint != null && duMyFormsMappint.length > 0)
        {
            for (DistributionUserMapping du : duMyFormsMappint)
            {
                final DistributionUser dum = TransformationUtils.transformDistributionUser(du, null, false);
                FormResponse fr = new FormResponse();
                fr.setForm(dum.getDistribution().getForm());
                fr.setDistribution(dum.getDistribution());
                fr.setDistributionUser(dum);
                fr.setResponse(dum.getResponse());
                forms.add(fr);

                // Size above 4 means five entries; for example 3 own forms followed by team forms
                // stops after the second team form.
                if (forms.size() > 4)
                {
                    return forms;
                }
            }
        }

        // Team forms: rows the user reviews, excluding their own, in reviewer-draft, about-shared
        // or about-signed-off status.
        Query q2 = Query.select()
                .alias(DistributionMapping.class, "d")
                .alias(DistributionUserMapping.class, "du")
                .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                .where("du.DELETED = ? AND d.IS_DELETED = ? AND du.REVIEWER_ID = ? AND du.USER_ID != ? AND du.WORKFLOW_ENTRY_ID is not null AND du.STATUS IN(?, ?, ?)",
                        new Object[]{
                            false,
                            false,
                            userId,
                            userId,
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus(),
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus(),
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus()
                        });
        q2.setOffset(0);
        q2.setLimit(5);

        final DistributionUserMapping[] duTeamFormsMappings = ao.find(DistributionUserMapping.class, q2);
        if (duTeamFormsMappings != null && duTeamFormsMappings.length > 0)
        {
            for (DistributionUserMapping du : duTeamFormsMappings)
            {
                final DistributionUser dum = TransformationUtils.transformDistributionUser(du, null, false);
                FormResponse fr = new FormResponse();
                fr.setForm(dum.getDistribution().getForm());
                fr.setDistribution(dum.getDistribution());
                fr.setDistributionUser(dum);
                fr.setResponse(dum.getResponse());
                forms.add(fr);

                if (forms.size() > 4)
                {
                    return forms;
                }
            }
        }

        // Shared forms: rows shared with the user and assigned to them, once submitted.
        Query q3 = Query.select().alias(DistributionMapping.class, "d")
                .alias(DistributionUserMapping.class, "du")
                .alias(ResponseMapping.class, "r")
                .alias(ResponseShareMapping.class, "rs")
                .join(DistributionMapping.class, "d.ID = du.DISTRIBUTION_ID")
                .join(ResponseMapping.class, "r.DISTRIBUTION_USER_ID = du.ID")
                .join(ResponseShareMapping.class, "rs.RESPONSE_ID = r.ID")
                .where("du.DELETED = ? AND d.IS_DELETED = ? AND rs.USER_ID = ? AND du.WORKFLOW_ENTRY_ID is not null AND du.ASSIGNED_TO_ID = ? AND du.STATUS IN(?)",
                        new Object[]{
                            false,
                            false,
                            userId,
                            userId,
                            DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus()
                        });
        q3.setOffset(0);
        q3.setLimit(5);

        final DistributionUserMapping[] duSharedFormsMappings = ao.find(DistributionUserMapping.class, q3);
        if (duSharedFormsMappings != null && duSharedFormsMappings.length > 0)
        {
            for (DistributionUserMapping du : duSharedFormsMappings)
            {
                final DistributionUser dum = TransformationUtils.transformDistributionUser(du, null, false);
                FormResponse fr = new FormResponse();
                fr.setForm(dum.getDistribution().getForm());
                fr.setDistribution(dum.getDistribution());
                fr.setDistributionUser(dum);
                fr.setResponse(dum.getResponse());
                forms.add(fr);

                if (forms.size() > 4)
                {
                    return forms;
                }
            }
        }

        return forms;
    }

    /**
     * Recomputes stored score totals for every response whose distribution user has status value
     * 3, one response at a time through updateResponseScore. Failures in one response are caught
     * there and do not stop the loop.
     */
    @Override
    public void updateResponseScoreMigration()
    {
        final Query q = Query.select().alias(ResponseMapping.class, "rm")
                .join(DistributionUserMapping.class, "rm.DISTRIBUTION_USER_ID = du.ID")
                .alias(DistributionUserMapping.class, "du");
        q.where("du.STATUS = ?", new Object[]{3});

        final ResponseMapping[] mappings = ao.find(ResponseMapping.class, q);
        for (ResponseMapping mapping : mappings)
        {
            // Only answers are needed for the score calculation, hence the first flag alone is
            // set.
            Response response = TransformationUtils.transformResponse(mapping, true, false, false, false);
            updateResponseScore(mapping.getDistributionUser(), response);
        }
    }

    /**
     * Records a "Form" activity for the response's distribution user, attributed to the current
     * Jira user; nothing is logged when no user is logged in. Object id and parent id are both the
     * distribution user id, and the parent name joins the form name and the distribution title
     * with " - ".
     */
    public void createActivityLog(ResponseMapping mapping, String activity, String sharing)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();

        if (loggedInUser != null)
        {
            ActivityLog activityLog = new ActivityLog();
            activityLog.setCategory("Form");
            activityLog.setCreated(cal.getTime());
            activityLog.setCreator(loggedInUser.getKey());
            activityLog.setMessage(sharing);
            activityLog.setObjectId(Long.toString(mapping.getDistributionUser().getID()));
            activityLog.setObjectType(DistributionUserMapping.class.getName());
            activityLog.setObjectParentId(Long.toString(mapping.getDistributionUser().getID()));
            activityLog.setObjectParentName(mapping.getDistributionUser().getDistribution().getForm().getName() + " - " + mapping.getDistributionUser().getDistribution().getTitle());
            activityLog.setActivity(activity);
            this.activityLogService.createActivityLog(activityLog);
        }
    }

    /*
    * history of distribution user includes distribution history and distribution user history
    * */
    @Override
    public List<ActivityLog> getDistributionUserHistory(final long dUserId)
    {
        // Collects the activity logged on the distribution itself and on this distribution user,
        // then returns them as one list. Object ids are stored as strings and object types as
        // class names, so both are converted to match.
        final DistributionUserMapping dum = ao.get(DistributionUserMapping.class, dUserId);
        final ActivityLogMapping[] distributionActivity = ao.find(ActivityLogMapping.class, Query.select().where("OBJECT_ID = ? AND OBJECT_TYPE = ? ", new Object[]{Long.toString(dum.getDistribution().getID()), DistributionMapping.class.getName()}));
        final ActivityLogMapping[] dumActivity = ao.find(ActivityLogMapping.class, Query.select().where("OBJECT_ID = ? AND OBJECT_TYPE = ?", new Object[]{Long.toString(dUserId), DistributionUserMapping.class.getName()}));
        // The combined array is sized for both lists and filled distribution activity first; the
        // sort below decides the final order.
        final ActivityLogMapping[] mappings = new ActivityLogMapping[distributionActivity.length + dumActivity.length];
        int i = 0;
        for (ActivityLogMapping mapping : distributionActivity)
        {
            mappings[i] = mapping;
            i++;
        }
        for (ActivityLogMapping mapping : dumActivity)
        {
            mappings[i] = mapping;
            i++;
        }
        List<ActivityLogMapping> mappingsList = Lists.newArrayList(mappings);
        // The comparator compares the second date to the first, so the newest entries come first.
        Collections.sort(mappingsList, new Comparator<ActivityLogMapping>()
        {
            public int compare(ActivityLogMapping o1, ActivityLogMapping o2)
            {
                Date date1 = o1.getCreated();
                Date date2 = o2.getCreated();
                return date2.compareTo(date1);
            }
        });
        return TransformationUtils.transformActivityLogCollection(mappingsList);
    }

    @Override
    public void importObjective(ImportedObjective obj)
    {
        // An objective without a distribution user is ignored.
        if (obj != null && obj.getDistributionUser() != null)
        {
            // Importing the same objective twice for one distribution user is a no-op; only the
            // first import creates a row.
            final ImportedObjectivesMapping[] mappings = ao.find(ImportedObjectivesMapping.class, Query.select().where("DISTRIBUTION_USER_ID = ? AND OBJECTIVE_ID = ?", new Object[]{ obj.getDistributionUser().getId(), obj.getObjectiveId() }));
            if (mappings.length == 0)
            {
                // The current user's key is used as both creator and modifier, so this needs a
                // logged-in user, and both timestamps come from one UTC reading.
                ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                ao.create(ImportedObjectivesMapping.class, new DBParam("DISTRIBUTION_USER_ID", obj.getDistributionUser().getId()),
                        new DBParam("OBJECTIVE_ID", obj.getObjectiveId()),
                        new DBParam("WEIGHTAGE", obj.getWeightage()),
                        new DBParam("CREATED_BY", loggedInUser.getKey()),
                        new DBParam("CREATED", cal.getTime()),
                        new DBParam("MODIFIED_BY", loggedInUser.getKey()),
                        new DBParam("MODIFIED", cal.getTime()));
            }
        }
    }
}
