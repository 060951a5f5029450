/*
 * Builds an OSWorkflow BasicWorkflow for the given caller, using an UpraiseConfiguration and
 * UpraiseTypeResolver to load its conditions and functions.
 */
package com.lantetia.upraise.workflow;

import com.opensymphony.workflow.basic.BasicWorkflow;

public class UpraiseWorkflow extends BasicWorkflow {
    public UpraiseWorkflow(String caller) {
        super(caller);

        UpraiseConfiguration conf = new UpraiseConfiguration();
        this.setConfiguration(conf);
        this.setResolver(new UpraiseTypeResolver());
    }
}
