/*
 * Holds the switches and counts that choose which kinds of test records are produced and how many,
 * as a plain mutable bean. Every field is read and written only through its own getter and setter.
 * No setter checks its argument, so negative counts or a null user name are stored as given. No
 * flag depends on another, because each setter changes only its own field.
 */
package com.lantetia.upraise.jira.webwork.testdata;

public class Configurations {
    /**
     * Stays null until setLoggedInUser is called, since neither the declaration nor the
     * constructor sets it.
     */
    private String loggedInUser;
    /**
     * Starts at zero, so no teams are requested unless a caller raises it.
     */
    private int teamsToCreate = 0;
    private boolean importUsers;

    private boolean createObjectiveCycles;
    private int noOfObjectiveCycles;

    private boolean createObjectives;
    private boolean createKeyResults;
    private boolean createKrActions;
    /**
     * The three objective counts default to zero and are separate from createObjectives, so
     * setting a count does not turn that flag on.
     */
    private int compObjs = 0;
    private int teamObjs = 0;
    private int indObjs = 0;

    private boolean createFeedbacks;
    private int feedbackPerUser;

    /**
     * Turns every create and import flag off but still presets nonzero counts of 5 feedback
     * entries per user and 4 objective cycles. Enabling a flag alone therefore yields those
     * counts.
     */
    public Configurations () {
        feedbackPerUser = 5;
        importUsers = false;
        createObjectiveCycles = false;
        noOfObjectiveCycles = 4;
        createObjectives = false;
        createKeyResults = false;
        createKrActions = false;
        createFeedbacks = false;
    }

    public int getFeedbackPerUser() {
        return feedbackPerUser;
    }

    /**
     * Stores the value unchanged, and a zero or negative count is accepted.
     */
    public void setFeedbackPerUser(int feedbackPerUser) {
        this.feedbackPerUser = feedbackPerUser;
    }

    public String getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(String loggedInUser) {
        this.loggedInUser = loggedInUser;
    }


    public boolean isImportUsers() {
        return importUsers;
    }

    public void setImportUsers(boolean importUsers) {
        this.importUsers = importUsers;
    }

    public boolean isCreateObjectiveCycles() {
        return createObjectiveCycles;
    }

    public void setCreateObjectiveCycles(boolean createObjectiveCycles) {
        this.createObjectiveCycles = createObjectiveCycles;
    }

    public int getNoOfObjectiveCycles() {
        return noOfObjectiveCycles;
    }

    public void setNoOfObjectiveCycles(int noOfObjectiveCycles) {
        this.noOfObjectiveCycles = noOfObjectiveCycles;
    }

    public boolean isCreateObjectives() {
        return createObjectives;
    }

    public void setCreateObjectives(boolean createObjectives) {
        this.createObjectives = createObjectives;
    }

    public boolean isCreateFeedbacks() {
        return createFeedbacks;
    }

    public void setCreateFeedbacks(boolean createFeedbacks) {
        this.createFeedbacks = createFeedbacks;
    }

    public boolean isCreateKeyResults() {
        return createKeyResults;
    }

    public void setCreateKeyResults(boolean createKeyResults) {
        this.createKeyResults = createKeyResults;
    }

    public boolean isCreateKrActions() {
        return createKrActions;
    }

    public void setCreateKrActions(boolean createKrActions) {
        this.createKrActions = createKrActions;
    }

    public int getTeamsToCreate() {
        return teamsToCreate;
    }

    public void setTeamsToCreate(int teamsToCreate) {
        this.teamsToCreate = teamsToCreate;
    }

    public int getCompObjs() {
        return compObjs;
    }

    public void setCompObjs(int compObjs) {
        this.compObjs = compObjs;
    }

    public int getTeamObjs() {
        return teamObjs;
    }

    public void setTeamObjs(int teamObjs) {
        this.teamObjs = teamObjs;
    }

    public int getIndObjs() {
        return indObjs;
    }

    public void setIndObjs(int indObjs) {
        this.indObjs = indObjs;
    }
}
