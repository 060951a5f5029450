// Stand-in for the Jira host: the people, projects and issues in memory, loaded from the data file; the managers read and change them here.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method is synchronized on this object; issues are handed out as copies. Names of users, groups, projects,
 * types, statuses and resolutions are matched ignoring case, as Jira does; project keys exactly.
 */
final class JiraData {

    /** The group whose members are Jira administrators. */
    static final String ADMIN_GROUP = "jira-administrators";
    /** The issue link type from an epic to the issues in it. */
    static final String EPIC_LINK_TYPE = "Epic-Story Link";

    private final String baseUrl;
    private String defaultTimeZone;
    private final Map<String, HostUser> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> groupMembers = new LinkedHashMap<>();
    private final Map<Long, HostProject> projects = new LinkedHashMap<>();
    private final Map<String, HostStatusCategory> statusCategories = new LinkedHashMap<>();
    private final Map<String, HostStatus> statuses = new LinkedHashMap<>();
    private final Map<String, HostIssueType> issueTypes = new LinkedHashMap<>();
    private final Map<String, String> resolutions = new LinkedHashMap<>();
    private final Map<Long, HostCustomField> customFields = new LinkedHashMap<>();
    private final Map<String, IssueLinkType> linkTypes = new LinkedHashMap<>();
    private final Map<Long, HostIssue> issues = new LinkedHashMap<>();
    private final List<HostIssueLink> links = new ArrayList<>();

    private JiraData(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Reads the data file.
     *
     * @param baseUrl the host's base URL, for icon URLs
     */
    static JiraData load(InputStream in, String baseUrl) throws IOException {
        final JiraData data = new JiraData(baseUrl);
        final JsonNode root = new ObjectMapper().readTree(in);
        data.defaultTimeZone = text(root, "defaultTimeZone") == null ? "UTC" : text(root, "defaultTimeZone");
        for (JsonNode group : root.path("groups")) {
            data.groupMembers.put(group.getTextValue(), new LinkedHashSet<String>());
        }
        for (JsonNode u : root.path("users")) {
            final HostUser user = new HostUser(u.path("id").getLongValue(), text(u, "key"), text(u, "name"),
                    text(u, "displayName"), text(u, "email"), u.path("active").getBooleanValue(), text(u, "timeZone"));
            data.users.put(user.getKey(), user);
            for (JsonNode group : u.path("groups")) {
                data.members(group.getTextValue()).add(user.getKey());
            }
        }
        for (JsonNode c : root.path("statusCategories")) {
            data.statusCategories.put(text(c, "key"), new HostStatusCategory(c.path("id").getLongValue(), text(c, "key"),
                    text(c, "name"), text(c, "color")));
        }
        for (JsonNode s : root.path("statuses")) {
            // Every status gets the same generic icon URL here; in Jira each status carries an
            // icon URL of its own.
            data.statuses.put(text(s, "id"), new HostStatus(text(s, "id"), text(s, "name"),
                    baseUrl + "/images/icons/statuses/generic.png", required(data.statusCategories, text(s, "category"))));
        }
        for (JsonNode t : root.path("issueTypes")) {
            final Long avatarId = t.path("avatarId").isNumber() ? t.path("avatarId").getLongValue() : null;
            final String iconUrl = baseUrl + "/secure/viewavatar?size=xsmall&avatarId=" + avatarId + "&avatarType=issuetype";
            data.issueTypes.put(text(t, "id"), new HostIssueType(text(t, "id"), text(t, "name"), text(t, "description"),
                    t.path("subTask").getBooleanValue(), avatarId, iconUrl));
        }
        for (JsonNode r : root.path("resolutions")) {
            data.resolutions.put(text(r, "id"), text(r, "name"));
        }
        for (JsonNode p : root.path("projects")) {
            final Set<String> browseGroups = new LinkedHashSet<>();
            for (JsonNode group : p.path("browseGroups")) {
                browseGroups.add(group.getTextValue());
            }
            data.projects.put(p.path("id").getLongValue(), new HostProject(p.path("id").getLongValue(), text(p, "key"),
                    text(p, "name"), browseGroups));
        }
        for (JsonNode f : root.path("customFields")) {
            data.customFields.put(f.path("id").getLongValue(), new HostCustomField(f.path("id").getLongValue(),
                    text(f, "name"), text(f, "typeKey"), text(f, "typeName"), text(f, "searcherKey")));
        }
        for (JsonNode t : root.path("issueLinkTypes")) {
            final String name = text(t, "name");
            data.linkTypes.put(name, new IssueLinkType() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String toString() {
                    return name;
                }
            });
        }
        for (JsonNode i : root.path("issues")) {
            try {
                data.loadIssue(i);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Issue " + i + ": " + e.getMessage(), e);
            }
        }
        for (JsonNode l : root.path("issueLinks")) {
            try {
                data.links.add(new HostIssueLink(data, required(data.issueByKey(text(l, "source"))).getId(),
                        required(data.issueByKey(text(l, "destination"))).getId(), required(data.linkTypes, text(l, "type"))));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Issue link " + l + ": " + e.getMessage(), e);
            }
        }
        return data;
    }

    private void loadIssue(JsonNode i) {
        final String key = text(i, "key");
        final HostProject project = required(projectByKey(key.substring(0, key.lastIndexOf('-'))));
        final String parentKey = text(i, "parent");
        final Long parentId = parentKey == null ? null : required(issueByKey(parentKey)).getId();
        final HostIssue issue = new HostIssue(this, i.path("id").getLongValue(), key, project.getId(),
                required(findByName(issueTypes.values(), text(i, "type"))).getId(), parentId);
        issue.setSummary(text(i, "summary"));
        issue.setDescription(text(i, "description"));
        issue.setStatusId(required(findByName(statuses.values(), text(i, "status"))).getId());
        issue.setAssigneeId(text(i, "assignee") == null ? null : required(users, text(i, "assignee")).getKey());
        issue.setResolutionId(text(i, "resolution") == null ? null : required(resolutionId(text(i, "resolution"))));
        final String dueDate = text(i, "dueDate");
        issue.setDueDate(dueDate == null ? null
                : Timestamp.from(LocalDate.parse(dueDate).atStartOfDay(ZoneId.of(defaultTimeZone)).toInstant()));
        issue.setTimeTracking(number(i, "originalEstimate"), number(i, "estimate"), number(i, "timeSpent"));
        final Iterator<Map.Entry<String, JsonNode>> values = i.path("customFields").getFields();
        while (values.hasNext()) {
            final Map.Entry<String, JsonNode> value = values.next();
            final Long fieldId = required(customFields, Long.valueOf(value.getKey())).getIdAsLong();
            issue.setCustomFieldValue(fieldId, value.getValue().isNumber() ? (Object) value.getValue().getDoubleValue()
                    : value.getValue().getTextValue());
        }
        issues.put(issue.getId(), issue);
    }

    private static String text(JsonNode node, String field) {
        final JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static Long number(JsonNode node, String field) {
        final JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.getLongValue();
    }

    private static <K, V> V required(Map<K, V> map, K key) {
        final V value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No such item in the Jira data: " + key);
        }
        return value;
    }

    private static <V> V required(V value) {
        if (value == null) {
            throw new IllegalArgumentException("The Jira data refers to an item it does not define");
        }
        return value;
    }

    private Set<String> members(String group) {
        return required(groupMembers, group);
    }

    private static <T> T findByName(Collection<T> values, String name) {
        for (T value : values) {
            if (value.toString().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }

    synchronized String getDefaultTimeZone() {
        return defaultTimeZone;
    }

    // ----- users and groups

    synchronized HostUser userByKey(String key) {
        if (key == null) {
            return null;
        }
        final HostUser user = users.get(key);
        return user != null ? user : userMatching(key, true);
    }

    synchronized HostUser userByName(String name) {
        return name == null ? null : userMatching(name, false);
    }

    private HostUser userMatching(String text, boolean byKey) {
        for (HostUser user : users.values()) {
            if (text.equalsIgnoreCase(byKey ? user.getKey() : user.getName())) {
                return user;
            }
        }
        return null;
    }

    synchronized List<HostUser> allUsers() {
        return new ArrayList<>(users.values());
    }

    /** Replaces the user with the same key. */
    synchronized void putUser(HostUser user) {
        required(users, user.getKey());
        users.put(user.getKey(), user);
    }

    /** Adds a user with a key not taken yet. */
    synchronized void addUser(HostUser user) {
        if (users.containsKey(user.getKey())) {
            throw new IllegalArgumentException("The user " + user.getKey() + " exists");
        }
        users.put(user.getKey(), user);
    }

    /** One more than the highest user id. */
    synchronized long nextUserId() {
        long max = 0;
        for (HostUser user : users.values()) {
            max = Math.max(max, user.getId());
        }
        return max + 1;
    }

    /** Removes the user and their group memberships. */
    synchronized void removeUser(HostUser user) {
        users.remove(user.getKey());
        for (Set<String> members : groupMembers.values()) {
            members.remove(user.getKey());
        }
    }

    synchronized String groupName(String name) {
        if (name == null) {
            return null;
        }
        for (String group : groupMembers.keySet()) {
            if (group.equalsIgnoreCase(name)) {
                return group;
            }
        }
        return null;
    }

    synchronized List<String> groupsOf(HostUser user) {
        final List<String> groups = new ArrayList<>();
        for (Map.Entry<String, Set<String>> group : groupMembers.entrySet()) {
            if (group.getValue().contains(user.getKey())) {
                groups.add(group.getKey());
            }
        }
        return groups;
    }

    synchronized List<HostUser> membersOf(String group) {
        final List<HostUser> members = new ArrayList<>();
        final String name = groupName(group);
        if (name != null) {
            for (String key : groupMembers.get(name)) {
                members.add(users.get(key));
            }
        }
        return members;
    }

    /** @return whether the membership is new */
    synchronized boolean addMember(String group, HostUser user) {
        return members(group).add(user.getKey());
    }

    /** @return whether there was such a membership */
    synchronized boolean removeMember(String group, HostUser user) {
        return members(group).remove(user.getKey());
    }

    /** Adds an empty group; nothing happens if it exists. */
    synchronized void addGroup(String group) {
        if (groupName(group) == null) {
            groupMembers.put(group, new LinkedHashSet<String>());
        }
    }

    synchronized void removeGroup(String group) {
        groupMembers.remove(group);
    }

    // ----- projects and issue attributes

    synchronized HostProject getProject(Long id) {
        return id == null ? null : projects.get(id);
    }

    synchronized HostProject projectByKey(String key) {
        for (HostProject project : projects.values()) {
            if (project.getKey().equals(key)) {
                return project;
            }
        }
        return null;
    }

    synchronized List<HostProject> allProjects() {
        return new ArrayList<>(projects.values());
    }

    synchronized HostIssueType getIssueType(String id) {
        return id == null ? null : issueTypes.get(id);
    }

    synchronized List<HostIssueType> allIssueTypes() {
        return new ArrayList<>(issueTypes.values());
    }

    synchronized HostStatus getStatus(String id) {
        return id == null ? null : statuses.get(id);
    }

    synchronized List<HostStatus> allStatuses() {
        return new ArrayList<>(statuses.values());
    }

    synchronized List<HostStatusCategory> allStatusCategories() {
        return new ArrayList<>(statusCategories.values());
    }

    /** The resolutions, id to name. */
    synchronized Map<String, String> allResolutions() {
        return new LinkedHashMap<>(resolutions);
    }

    private String resolutionId(String name) {
        for (Map.Entry<String, String> resolution : resolutions.entrySet()) {
            if (resolution.getValue().equalsIgnoreCase(name)) {
                return resolution.getKey();
            }
        }
        return null;
    }

    synchronized HostCustomField getCustomField(Long id) {
        return id == null ? null : customFields.get(id);
    }

    synchronized List<HostCustomField> allCustomFields() {
        return new ArrayList<>(customFields.values());
    }

    // ----- issues and links

    /** A copy of the issue, or null. */
    synchronized HostIssue getIssue(Long id) {
        final HostIssue issue = id == null ? null : issues.get(id);
        return issue == null ? null : issue.copy();
    }

    /** A copy of the issue with this key (any case), or null. */
    synchronized HostIssue issueByKey(String key) {
        for (HostIssue issue : issues.values()) {
            if (issue.getKey().equalsIgnoreCase(key)) {
                return issue.copy();
            }
        }
        return null;
    }

    /** Copies of all issues, in the order of their ids. */
    synchronized List<HostIssue> allIssues() {
        final List<HostIssue> all = new ArrayList<>();
        for (HostIssue issue : issues.values()) {
            all.add(issue.copy());
        }
        all.sort((a, b) -> a.getId().compareTo(b.getId()));
        return all;
    }

    synchronized Collection<Issue> getSubTasks(Long parentId) {
        final List<Issue> subTasks = new ArrayList<>();
        for (HostIssue issue : issues.values()) {
            if (parentId.equals(issue.getParentId())) {
                subTasks.add(issue.copy());
            }
        }
        return subTasks;
    }

    /** Stores a copy of the changed issue, which must exist. */
    synchronized void putIssue(HostIssue issue) {
        required(issues, issue.getId());
        issues.put(issue.getId(), issue.copy());
    }

    synchronized List<HostIssueLink> outwardLinks(Long sourceId) {
        final List<HostIssueLink> outward = new ArrayList<>();
        for (HostIssueLink link : links) {
            if (link.getSourceId().equals(sourceId)) {
                outward.add(link);
            }
        }
        return outward;
    }

    /** The epic the issue is in (through an epic link), or null. */
    synchronized HostIssue epicOf(Long issueId) {
        for (HostIssueLink link : links) {
            if (link.getDestinationId().equals(issueId) && EPIC_LINK_TYPE.equals(link.getIssueLinkType().getName())) {
                return getIssue(link.getSourceId());
            }
        }
        return null;
    }

    synchronized HostIssueLink addLink(Long sourceId, Long destinationId, String linkTypeName) {
        required(issues, sourceId);
        required(issues, destinationId);
        final HostIssueLink link = new HostIssueLink(this, sourceId, destinationId, required(linkTypes, linkTypeName));
        links.add(link);
        return link;
    }

    /** @return whether the link was there */
    synchronized boolean removeLink(HostIssueLink link) {
        return links.remove(link);
    }
}
