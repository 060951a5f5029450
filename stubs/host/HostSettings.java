// Stand-in for the Jira host: the host program's settings (system property upraise.<name>, else environment UPRAISE_<NAME>, else the default).
package host;

/**
 * Settings of the host stand-in. A setting {@code db.port} is read from the system property {@code upraise.db.port},
 * else from the environment variable {@code UPRAISE_DB_PORT}, else the default given by the caller.
 * Known settings: db.host, db.port, db.name, db.user, db.password, http.port, base.url, home, mail.dir, mail.from, data,
 * sftp.port, sftp.dir, sftp.user, sftp.password.
 */
public final class HostSettings {

    public static String get(final String name, final String defaultValue) {
        final String property = System.getProperty("upraise." + name);
        if (property != null && !property.isEmpty()) {
            return property;
        }
        final String env = System.getenv("UPRAISE_" + name.toUpperCase().replace('.', '_'));
        if (env != null && !env.isEmpty()) {
            return env;
        }
        return defaultValue;
    }

    public static int getInt(final String name, final int defaultValue) {
        return Integer.parseInt(get(name, String.valueOf(defaultValue)));
    }

    /** The base URL the host is reached at, without a trailing slash. */
    public static String baseUrl() {
        final String url = get("base.url", "http://127.0.0.1:" + getInt("http.port", 2990) + "/jira");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String jdbcUrl() {
        return "jdbc:postgresql://" + get("db.host", "127.0.0.1") + ":" + getInt("db.port", 5433) + "/"
                + get("db.name", "upraise");
    }
}
