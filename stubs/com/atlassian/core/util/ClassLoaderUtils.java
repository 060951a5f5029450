// Stand-in for the Jira host: class and resource loading that tries the thread's context class loader first. Only the members the plugin calls.
package com.atlassian.core.util;

import java.io.InputStream;

public class ClassLoaderUtils {

    /**
     * Loads a class through the current thread's context class loader, then through the loader of callingClass.
     */
    public static Class<?> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            try {
                return Class.forName(className, true, contextLoader);
            } catch (ClassNotFoundException e) {
                // try the caller's loader below
            }
        }
        return Class.forName(className, true, callingClass.getClassLoader());
    }

    /**
     * Opens a resource found through the current thread's context class loader, then through the loader of
     * callingClass; null when neither has it.
     */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        // class loaders take resource names without the leading slash the plugin writes
        if (resourceName.startsWith("/")) {
            resourceName = resourceName.substring(1);
        }
        InputStream in = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            in = contextLoader.getResourceAsStream(resourceName);
        }
        if (in == null && callingClass.getClassLoader() != null) {
            in = callingClass.getClassLoader().getResourceAsStream(resourceName);
        }
        return in;
    }
}
