/*
 * Loads a workflow class by its trimmed name through ClassLoaderUtils, relative to this class, and
 * creates it with the no-argument constructor.
 */
package com.lantetia.upraise.workflow;

import com.atlassian.core.util.ClassLoaderUtils;
import com.opensymphony.workflow.TypeResolver;

class UpraiseTypeResolver extends TypeResolver {


    protected Object loadObject(String clazz) {
        try {
            return ClassLoaderUtils.loadClass(clazz.trim(), this.getClass()).newInstance();
        } catch (Exception e) {
            // Any load or instantiation failure returns null instead of throwing.
            return null;
        }
    }

}
