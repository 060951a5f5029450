package com.lantetia.upraise.dao.user;

import com.lantetia.upraise.models.user.User;

/**
 * DAO Interface API for user history
 *
 */
public interface UserHistoryDAO {
    /**
     * Creates user history whenever corresponding user details are updated
     *
     * @param oldUser
     * @param sessionUser
     */
    void createNewUserHistory(User oldUser, User jiraUser, boolean roleUpdated, boolean hrUpdated, boolean activeUpdated, User sessionUser);
}
