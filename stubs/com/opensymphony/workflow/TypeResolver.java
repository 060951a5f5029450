// Stand-in for the Jira host: the osworkflow 2.8 TypeResolver that the served osworkflow 2.7.0 lacks; it creates the objects a workflow names by class. Only what the plugin's resolver and the stand-in BasicWorkflow need.
package com.opensymphony.workflow;

public class TypeResolver {

    public TypeResolver() {
    }

    /** Creates the object a workflow definition names by class; used by the stand-in BasicWorkflow. */
    public Object load(final String clazz) {
        return loadObject(clazz);
    }

    /** A new instance of the named class (context class loader first, then this class's), or null when it cannot be made. */
    protected Object loadObject(final String clazz) {
        final String name = clazz.trim();
        try {
            Class<?> type;
            try {
                type = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                type = Class.forName(name, true, getClass().getClassLoader());
            }
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
