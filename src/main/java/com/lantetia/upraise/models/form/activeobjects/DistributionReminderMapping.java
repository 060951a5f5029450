/*
 * Stores reminder dates for a distribution in DISTRI_REMINDERS, each with a sent flag.
 * DistributionMapping.getDistributionReminder gathers the rows through the required
 * getDistribution link.
 */
package com.lantetia.upraise.models.form.activeobjects;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "DISTRI_REMINDERS")
@Preload
public interface DistributionReminderMapping extends Entity {

    @NotNull
    DistributionMapping getDistribution();
    void setDistribution(DistributionMapping distribution);

    Date getReminderDate();
    void setReminderDate(Date reminderDate);

    /**
     * The column is NOT NULL and starts as false when a row is created without it.
     */
    @Default("false")
    @NotNull
    Boolean getReminderSent();
    void setReminderSent(Boolean reminderSent);
}
