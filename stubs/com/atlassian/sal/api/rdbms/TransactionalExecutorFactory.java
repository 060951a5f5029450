// Stand-in for the Jira host: gives transactional executors. Only the members the plugin calls.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {

    /** A read-write executor that joins a running transaction. */
    TransactionalExecutor createExecutor();

    TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNewTransaction);
}
