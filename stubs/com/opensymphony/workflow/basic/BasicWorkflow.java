// Stand-in for the Jira host: replaces osworkflow 2.7.0's BasicWorkflow (stubs/ comes before the jar) to add the 2.8 setResolver(TypeResolver); object loading goes to the resolver through 2.7.0's own hook AbstractWorkflow.loadObject.
package com.opensymphony.workflow.basic;

import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.TypeResolver;

public class BasicWorkflow extends AbstractWorkflow {

    private TypeResolver resolver;

    public BasicWorkflow(final String caller) {
        super.context = new BasicWorkflowContext(caller);
    }

    public void setResolver(final TypeResolver resolver) {
        this.resolver = resolver;
    }

    /** Functions, conditions, validators and registers named by class are created by the resolver when one is set. */
    @Override
    protected Object loadObject(final String clazz) {
        return resolver != null ? resolver.load(clazz) : super.loadObject(clazz);
    }
}
