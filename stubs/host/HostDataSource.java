// Stand-in for the Jira host: the database connections (PostgreSQL), kept in a small pool that ActiveObjects and the transactional executors share.
package host;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.logging.Logger;

import net.java.ao.DisposableDataSource;

/**
 * Opens PostgreSQL connections with the PostgreSQL JDBC driver and keeps closed ones for reuse. A connection handed out is a
 * proxy whose close() resets it (auto-commit on, not read-only) and returns it to the pool. There is no upper bound.
 */
public final class HostDataSource implements DisposableDataSource {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HostDataSource.class);

    private final Driver driver = new org.postgresql.Driver();
    private final String url;
    private final String user;
    private final String password;
    private final Deque<Connection> idle = new ArrayDeque<>();
    private boolean disposed;

    public HostDataSource(final String url, final String user, final String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection physical;
        synchronized (this) {
            if (disposed) {
                throw new SQLException("The data source is closed");
            }
            physical = idle.pollFirst();
        }
        if (physical == null) {
            physical = connect(user, password);
        }
        return pooled(physical);
    }

    @Override
    public Connection getConnection(final String username, final String pass) throws SQLException {
        return connect(username, pass);
    }

    private Connection connect(final String username, final String pass) throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", pass);
        final Connection connection = driver.connect(url, properties);
        if (connection == null) {
            throw new SQLException("Not a PostgreSQL URL: " + url);
        }
        return connection;
    }

    /** Closes the pooled connections; later requests fail. */
    @Override
    public void dispose() {
        synchronized (this) {
            disposed = true;
            for (Connection connection : idle) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LOG.debug("Closing a pooled connection failed", e);
                }
            }
            idle.clear();
        }
    }

    private void release(final Connection physical) {
        try {
            if (physical.isClosed()) {
                return;
            }
            if (!physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
            if (physical.isReadOnly()) {
                physical.setReadOnly(false);
            }
            physical.clearWarnings();
        } catch (SQLException e) {
            closeQuietly(physical);
            return;
        }
        synchronized (this) {
            if (!disposed) {
                idle.addFirst(physical);
                return;
            }
        }
        closeQuietly(physical);
    }

    private static void closeQuietly(final Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            LOG.debug("Closing a connection failed", e);
        }
    }

    private Connection pooled(final Connection physical) {
        final InvocationHandler handler = new InvocationHandler() {
            private boolean closed;

            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                switch (method.getName()) {
                case "close":
                    if (!closed) {
                        closed = true;
                        release(physical);
                    }
                    return null;
                case "isClosed":
                    return closed || physical.isClosed();
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "pooled " + physical;
                default:
                    if (closed) {
                        throw new SQLException("The connection is closed");
                    }
                    try {
                        return method.invoke(physical, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        };
        return (Connection) Proxy.newProxyInstance(HostDataSource.class.getClassLoader(),
                new Class<?>[] {Connection.class}, handler);
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(final PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(final int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isInstance(this);
    }
}
