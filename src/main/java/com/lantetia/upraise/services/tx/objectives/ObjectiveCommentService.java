/*
 * Declares the comment operations on objectives: read one comment or all of an objective's
 * comments, create, update and delete. The Transactional annotation has ActiveObjects run each
 * call in a transaction.
 */
package com.lantetia.upraise.services.tx.objectives;

import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * Provides all required services around Objective Comment
 * 
 */
@Transactional
public interface ObjectiveCommentService {

    ObjectiveComment getObjectiveComment(Integer objectiveCommentId);

    ObjectiveComment createObjectiveComment(ObjectiveComment objectiveComment, boolean isCreate);

    ObjectiveComment updateObjectiveComment(ObjectiveComment objectiveComment, boolean isCreate);

    boolean deleteObjectiveComment(Long id, String username);

    List<ObjectiveComment> getObjectiveComments(Long objectiveId);
    
}
