/*
 * Maps each kind of history change to a one-letter code: INSERTED to "C", UPDATED to "U", DELETED
 * to "D".
 */
package com.lantetia.upraise.models.user.activeobjects;

public enum HistoryAction {

    INSERTED("C"),
    UPDATED("U"),
    DELETED("D");

    private final String name;

    private HistoryAction(String value) {
        this.name = value;
    }

    /**
     * Gives the same code as toString, so both return "U" for UPDATED.
     */
    public String value() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

}
