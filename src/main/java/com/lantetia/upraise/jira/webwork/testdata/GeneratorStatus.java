package com.lantetia.upraise.jira.webwork.testdata;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of one TestDataGenerator run: the messages logged so far, in order, and whether the
 * run has finished.
 */
public class GeneratorStatus {

    private boolean finished;
    private List<String> messages = new ArrayList<String>();

    public GeneratorStatus() {
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }
}
