// Stand-in for the platform's JCR-backed CI repository: only the members this project calls.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.modeshape.common.text.Jsr283Encoder;

/**
 * Each CI is a JCR node at the path of its id: its type in "$type", its token in "$token", each
 * property under its own name (references to CIs as weak references, maps as JSON text). Containment is the node
 * tree: a CI's parent-pointer property is its parent node, its containment lists its child nodes.
 * Every call runs in one session, saved only when the whole call succeeded.
 */
public class JcrRepositoryService implements RepositoryService {
    public static final String TYPE_PROPERTY = "$type";
    public static final String TOKEN_PROPERTY = "$token";
    private static final Jsr283Encoder ENCODER = new Jsr283Encoder();

    private final JcrTemplate jcrTemplate;

    /** The encrypter and the licence service go unused: no property of this project is a password. */
    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrTemplate = jcrTemplate;
    }

    /** "/a/b/" and "a/b" are the same id; segments are encoded into legal JCR names. */
    public static String toPath(String id) {
        StringBuilder path = new StringBuilder();
        for (String segment : id.split("/")) {
            if (!segment.isEmpty()) {
                path.append('/').append(ENCODER.encode(segment));
            }
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    public static String toId(Node node) throws RepositoryException {
        StringBuilder id = new StringBuilder();
        for (String segment : node.getPath().split("/")) {
            if (!segment.isEmpty()) {
                id.append(id.length() == 0 ? "" : "/").append(ENCODER.decode(segment));
            }
        }
        return id.toString();
    }

    /** Depth-first over every node below the given one, the JCR system tree left out. */
    public static void walk(Node from, boolean deep, List<Node> into) throws RepositoryException {
        for (NodeIterator it = from.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            if (child.getName().startsWith("jcr:")) {
                continue;
            }
            into.add(child);
            if (deep) {
                walk(child, true, into);
            }
        }
    }

    @Override
    public boolean exists(String id) {
        return jcrTemplate.execute(session -> session.nodeExists(toPath(id)));
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return jcrTemplate.execute(session -> new Reader(session).read(id));
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, int depth) {
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        return read(id);
    }

    @Override
    public List<ConfigurationItemData> list(SearchParameters criteria) {
        return jcrTemplate.execute(session -> {
            List<ConfigurationItemData> result = new ArrayList<>();
            for (Node node : search(session, criteria)) {
                result.add(new ConfigurationItemData(toId(node), Type.valueOf(node.getProperty(TYPE_PROPERTY).getString())));
            }
            return result;
        });
    }

    @Override
    public List<ConfigurationItemData> list(QueryTemplate queryTemplate) {
        return list(queryTemplate.getParameters());
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        return jcrTemplate.execute(session -> {
            Reader reader = new Reader(session);
            List<T> result = new ArrayList<>();
            for (Node node : search(session, parameters)) {
                result.add(reader.read(node));
            }
            return result;
        });
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(QueryTemplate queryTemplate) {
        return listEntities(queryTemplate.getParameters());
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void create(T... entity) {
        execute(new ChangeSet().create(entity));
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void update(T... entity) {
        execute(new ChangeSet().update(entity));
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void createOrUpdate(T... entity) {
        execute(new ChangeSet().createOrUpdate(entity));
    }

    @Override
    public <T extends ConfigurationItem> void move(String id, String newId) {
        jcrTemplate.execute(session -> {
            session.move(toPath(id), freeTarget(session, id, newId));
            return null;
        });
    }

    @Override
    public <T extends ConfigurationItem> void copy(String id, String newId) {
        jcrTemplate.execute(session -> {
            String target = freeTarget(session, id, newId);
            session.save();
            session.getWorkspace().copy(toPath(id), target);
            return null;
        });
    }

    /** The path for newId, with its parent folders, after checking that id exists and newId does not. */
    private static String freeTarget(Session session, String id, String newId) throws RepositoryException {
        existing(session, id);
        String target = toPath(newId);
        if (session.nodeExists(target)) {
            throw new ItemAlreadyExistsException("Repository entity [%s] already exists", newId);
        }
        createNode(session, target.substring(0, target.lastIndexOf('/')));
        return target;
    }

    @Override
    public void rename(String id, String newName) {
        String trimmed = id.replaceAll("/+$", "");
        move(id, trimmed.substring(0, trimmed.lastIndexOf('/') + 1) + newName);
    }

    @Override
    public void delete(String... id) {
        execute(new ChangeSet().delete(id));
    }

    @Override
    public void execute(ChangeSet changeset) {
        jcrTemplate.execute(session -> {
            for (ConfigurationItem ci : changeset.getCreates()) {
                if (session.nodeExists(toPath(ci.getId()))) {
                    throw new ItemAlreadyExistsException("Repository entity [%s] already exists", ci.getId());
                }
                write(session, ci);
            }
            for (ConfigurationItem ci : changeset.getUpdates()) {
                existing(session, ci.getId());
                write(session, ci);
            }
            for (ConfigurationItem ci : changeset.getCreateOrUpdates()) {
                write(session, ci);
            }
            for (String id : changeset.getDeletes()) {
                existing(session, id).remove();
            }
            return null;
        });
    }

    /** Refuses creating existing ids and deleting CIs that remaining CIs still refer to. */
    @Override
    public void checkReferentialIntegrity(ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        jcrTemplate.execute(session -> {
            for (ConfigurationItem ci : changeset.getCreates()) {
                if (session.nodeExists(toPath(ci.getId()))) {
                    throw new ItemAlreadyExistsException("Repository entity [%s] already exists", ci.getId());
                }
            }
            Set<String> deleted = new HashSet<>();
            for (String id : changeset.getDeletes()) {
                deleted.add(toPath(id));
            }
            List<Node> all = new ArrayList<>();
            walk(session.getRootNode(), true, all);
            for (Node node : all) {
                if (isBelowAny(node.getPath(), deleted) || !node.hasProperty(TYPE_PROPERTY)) {
                    continue;
                }
                Descriptor descriptor = descriptor(node);
                for (PropertyDescriptor pd : descriptor == null ? new ArrayList<PropertyDescriptor>() : descriptor.getPropertyDescriptors()) {
                    if (isReference(pd) && node.hasProperty(pd.getName())) {
                        for (Node target : referenced(node.getProperty(pd.getName()))) {
                            if (isBelowAny(target.getPath(), deleted)) {
                                throw new ItemInUseException("Repository entity [%s] is still referenced by [%s]", toId(target), toId(node));
                            }
                        }
                    }
                }
            }
            return null;
        });
    }

    @Override
    public QueryTemplateFactory getQueryTemplateFactory() {
        return new QueryTemplateFactory();
    }

    private static boolean isBelowAny(String path, Set<String> roots) {
        for (String root : roots) {
            if (path.equals(root) || path.startsWith(root + "/")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReference(PropertyDescriptor pd) {
        PropertyKind kind = pd.getKind();
        return !pd.isAsContainment() && (kind == PropertyKind.CI || kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI);
    }

    private static Descriptor descriptor(Node node) throws RepositoryException {
        Type type = Type.valueOf(node.getProperty(TYPE_PROPERTY).getString());
        return DescriptorRegistry.exists(type) ? DescriptorRegistry.getDescriptor(type) : null;
    }

    private static boolean isOfType(Node node, Type type) throws RepositoryException {
        Descriptor descriptor = node.hasProperty(TYPE_PROPERTY) ? descriptor(node) : null;
        return descriptor != null && (type == null || descriptor.getType().instanceOf(type));
    }

    private static Node existing(Session session, String id) throws RepositoryException {
        String path = toPath(id);
        if (!session.nodeExists(path)) {
            throw new NotFoundException("Repository entity [%s] not found", id);
        }
        return session.getNode(path);
    }

    /** The node at the path, created with any missing ancestors (those as directories). */
    private static Node createNode(Session session, String path) throws RepositoryException {
        if (path.isEmpty() || session.nodeExists(path)) {
            return path.isEmpty() ? session.getRootNode() : session.getNode(path);
        }
        Node parent = createNode(session, path.substring(0, path.lastIndexOf('/')));
        Node node = parent.addNode(path.substring(path.lastIndexOf('/') + 1), "nt:unstructured");
        node.setProperty(TYPE_PROPERTY, "core.Directory");
        return node;
    }

    private List<Node> search(Session session, SearchParameters criteria) throws RepositoryException {
        List<Node> candidates = new ArrayList<>();
        String from = criteria.getParent() != null ? criteria.getParent() : criteria.getAncestor() != null ? criteria.getAncestor() : "";
        if (session.nodeExists(toPath(from))) {
            walk(session.getNode(toPath(from)), criteria.getParent() == null, candidates);
        }
        List<Node> result = new ArrayList<>();
        for (Node node : candidates) {
            if (isOfType(node, criteria.getType()) && (criteria.getName() == null || criteria.getName().equals(ENCODER.decode(node.getName())))
                    && hasProperties(node, criteria.getProperties())) {
                result.add(node);
            }
        }
        return result;
    }

    private static boolean hasProperties(Node node, Map<String, String> properties) throws RepositoryException {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (!node.hasProperty(entry.getKey()) || !strings(node, entry.getKey()).contains(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static List<String> strings(Node node, String name) throws RepositoryException {
        javax.jcr.Property p = node.getProperty(name);
        List<String> values = new ArrayList<>();
        for (Value value : p.isMultiple() ? p.getValues() : new Value[]{p.getValue()}) {
            values.add(value.getString());
        }
        return values;
    }

    /** Writes the CI's own properties and gives it a new token; children are written as CIs of their own. */
    private void write(Session session, ConfigurationItem ci) throws RepositoryException {
        if (ci.getId() == null || toPath(ci.getId()).equals("/")) {
            throw new IllegalArgumentException("A configuration item of type " + ci.getType() + " has no id");
        }
        Node node = createNode(session, toPath(ci.getId()));
        node.setProperty(TYPE_PROPERTY, ci.getType().toString());
        String token = UUID.randomUUID().toString();
        node.setProperty(TOKEN_PROPERTY, token);
        ci.set$token(token);
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isAsContainment()) {
                continue;
            }
            String name = pd.getName();
            Object value = pd.get(ci);
            boolean multiple = value instanceof Collection;
            if (node.hasProperty(name) && (value == null || node.getProperty(name).isMultiple() != multiple)) {
                node.getProperty(name).remove();
            }
            if (value == null) {
                continue;
            }
            switch (pd.getKind()) {
                case BOOLEAN:
                    node.setProperty(name, (Boolean) value);
                    break;
                case INTEGER:
                    node.setProperty(name, ((Number) value).longValue());
                    break;
                case DATE:
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime((java.util.Date) value);
                    node.setProperty(name, calendar);
                    break;
                case CI:
                    node.setProperty(name, reference(session, (ConfigurationItem) value));
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    List<Value> references = new ArrayList<>();
                    for (Object each : (Collection<?>) value) {
                        references.add(reference(session, (ConfigurationItem) each));
                    }
                    node.setProperty(name, references.toArray(new Value[references.size()]));
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    List<String> values = new ArrayList<>();
                    for (Object each : (Collection<?>) value) {
                        values.add(String.valueOf(each));
                    }
                    node.setProperty(name, values.toArray(new String[values.size()]));
                    break;
                case MAP_STRING_STRING:
                    node.setProperty(name, new JSONObject((Map<?, ?>) value).toString());
                    break;
                default:
                    node.setProperty(name, value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
            }
        }
    }

    /** A weak reference, so the reference follows moves and does not keep its target from being deleted. */
    private static Value reference(Session session, ConfigurationItem ci) throws RepositoryException {
        Node target = existing(session, ci.getId());
        if (!target.isNodeType("mix:referenceable")) {
            target.addMixin("mix:referenceable");
        }
        return session.getValueFactory().createValue(target, true);
    }

    /** The nodes a reference property points at; targets that are gone are left out. */
    private static List<Node> referenced(javax.jcr.Property p) throws RepositoryException {
        List<Node> nodes = new ArrayList<>();
        for (Value value : p.isMultiple() ? p.getValues() : new Value[]{p.getValue()}) {
            try {
                nodes.add(p.getSession().getNodeByIdentifier(value.getString()));
            } catch (ItemNotFoundException e) {
                // deleted since
            }
        }
        return nodes;
    }

    /** Reads CIs of one session; each id is read once, so references and cycles share objects. */
    private class Reader {
        private final Session session;
        private final Map<String, ConfigurationItem> read = new HashMap<>();

        Reader(Session session) {
            this.session = session;
        }

        <T extends ConfigurationItem> T read(String id) throws RepositoryException {
            return read(existing(session, id));
        }

        @SuppressWarnings("unchecked")
        <T extends ConfigurationItem> T read(Node node) throws RepositoryException {
            String id = toId(node);
            if (read.containsKey(id)) {
                return (T) read.get(id);
            }
            if (!node.hasProperty(TYPE_PROPERTY)) {
                throw new NotFoundException("Repository entity [%s] is not a configuration item", id);
            }
            Descriptor descriptor = DescriptorRegistry.getDescriptor(node.getProperty(TYPE_PROPERTY).getString());
            ConfigurationItem ci = descriptor.newInstance(id);
            read.put(id, ci);
            if (node.hasProperty(TOKEN_PROPERTY)) {
                ci.set$token(node.getProperty(TOKEN_PROPERTY).getString());
            }
            for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
                String name = pd.getName();
                if (pd.isAsContainment()) {
                    readContainment(node, ci, pd);
                } else if (node.hasProperty(name)) {
                    pd.set(ci, value(node.getProperty(name), pd));
                }
            }
            return (T) ci;
        }

        private void readContainment(Node node, ConfigurationItem ci, PropertyDescriptor pd) throws RepositoryException {
            if (pd.getKind() == PropertyKind.CI) {
                Node parent = node.getDepth() > 0 ? node.getParent() : null;
                if (parent != null && isOfType(parent, pd.getReferencedType())) {
                    pd.set(ci, read(parent));
                }
            } else if (pd.getKind() == PropertyKind.LIST_OF_CI || pd.getKind() == PropertyKind.SET_OF_CI) {
                List<Node> children = new ArrayList<>();
                walk(node, false, children);
                List<ConfigurationItem> items = new ArrayList<>();
                for (Node child : children) {
                    if (isOfType(child, pd.getReferencedType())) {
                        items.add(read(child));
                    }
                }
                pd.set(ci, items);
            }
        }

        private Object value(javax.jcr.Property p, PropertyDescriptor pd) throws RepositoryException {
            switch (pd.getKind()) {
                case BOOLEAN:
                    return p.getBoolean();
                case INTEGER:
                    return (int) p.getLong();
                case DATE:
                    return p.getDate().getTime();
                case CI:
                    List<Node> target = referenced(p);
                    return target.isEmpty() ? null : read(target.get(0));
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    return strings(p.getParent(), p.getName());
                case SET_OF_CI:
                case LIST_OF_CI:
                    List<ConfigurationItem> items = new ArrayList<>();
                    for (Node each : referenced(p)) {
                        items.add(read(each));
                    }
                    return items;
                case MAP_STRING_STRING:
                    try {
                        JSONObject json = new JSONObject(p.getString());
                        Map<String, String> map = new LinkedHashMap<>();
                        for (Iterator<?> keys = json.keys(); keys.hasNext(); ) {
                            String key = (String) keys.next();
                            map.put(key, json.getString(key));
                        }
                        return map;
                    } catch (JSONException e) {
                        throw new IllegalStateException("Property " + pd.getName() + " of " + p.getParent().getPath() + " is not a JSON map", e);
                    }
                default:
                    return p.getString();
            }
        }
    }
}
