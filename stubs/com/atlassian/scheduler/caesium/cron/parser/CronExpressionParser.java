// Stand-in for the Jira host: checks Quartz-style cron expressions, using the served cron-utils library. Only the members the plugin calls.
package com.atlassian.scheduler.caesium.cron.parser;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

public final class CronExpressionParser {

    private static final CronParser PARSER =
            new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private CronExpressionParser() {
    }

    public static boolean isValid(final String cronExpression) {
        if (cronExpression == null) {
            return false;
        }
        try {
            PARSER.parse(cronExpression.trim()).validate();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
