// Stand-in for the Jira host: work done on a JDBC connection inside a transaction. Only the members the plugin implements.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface ConnectionCallback<A> {

    A execute(Connection connection);
}
