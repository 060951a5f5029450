/*
 * Active Objects entity for the COMMENT_SHARING table, linking an objective comment to a username
 * under a required numeric type.
 */
package com.lantetia.upraise.models.common.activeobjects;

import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("COMMENT_SHARING")
public interface CommentSharingMapping extends Entity {

    /**
     * Neither this link nor the username is marked NotNull, so either may be absent; only the type
     * is required.
     */
    public ObjectiveCommentMapping getObjectiveComment();

    public void setObjectiveComment(ObjectiveCommentMapping oc);

    public String getUsername();

    public void setUsername(String user);

    @NotNull
    public Long getType();

    public void setType(Long type);

}
