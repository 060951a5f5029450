package com.lantetia.upraise.dao.objectives;

import com.lantetia.upraise.models.objectives.ObjectiveComment;

import java.util.List;

public interface ObjectiveCommentDAO {
  public ObjectiveComment getObjectiveComment(Integer objectiveCommentId);

  public ObjectiveComment createObjectiveComment(ObjectiveComment objectiveComment, boolean fromAPI);

  public ObjectiveComment updateObjectiveComment(ObjectiveComment objectiveComment, boolean fromAPI);

  public boolean deleteObjectiveComment(Long objectiveId, String mentionSelf);


  List<ObjectiveComment> getObjectiveComments(Long objectiveId);

}
