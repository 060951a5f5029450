/*
 * Contract for exporting a Distribution using a query string.
 */
package com.lantetia.upraise.jobs.scheduler;

import com.lantetia.upraise.models.form.Distribution;

public interface ExportDistributionServices {

    public void export(Distribution distribution, String query);
}
