// Stand-in for the Jira host: loads the data file and creates the Jira-side services (users, projects, issues, search...) the host registers as beans.
package host.jira;

import com.atlassian.event.api.EventPublisher;

import host.HostSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

public final class JiraHost {

    private static final Logger log = LoggerFactory.getLogger(JiraHost.class);

    /** The data file on the class path when the setting "data" names none. */
    private static final String DEFAULT_DATA = "/host/jira-data.json";

    private JiraHost() {
    }

    /**
     * Loads the data file (setting "data": a file path; default the class path resource /host/jira-data.json) and
     * returns one instance of each Jira-side service; no two of them implement the same interface.
     *
     * @param events the host's event bus, on which changes made through the services are published
     */
    public static List<Object> createServices(EventPublisher events) {
        final String file = HostSettings.get("data", null);
        final String baseUrl = HostSettings.baseUrl();
        final JiraData data;
        try (InputStream in = file == null || file.trim().isEmpty() ? JiraHost.class.getResourceAsStream(DEFAULT_DATA)
                : new FileInputStream(file)) {
            if (in == null) {
                throw new IOException("Class path resource " + DEFAULT_DATA + " not found");
            }
            data = JiraData.load(in, baseUrl);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the Jira data file " + (file == null ? DEFAULT_DATA : file), e);
        }
        log.info("Jira data loaded from {}: {} users, {} projects, {} issues", file == null ? DEFAULT_DATA : file,
                data.allUsers().size(), data.allProjects().size(), data.allIssues().size());

        final HostAuthenticationContext authenticationContext = new HostAuthenticationContext();
        final HostPermissions permissions = new HostPermissions(data);
        final HostJqlOperandResolver operandResolver = new HostJqlOperandResolver();
        final HostIssueIndex index = new HostIssueIndex(data);
        return Arrays.<Object>asList(
                new HostUserDirectory(data, events),
                new HostSalUserManager(data, authenticationContext),
                authenticationContext,
                permissions,
                new HostProjectManager(data),
                new HostIssueManager(data, events, index),
                new HostIssueLinkManager(data, events),
                new HostAvatarService(baseUrl),
                new HostTimeZones(data, authenticationContext),
                new HostFields(data),
                operandResolver,
                new HostSearchService(data, permissions, operandResolver, index),
                new HostCustomFieldPlumbing(index),
                index);
    }
}
