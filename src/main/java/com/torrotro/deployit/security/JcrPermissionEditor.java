/*
 * Reads and writes the role-to-permission assignments stored on one repository node, either a
 * configuration item's node or the global security node. Both public methods turn the id into an
 * absolute path and then work inside a single JcrTemplate session. Reading turns the stored map of
 * permission name to comma-joined ids back into roles with permission sets. Writing inverts the
 * caller's map into that stored form and then saves the session. Before touching the node, both
 * check that it exists and, if it declares a type, that the type is Securable.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JcrPermissionEditor implements PermissionEditor {

    /**
     * Reference type that checkType compares a node's declared type against.
     */
    private static final Type SECURABLE = Type.valueOf(Securable.class);

    private final JcrTemplate jcrTemplate;
    private final RoleService roleService;
    private final TeamService teamService;

    @Autowired
    public JcrPermissionEditor(JcrTemplate jcrTemplate, RoleService roleService, TeamService teamService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
        this.teamService = teamService;
    }

    /**
     * Read all permissions set on the configuration item.
     *
     * @param onConfigurationItem the name of the configuration item to inspect
     *
     * @return the permissions mapped by Role.
     */
    @Override
    public Map<Role, Set<Permission>> readPermissions(final String onConfigurationItem) {
        final String absPath = getPath(onConfigurationItem);
        logger.debug("Reading permissions from [{}]", absPath);

        return jcrTemplate.execute(session -> internalReadPermissions(session, absPath));
    }

    /**
     * All permission sets are flattened into one list, and the applicability check runs before the
     * session opens, so it comes before any node is read or written.
     */
    @Override
    public void editPermissions(final String id, final Map<Role, Set<Permission>> permissions) {
        final String absPath = getPath(id);
        logger.debug("Going to write permissions {} to node [{}]", permissions, absPath);

        List<Permission> ps = new ArrayList<>();
        permissions.values().forEach(ps::addAll);
        Collection<Permission> notApplicableTo = JcrPermissions.isApplicableTo(ps, id);
        Checks.checkArgument(notApplicableTo.isEmpty(), "The permissions %s are not applicable to [%s]", notApplicableTo, id);

        jcrTemplate.execute(session -> {
            internalWritePermissions(session, absPath, permissions);
            // Saving persists the property change made by internalWritePermissions; without it,
            // the new map would stay pending in the session.
            session.save();
            return null;
        });
    }

    /**
     * Roles and the teams known at this path are merged into one id lookup. Each stored permission
     * name becomes a Permission, and stored ids missing from the lookup are dropped. For example,
     * "read" -> "r1,t9", where only r1 is known, gives {r1: {read}}. Roles holding no permission
     * do not appear in the result.
     */
    private Map<Role, Set<Permission>> internalReadPermissions(Session session, String absPath) throws RepositoryException {
        Node node = readNode(session, absPath);

        checkType(node);

        Map<Role, Set<Permission>> permissions = new HashMap<>();
        List<Role> roles = roleService.getRoles();
        roles.addAll(teamService.getTeams(absPath));
        Map<String, Role> lookup = JcrPermissions.buildLookupById(roles);

        Map<String, String> permissionEntries = JcrPermissions.readPermissionMap(node);
        logger.debug("Found permission entries on node: {}", permissionEntries);

        for (Map.Entry<String, String> permissionRoles : permissionEntries.entrySet()) {
            Permission p = Permission.find(permissionRoles.getKey());
            JcrPermissions.splitIds(permissionRoles.getValue()).stream().filter(lookup::containsKey).forEach(roleId -> permissions.computeIfAbsent(lookup.get(roleId), r -> new HashSet<>()).add(p));
        }

        logger.debug("Read from [{}] permissions {}", absPath, permissions);
        return permissions;
    }

    /**
     * Nodes without the type property pass unchecked; only a declared type must be Securable.
     */
    private void checkType(Node node) throws RepositoryException {
        // If the $configuration.item.type property is there
        if (node.hasProperty("$configuration.item.type")) {
            Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());
            Checks.checkArgument(type.instanceOf(SECURABLE),
                "The type [%s] does not support security permissions, because it doesn't implement com.torrotro.deployit.repository.core.Securable", type);
        }
    }

    /**
     * Inverts role -> permissions into permission -> roles. For example, {admin: {read, edit},
     * dev: {read}} is stored as read -> "admin,dev" and edit -> "admin". The order of ids within a
     * value follows the iteration order of the input map. A permission that no role holds gets no
     * entry.
     */
    private void internalWritePermissions(Session session, String absPath, Map<Role, Set<Permission>> permissions) throws RepositoryException {
        Node node = readNode(session, absPath);
        checkType(node);

        Map<Permission, List<Role>> permission2Roles = new HashMap<>();

        for (Map.Entry<Role, Set<Permission>> roleListEntry : permissions.entrySet()) {
            for (Permission permission : roleListEntry.getValue()) {
                permission2Roles.computeIfAbsent(permission, p -> new ArrayList<>()).add(roleListEntry.getKey());
            }
        }

        Map<String, String> map = new HashMap<>();
        for (Permission permission : permission2Roles.keySet()) {
            Collection<Role> roles = permission2Roles.get(permission);
            String value = JcrPermissions.joinIds(JcrPermissions.rolesToIds(roles).stream());
            logger.debug("Going to write permission-roles: [{} -> {}]", permission, value);
            map.put(permission.getPermissionName(), value);
        }

        JcrPermissions.writePermissionMap(node, map);
    }

    /**
     * The error message shows the id form of the path rather than the absolute JCR path.
     */
    private Node readNode(Session session, String absPath) throws RepositoryException {
        Checks.checkArgument(session.nodeExists(absPath), "Couldn't find a node at [%s]", JcrPathHelper.getIdFromAbsolutePath(absPath));
        return session.getNode(absPath);
    }

    /**
     * An empty id or the literal "global" addresses the global security node; any other id is
     * treated as a configuration item id.
     */
    private String getPath(String id) {
        final String nodeId;
        if (Strings.isEmpty(id) || "global".equals(id)) {
            nodeId = "/$configuration/security";
        } else {
            nodeId = JcrPathHelper.getAbsolutePathFromId(id);
        }
        return nodeId;
    }
    private static final Logger logger = LoggerFactory.getLogger(JcrPermissionEditor.class);
}
