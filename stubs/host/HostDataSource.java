// Stand-in for the Jira host: the database connections (PostgreSQL), pooled by HikariCP, that ActiveObjects and the transactional executors share.
package host;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import net.java.ao.DisposableDataSource;

/**
 * A HikariCP pool of PostgreSQL connections; dispose() closes the pool.
 */
public final class HostDataSource extends HikariDataSource implements DisposableDataSource {

    public HostDataSource(final String url, final String user, final String password) {
        super(config(url, user, password));
    }

    private static HikariConfig config(final String url, final String user, final String password) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(user);
        config.setPassword(password);
        config.setMaximumPoolSize(20);
        config.setPoolName("upraise-host");
        return config;
    }

    @Override
    public void dispose() {
        close();
    }
}
