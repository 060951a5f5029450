// Stand-in for the Jira host: runs a callback on a JDBC connection in a transaction. Only the members the plugin calls.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {

    <A> A execute(ConnectionCallback<A> callback);

    /** An executor like this one whose connection is read-only. */
    TransactionalExecutor readOnly();
}
