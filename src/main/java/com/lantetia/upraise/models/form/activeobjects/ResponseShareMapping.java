/*
 * Each row in RESPONSE_SHARE links one response to one user it is shared with.
 * ResponseMapping.getSharings lists the rows through getResponse.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table(value = "RESPONSE_SHARE")
@Preload
public interface ResponseShareMapping extends EntityLong {

    /**
     * Response
     *
     * @return
     */
    ResponseMapping getResponse();

    void setResponse(ResponseMapping response);

    /**
     * Sharing With User
     *
     * @return
     */
    UserMapping getUser();

    /**
     * Neither link is NOT NULL, and nothing here stops the same user from being added twice for
     * one response.
     */
    void setUser(UserMapping user);

}
