// Stand-in for the Jira host: the plugin's descriptor (atlassian-plugin.xml) read into plain lists.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The modules of atlassian-plugin.xml. Components, ActiveObjects entities, REST modules, servlets and webwork actions
 * have their own lists; every other module (customfield-type, customfield-searcher, web-section, web-item, web-panel,
 * web-resource ...) is a {@link Module} found through {@link #getModules(String)}.
 */
public final class PluginDescriptor {

    /** A {@code <component>}: bean key and class. */
    public static final class Component {
        public final String key;
        public final String className;

        Component(final String key, final String className) {
            this.key = key;
            this.className = className;
        }
    }

    /** A {@code <rest>} module: its path (e.g. /lantetia-upraise), version and resource packages. */
    public static final class Rest {
        public final String key;
        public final String path;
        public final String version;
        public final List<String> packages;

        Rest(final String key, final String path, final String version, final List<String> packages) {
            this.key = key;
            this.path = path;
            this.version = version;
            this.packages = packages;
        }
    }

    /** A {@code <servlet>}: class and url patterns (served under /plugins/servlet). */
    public static final class Servlet {
        public final String key;
        public final String className;
        public final List<String> urlPatterns;

        Servlet(final String key, final String className, final List<String> urlPatterns) {
            this.key = key;
            this.className = className;
            this.urlPatterns = urlPatterns;
        }
    }

    /** An {@code <action>} of a {@code <webwork1>} module: class, alias, roles and its views by result name. */
    public static final class Action {
        public final String className;
        public final String alias;
        public final String rolesRequired;
        public final Map<String, String> views;

        Action(final String className, final String alias, final String rolesRequired, final Map<String, String> views) {
            this.className = className;
            this.alias = alias;
            this.rolesRequired = rolesRequired;
            this.views = views;
        }
    }

    /** A {@code <resource type name location>}. */
    public static final class Resource {
        public final String type;
        public final String name;
        public final String location;

        Resource(final String type, final String name, final String location) {
            this.type = type;
            this.name = name;
            this.location = location;
        }
    }

    /** A {@code <condition class>} with its {@code <param>}s; invert="true" is kept. */
    public static final class Condition {
        public final String className;
        public final boolean invert;
        public final Map<String, String> params;

        Condition(final String className, final boolean invert, final Map<String, String> params) {
            this.className = className;
            this.invert = invert;
            this.params = params;
        }
    }

    /** Any other module: its element name, attributes, resources, conditions and child elements' text. */
    public static final class Module {
        public final String kind;
        public final String key;
        public final String className;
        public final Map<String, String> attributes;
        public final List<Resource> resources;
        public final List<Condition> conditions;
        /** The class of the {@code <context-provider>}, or null. */
        public final String contextProviderClass;
        /** The text of each direct child element without children of its own (e.g. link, label, description). */
        public final Map<String, String> texts;

        Module(final String kind, final String key, final String className, final Map<String, String> attributes,
                final List<Resource> resources, final List<Condition> conditions, final String contextProviderClass,
                final Map<String, String> texts) {
            this.kind = kind;
            this.key = key;
            this.className = className;
            this.attributes = attributes;
            this.resources = resources;
            this.conditions = conditions;
            this.contextProviderClass = contextProviderClass;
            this.texts = texts;
        }
    }

    private final String key;
    private final String name;
    private final String version;
    private final List<Component> components = new ArrayList<>();
    private final List<String> entities = new ArrayList<>();
    private final List<Rest> rests = new ArrayList<>();
    private final List<Servlet> servlets = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private final List<Module> modules = new ArrayList<>();

    private PluginDescriptor(final Element root) {
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        final Element info = child(root, "plugin-info");
        final Element versionElement = info == null ? null : child(info, "version");
        version = versionElement == null ? "" : versionElement.getTextContent().trim();
        for (Element module : children(root)) {
            switch (module.getTagName()) {
            case "plugin-info":
                break;
            case "component":
                // Only key and class are read; a component's public attribute and its interface
                // children, through which the plugin framework exports it as a service, are
                // dropped here.
                components.add(new Component(module.getAttribute("key"), module.getAttribute("class")));
                break;
            case "ao":
                for (Element entity : children(module, "entity")) {
                    entities.add(entity.getTextContent().trim());
                }
                break;
            case "rest":
                rests.add(new Rest(module.getAttribute("key"), module.getAttribute("path"),
                        module.getAttribute("version"), texts(module, "package")));
                break;
            case "servlet":
                // A servlet's init-param children are not read, so a servlet set up from this
                // entry gets none of them, unlike the plugin framework, which hands them to the
                // servlet in its config.
                servlets.add(new Servlet(module.getAttribute("key"), module.getAttribute("class"),
                        texts(module, "url-pattern")));
                break;
            case "webwork1":
                final Element actionsElement = child(module, "actions");
                for (Element action : actionsElement == null ? Collections.<Element>emptyList()
                        : children(actionsElement, "action")) {
                    final Map<String, String> views = new LinkedHashMap<>();
                    for (Element view : children(action, "view")) {
                        // Only each view's name and location are kept; its type attribute is not
                        // read, so every view is just a template path.
                        views.put(view.getAttribute("name"), view.getTextContent().trim());
                    }
                    actions.add(new Action(action.getAttribute("name"), action.getAttribute("alias"),
                            action.getAttribute("roles-required"), views));
                }
                break;
            default:
                modules.add(module(module));
            }
        }
    }

    /** Reads /atlassian-plugin.xml from the classpath. */
    public static PluginDescriptor load() {
        try (InputStream in = PluginDescriptor.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("/atlassian-plugin.xml is not on the classpath");
            }
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return new PluginDescriptor(document.getDocumentElement());
        } catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException("Cannot read /atlassian-plugin.xml: " + e.getMessage(), e);
        }
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<Component> getComponents() {
        return components;
    }

    /** The entity interfaces of the {@code <ao>} module, by class name. */
    public List<String> getEntities() {
        return entities;
    }

    public List<Rest> getRests() {
        return rests;
    }

    public List<Servlet> getServlets() {
        return servlets;
    }

    public List<Action> getActions() {
        return actions;
    }

    /** The other modules of one element name, e.g. "web-item". */
    public List<Module> getModules(final String kind) {
        final List<Module> result = new ArrayList<>();
        for (Module module : modules) {
            if (module.kind.equals(kind)) {
                result.add(module);
            }
        }
        return result;
    }

    private static Module module(final Element element) {
        final List<Resource> resources = new ArrayList<>();
        for (Element resource : children(element, "resource")) {
            resources.add(new Resource(resource.getAttribute("type"), resource.getAttribute("name"),
                    resource.getAttribute("location")));
        }
        final List<Condition> conditions = new ArrayList<>();
        // getElementsByTagName finds condition elements at any depth, so those inside nested
        // conditions groups with type AND or OR all land in one flat list, losing the grouping and
        // its type, which the plugin framework evaluates.
        final NodeList conditionElements = element.getElementsByTagName("condition");
        for (int i = 0; i < conditionElements.getLength(); i++) {
            final Element condition = (Element) conditionElements.item(i);
            final Map<String, String> conditionParams = new LinkedHashMap<>();
            for (Element param : children(condition, "param")) {
                conditionParams.put(param.getAttribute("name"),
                        param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
            }
            conditions.add(new Condition(condition.getAttribute("class"),
                    "true".equals(condition.getAttribute("invert")), conditionParams));
        }
        final Element contextProvider = child(element, "context-provider");
        final Map<String, String> texts = new LinkedHashMap<>();
        for (Element child : children(element)) {
            // A child such as a label that names an i18n key in its key attribute but has no text
            // is left out, and that key is not resolved as Jira would; only literal text ends up
            // in texts.
            if (children(child).isEmpty() && !child.getTextContent().trim().isEmpty()) {
                texts.put(child.getTagName(), child.getTextContent().trim());
            }
        }
        return new Module(element.getTagName(), element.getAttribute("key"),
                element.hasAttribute("class") ? element.getAttribute("class") : null, attributes(element), resources,
                conditions, contextProvider == null ? null : contextProvider.getAttribute("class"), texts);
    }

    private static Map<String, String> attributes(final Element element) {
        final Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            final Node attribute = element.getAttributes().item(i);
            attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return attributes;
    }

    private static List<String> texts(final Element parent, final String tag) {
        final List<String> texts = new ArrayList<>();
        for (Element element : children(parent, tag)) {
            texts.add(element.getTextContent().trim());
        }
        return texts;
    }

    private static Element child(final Element parent, final String tag) {
        final List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(final Element parent, final String tag) {
        final List<Element> found = new ArrayList<>();
        for (Element element : children(parent)) {
            if (element.getTagName().equals(tag)) {
                found.add(element);
            }
        }
        return found;
    }

    private static List<Element> children(final Element parent) {
        final List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                found.add((Element) node);
            }
        }
        return found;
    }
}
