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
     * @param newUser
     * @param createdBy
     */
    void createNewUserHistory(User newUser, User oldUser, boolean isTeamChanged, boolean isRoleChanged, boolean isCreate, User createdBy);
}
