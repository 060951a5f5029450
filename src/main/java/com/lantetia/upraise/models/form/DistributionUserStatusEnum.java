/*
 * Lists the status codes a user's response in a distribution can have, each pairing an integer
 * code with a message key for its display label. A static map, filled once from values(), turns a
 * code back into its constant or label key. Lookups of null or unknown codes return null.
 */
package com.lantetia.upraise.models.form;

import java.util.HashMap;
import java.util.Map;

public enum DistributionUserStatusEnum {
    /**
     * Codes run from 1 to 19 without gaps. Each code must stay unique, because the map keeps only
     * the last constant put under a code.
     */
    DISTRIBUTION_RESPONSE_OPEN(1, "upraise.pr.status.notstarted"),
    DISTRIBUTION_RESPONSE_SUBMIT(2, "upraise.pr.status.pending.approval"),
    DISTRIBUTION_RESPONSE_COMPLETE(3, "upraise.distribution.user.status.3"),
    DISTRIBUTION_RESPONSE_REOPEN(4, "upraise.pr.status.reopen"),
    DISTRIBUTION_RESPONSE_DRAFT(5, "upraise.distribution.user.status.draft"),
    DISTRIBUTION_RESPONSE_ABOUT_DRAFT(6, "upraise.distribution.user.about.status.draft"),
    DISTRIBUTION_RESPONSE_ABOUT_SHARED(7, "upraise.distribution.user.about.status.shared"),
    DISTRIBUTION_RESPONSE_REVIEWER_DRAFT(8, "upraise.distribution.user.reviewer.status.draft"),
    DISTRIBUTION_RESPONSE_REVIEWER_SHARED(9, "upraise.distribution.user.reviewer.status.shared"),
    DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF(10, "upraise.distribution.user.about.status.signed.off"),
    DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF(11, "upraise.distribution.user.reviewer.status.signed.off"),
    DISTRIBUTION_RESPONSE_SHARED(12, "upraise.distribution.user.status.shared"),
    DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES(13, "upraise.distribution.user.status.import.objectives"),
    DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED(14, "upraise.distribution.user.status.team.member.started"),
    DISTRIBUTION_RESPONSE_REVIEWER_STARTED(15, "upraise.distribution.user.status.reviewer.started"),
    DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF(16, "upraise.distribution.user.status.awaiting.signoff"),
    DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED(17, "upraise.distribution.user.status.self.reviewer.started"),
    DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED(18, "upraise.distribution.user.status.about.submitted"),
    DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED(19, "upraise.distribution.user.status.reviewer.submitted");

    /**
     * Runs once per constant during class initialisation, before the map below exists, so it must
     * not touch the map.
     */
    DistributionUserStatusEnum(final Integer status, final String statusLabel) {
        this.status = status;
        this.statusLabel = statusLabel;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    /**
     * Finds the constant for the code and returns its label key, or null if none matches. For
     * example, 3 gives "upraise.distribution.user.status.3" and 20 gives null.
     */
    public static String getStatusLabel(Integer status) {
        String label = null;
        DistributionUserStatusEnum distributionStatus = enumMap.get(status);
        if (distributionStatus != null)
            label = distributionStatus.statusLabel;
        return label;
    }

    /**
     * Instance method that returns the shared static map itself, not a copy, so every constant
     * returns the same object.
     */
    public Map<Integer, DistributionUserStatusEnum> getEnumMap() {
        return enumMap;
    }

    private final Integer status;
    private final String statusLabel;

    /**
     * Declared after the constants so that it is created after they exist; the static block then
     * puts each one in under its code.
     */
    private static final Map<Integer, DistributionUserStatusEnum> enumMap = new HashMap<Integer, DistributionUserStatusEnum>();
    static {
        for (final DistributionUserStatusEnum objEnum : values()) {
            enumMap.put(objEnum.getStatus(), objEnum);
        }
    }

    /**
     * Returns the constant for a code, or null for a null or unknown code; for example, 12 gives
     * DISTRIBUTION_RESPONSE_SHARED.
     */
    public static DistributionUserStatusEnum getByStatus(Integer status) {
        return enumMap.get(status);
    }

}
