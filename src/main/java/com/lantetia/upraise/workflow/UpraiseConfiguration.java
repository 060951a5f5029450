package com.lantetia.upraise.workflow;

import com.lantetia.upraise.dao.workflow.activeobjects.AOWorkflowStore;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * OSWorkflow configuration of the plugin: workflow instances are kept by the Active Objects store,
 * workflow definitions are the XML descriptors of the plugin's stored workflows, looked up by name.
 */
public class UpraiseConfiguration implements Configuration {

    private WorkflowStore store;
    private final Map<String, WorkflowDescriptor> descriptors = new HashMap<String, WorkflowDescriptor>();

    /**
     * Nothing needs loading: definitions and store come from the plugin's services
     */
    public boolean isInitialized() {
        return true;
    }

    public void load(URL url) throws FactoryException {
        // nothing to load, see isInitialized
    }

    public String getPersistence() {
        return AOWorkflowStore.class.getName();
    }

    public Map getPersistenceArgs() {
        return Collections.EMPTY_MAP;
    }

    /**
     * The store of workflow instances, the plugin's Active Objects tables
     */
    public WorkflowStore getWorkflowStore() throws StoreException {
        if (store == null) {
            store = new AOWorkflowStore();
            store.init(getPersistenceArgs());
        }
        return store;
    }

    /**
     * Parse the descriptor of the stored workflow with this name
     * @param name the name of the workflow
     * @return the workflow descriptor
     */
    public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
        WorkflowDescriptor descriptor = descriptors.get(name);
        if (descriptor != null) {
            return descriptor;
        }
        Workflow workflow = getWorkflowService().findByName(null, name);
        if (workflow == null) {
            throw new FactoryException("Unknown workflow name \"" + name + "\"");
        }
        String xml = workflow.getDescriptor();
        if (StringUtils.isBlank(xml)) {
            throw new FactoryException("Workflow \"" + name + "\" has no descriptor");
        }
        try {
            descriptor = WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new FactoryException("Error in workflow descriptor of \"" + name + "\"", e);
        }
        descriptors.put(name, descriptor);
        return descriptor;
    }

    /**
     * Not used by the plugin: it keeps the definitions through WorkflowService
     */
    public String[] getWorkflowNames() throws FactoryException {
        throw new UnsupportedOperationException();
    }

    public boolean removeWorkflow(String name) throws FactoryException {
        throw new UnsupportedOperationException();
    }

    public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) throws FactoryException {
        throw new UnsupportedOperationException();
    }

    private WorkflowService getWorkflowService() throws FactoryException {
        WorkflowService workflowService = StaticAccessor.getWorkflowService();
        if (workflowService == null) {
            throw new FactoryException("Workflow service is not available");
        }
        return workflowService;
    }
}
