// Stand-in for the Jira host: SAL's transactional executors, running callbacks on JDBC connections from the host's data source.
package host;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Each execute takes a connection, runs the callback in a transaction of its own, commits (rolls back when the
 * callback throws) and gives the connection back. A read-only executor marks the connection read-only.
 */
public final class HostTransactionalExecutorFactory implements TransactionalExecutorFactory {

    private final DataSource dataSource;

    public HostTransactionalExecutorFactory(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public TransactionalExecutor createExecutor() {
        return new Executor(false);
    }

    @Override
    public TransactionalExecutor createExecutor(final boolean readOnly, final boolean requiresNewTransaction) {
        return new Executor(readOnly);
    }

    private final class Executor implements TransactionalExecutor {
        private final boolean readOnly;

        Executor(final boolean readOnly) {
            this.readOnly = readOnly;
        }

        @Override
        public <A> A execute(final ConnectionCallback<A> callback) {
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                connection.setReadOnly(readOnly);
                final A result;
                try {
                    result = callback.execute(connection);
                } catch (RuntimeException | Error e) {
                    connection.rollback();
                    throw e;
                }
                connection.commit();
                return result;
            } catch (SQLException e) {
                throw new IllegalStateException("The transaction failed: " + e.getMessage(), e);
            }
        }

        @Override
        public TransactionalExecutor readOnly() {
            return new Executor(true);
        }
    }
}
