/*
 * Web action for setting up and running test data generation, and for showing timing logs.
 * doConfigureTestDataOptions checks the injected generator's status to choose between the status
 * and configure views. doCreateTestData copies the request parameters onto a new Configurations
 * bean, adds the current user's key, and passes the bean to the generator.
 */
package com.lantetia.upraise.jira.webwork.testdata;

import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

public class URTestDataAction extends BaseWebAction {

    private static final long serialVersionUID = 1489798539283209087L;
    private final TestDataGenerator generator;

    public TestDataGenerator getGenerator() {
        return generator;
    }

    public URTestDataAction(TestDataGenerator generator) {
        this.generator = generator;
    }

    public String doConfigureTestDataOptions() throws IOException {
        // A null status means no run has started yet. The status view is shown only while a run
        // exists and has not finished.
        if(generator.getStatus() != null && !generator.getStatus().isFinished()) {
            return "status";
        }
        return "configure";
    }

    public String doCreateTestData() throws IOException, IllegalAccessException, InvocationTargetException {
        ApplicationUser loggedInUser = getLoggedInApplicationUser();
        Map<String, String[]> params = getHttpRequest().getParameterMap();
        Configurations conf = new Configurations();
        // BeanUtils.populate matches parameter names to bean property names and converts the
        // String[] values to the property types, so form field names must match the Configurations
        // properties.
        BeanUtils.populate(conf, params); // converting HttpRequest parameter map to configuration model object
        // This runs after populate, so a request parameter with the same property name can never
        // replace the logged-in user's key.
        conf.setLoggedInUser(loggedInUser.getKey());
        generator.generateData(conf);
        return "status";
    }

    public String doGetStatus() throws IOException, IllegalAccessException, InvocationTargetException {
        return "status";
    }

    public String doViewTimerLogs() {
        return "timerlogs";
    }

    public List<String> getAverageTimerLogs() {
        return TimeLogger.printAverage();
    }

    public List<String> getLastTimerLogs() {
        return TimeLogger.printLast();
    }
}
