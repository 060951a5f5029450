/*
 * Declares the data-access contract for ObjectiveComment models: single-comment reads and writes
 * return the model, deletion returns a boolean, and listing is keyed by a Long objective id.
 */
package com.lantetia.upraise.dao.objectives;

import com.lantetia.upraise.models.objectives.ObjectiveComment;

import java.util.List;

public interface ObjectiveCommentDAO {
  /**
   * Takes an Integer id, whereas deletion takes a Long.
   */
  public ObjectiveComment getObjectiveComment(Integer objectiveCommentId);

  public ObjectiveComment createObjectiveComment(ObjectiveComment objectiveComment, boolean isCreate);

  public ObjectiveComment updateObjectiveComment(ObjectiveComment comment, boolean isCreate);

  public boolean deleteObjectiveComment(Long objectiveCommentId, String user);


  List<ObjectiveComment> getObjectiveComments(Long objectiveId);

}
