/*
 * Groups one user's distribution responses with their distribution and sorts them by responder
 * type into self, manager, peer, direct-report and default lists. The per-type getters fill their
 * lists lazily: when a cached list is null or empty, they rerun the split over distributionUsers,
 * which replaces all five lists at once. setDistributionUsers must therefore come before these
 * getters for the split to have any data. canIdentifyRespondents checks the distribution's
 * anonymity bit mask, the viewer's roles and the manager list to decide whether a viewer may see
 * who the respondents are. Two counters summarise the full response list.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class DistributionUserWrapper {
    private User user;
    private Integer userId;
    /**
     * Full response list; the split and both counters read only this list, and the five per-type
     * lists are derived from it.
     */
    private List<DistributionUser> distributionUsers;
    private Distribution distribution;
    private List<DistributionUser> managersDistributionUsers;
    private List<DistributionUser> peersDistributionUsers;
    private List<DistributionUser> directReportsDistributionUsers;
    private List<DistributionUser> selfDistributionUsers;
    private List<DistributionUser> defaultDistributionUsers;
    /**
     * Set only by callers; the split never fills or clears this list.
     */
    private List<DistributionUser> anonymousDistributionUsers;
    /**
     * The three User lists are set by callers and are independent of the response split.
     */
    private List<User> allReviewers;
    private List<User> peers;
    private List<User> directReports;
    boolean selfApraisalAllowed;
    /**
     * When false, canIdentifyRespondents lets any non-null viewer through, provided a distribution
     * is set.
     */
    boolean type360wrapper;

    /**
     * Every list starts as null and stays null until it is set, or, for the per-type lists, until
     * a getter runs the split over a non-null response list.
     */
    public DistributionUserWrapper(User user) {
        this.user = user;
    }

    public DistributionUserWrapper() {

    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<DistributionUser> getDistributionUsers() {
        return distributionUsers;
    }

    public void setDistributionUsers(List<DistributionUser> distributionUsers) {
        this.distributionUsers = distributionUsers;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public void setDistribution(Distribution distribution) {
        this.distribution = distribution;
    }

    /**
     * Walks distributionUsers once, adds each entry to a fresh list for its responder type, then
     * replaces all five per-type lists, overwriting any set earlier. If distributionUsers is null,
     * it does nothing and the lists keep their previous values.
     */
    private void setAllRespondersDistributions() {
        if (distributionUsers != null) {
            List<DistributionUser> self = new ArrayList<>();
            List<DistributionUser> managers = new ArrayList<>();
            List<DistributionUser> peers = new ArrayList<>();
            List<DistributionUser> reports = new ArrayList<>();
            List<DistributionUser> defaults = new ArrayList<>();
            for (DistributionUser du : distributionUsers) {
                // The branches are tried in order, and an entry whose responder type matches none
                // of them is left out of every list.
                if (Constants.DISTRI_USER_360_RESPONDER_SELF == du.getResponderType()) {
                    self.add(du);
                } else if (Constants.DISTRI_USER_360_RESPONDER_MANAGER == du.getResponderType()) {
                    managers.add(du);
                } else if (Constants.DISTRI_USER_360_RESPONDER_PEER == du.getResponderType()) {
                    peers.add(du);
                } else if (Constants.DISTRI_USER_360_RESPONDER_DIRECTREPORT == du.getResponderType()) {
                    reports.add(du);
                } else if (4 == du.getResponderType()) {
                    defaults.add(du);
                }
            }
            this.setSelfDistributionUsers(self);
            this.setManagersDistributionUsers(managers);
            this.setPeersDistributionUsers(peers);
            this.setDirectReportsDistributionUsers(reports);
            this.setDefaultDistributionUsers(defaults);
        }
    }

    public List<DistributionUser> getAnonymousDistributionUsers() {
        return anonymousDistributionUsers;
    }

    public void setAnonymousDistributionUsers(List<DistributionUser> anonymousDistributionUsers) {
        this.anonymousDistributionUsers = anonymousDistributionUsers;
    }

    /**
     * Returns the cached list when it has entries; otherwise it reruns the split, which rebuilds
     * the other four lists too. An empty result is therefore recomputed on each call, and with no
     * responses set this returns whatever was stored before, possibly null.
     */
    public List<DistributionUser> getManagersDistributionUsers() {
        if (managersDistributionUsers != null && managersDistributionUsers.size() > 0) {
            return managersDistributionUsers;
        }
        setAllRespondersDistributions();
        return managersDistributionUsers;
    }

    public void setManagersDistributionUsers(List<DistributionUser> reviewersDistributionUsers) {
        this.managersDistributionUsers = reviewersDistributionUsers;
    }

    /**
     * Follows the same lazy rule as getManagersDistributionUsers, so a call here can also replace
     * the manager, self, report and default lists.
     */
    public List<DistributionUser> getPeersDistributionUsers() {
        if (peersDistributionUsers != null && peersDistributionUsers.size() > 0) {
            return peersDistributionUsers;
        }
        setAllRespondersDistributions();
        return peersDistributionUsers;
    }

    public void setPeersDistributionUsers(List<DistributionUser> peersDistributionUsers) {
        this.peersDistributionUsers = peersDistributionUsers;
    }

    /**
     * Follows the same lazy rule; an empty cached list triggers a full re-split.
     */
    public List<DistributionUser> getDirectReportsDistributionUsers() {
        if (directReportsDistributionUsers != null && directReportsDistributionUsers.size() > 0) {
            return directReportsDistributionUsers;
        }
        setAllRespondersDistributions();
        return directReportsDistributionUsers;
    }

    public void setDirectReportsDistributionUsers(List<DistributionUser> directReportsDistributionUsers) {
        this.directReportsDistributionUsers = directReportsDistributionUsers;
    }

    /**
     * Follows the same lazy rule; an empty cached list triggers a full re-split.
     */
    public List<DistributionUser> getSelfDistributionUsers() {
        if (selfDistributionUsers != null && selfDistributionUsers.size() > 0) {
            return selfDistributionUsers;
        }
        setAllRespondersDistributions();
        return selfDistributionUsers;
    }

    public void setSelfDistributionUsers(List<DistributionUser> selfDistributionUsers) {
        this.selfDistributionUsers = selfDistributionUsers;
    }

    /**
     * Follows the same lazy rule; default entries are those whose responder type is 4.
     */
    public List<DistributionUser> getDefaultDistributionUsers() {
        if (defaultDistributionUsers != null && defaultDistributionUsers.size() > 0) {
            return defaultDistributionUsers;
        }
        setAllRespondersDistributions();
        return defaultDistributionUsers;
    }

    public void setDefaultDistributionUsers(List<DistributionUser> defaultDistributionUsers) {
        this.defaultDistributionUsers = defaultDistributionUsers;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<User> getAllReviewers() {
        return allReviewers;
    }

    public void setAllReviewers(List<User> allReviewers) {
        this.allReviewers = allReviewers;
    }

    public List<User> getPeers() {
        return peers;
    }

    public void setPeers(List<User> peers) {
        this.peers = peers;
    }

    public List<User> getDirectReports() {
        return directReports;
    }

    public void setDirectReports(List<User> directReports) {
        this.directReports = directReports;
    }

    public boolean isSelfApraisalAllowed() {
        return selfApraisalAllowed;
    }

    public void setSelfApraisalAllowed(boolean selfApraisalAllowed) {
        this.selfApraisalAllowed = selfApraisalAllowed;
    }

    public boolean isType360wrapper() {
        return type360wrapper;
    }

    public void setType360wrapper(boolean type360wrapper) {
        this.type360wrapper = type360wrapper;
    }

    /**
     * Returns false whenever the viewer or the distribution is null, and true for any viewer if
     * this is not a 360 wrapper. Otherwise, each anonymity bit that is set opens one route: the
     * admin bit for HR or super admins, the team-member bit for the reviewed user, and the manager
     * bit for a manager reviewer on this wrapper. The first route that matches returns true; if
     * none matches, the result is false.
     */
    public boolean canIdentifyRespondents(com.lantetia.upraise.models.user.User loggedInUpraiseUser) {

        if (loggedInUpraiseUser != null && distribution != null) {
            if (!type360wrapper) {
                return true;
            } else {
                // Hr and above:
                if ((distribution.getAnonymity() & ((int) Math.pow(2, Constants.DISTRI_ANONYMITY_ADMIN))) > 0) {
                    if (loggedInUpraiseUser.hasHRRole() || loggedInUpraiseUser.isSuperAdmin()) {
                        return true;
                    }
                }

                // Self
                if ((distribution.getAnonymity() & ((int) Math.pow(2, Constants.DISTRI_ANONYMITY_TEAM_MEMBER))) > 0) {
                    // The viewer is compared with the wrapped user by id using equals, so this
                    // route needs the user to be set.
                    if (loggedInUpraiseUser.getId().equals(user.getId())) {
                        return true;
                    }
                }

                // Managers
                if ((distribution.getAnonymity() & ((int) Math.pow(2, Constants.DISTRI_ANONYMITY_MANAGER))) > 0) {
                    // Goes through the lazy getter, so the manager list is split out of
                    // distributionUsers if it has not been built yet. Entries with no reviewer are
                    // skipped.
                    for (DistributionUser du : getManagersDistributionUsers()) {
                        if (du.getReviewer() != null && loggedInUpraiseUser.getId().equals(du.getReviewer().getId())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts responses whose status equals the complete code, 3. equals on the boxed code skips
     * entries with a null status. Returns 0 when the list is null.
     */
    public int getCompletedFormsCount() {
        int count = 0;
        if (distributionUsers != null) {
            for (DistributionUser du : distributionUsers) {
                if (DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus().equals(du.getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the size of the full response list, or 0 when it is null; the boxed Integer is
     * unboxed on return.
     */
    public int getAllChildrenSize() {
        Integer size = 0;
        if (distributionUsers != null) {
            size += distributionUsers.size();
        }
        return size;
    }

}
