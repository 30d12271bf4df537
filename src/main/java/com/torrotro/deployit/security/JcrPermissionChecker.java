package com.torrotro.deployit.security;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

/**
 * Answers permission checks against the JCR repository: the global security node when no CI id is
 * given, otherwise the CI and its ancestors, nearest first.
 */
public class JcrPermissionChecker implements PermissionChecker {

    private JcrTemplate jcrTemplate;

    private TeamService teamService;

    @Autowired
    public JcrPermissionChecker(JcrTemplate jcrTemplate, TeamService teamService) {
        this.jcrTemplate = jcrTemplate;
        this.teamService = teamService;
    }

    /**
     * Check if the permission is granted to the roles on the specified configuration item id, including inherited
     * permissions.
     *
     * @param permissions           the permissions to check
     * @param onConfigurationItem   the configuration item id to check on
     * @param allRoles              all roles that are granted to the principal
     * @return true if the permission is granted to the roles on the configuration item id.
     */
    public boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, List<Role> allRoles) {
        return checkPermission(permissions, onConfigurationItem, allRoles, Permissions.getAuthentication());
    }

    /**
     * Check if the permission is granted to the roles on the specified configuration item id, including inherited
     * permissions.
     *
     * @param permissions           the permissions to check
     * @param onConfigurationItem   the configuration item id to check on
     * @param allRoles              all roles that are granted to the principal
     * @param authentication        the authentication handle for this user, used in determining his teams
     * @return true if the permission is granted to the roles on the configuration item id.
     */
    public boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, final List<Role> allRoles, final Authentication authentication) {
        // The check runs inside one JcrTemplate session, so every node along the path is read from
        // the same session.
        return jcrTemplate.execute(session -> {
            // Both null and "" select the global check; any other id, even "global", is treated as
            // a CI path.
            if (Strings.nullToEmpty(onConfigurationItem).isEmpty()) { // Configuration Item is empty
                return checkGlobalPermission(session, permissions, allRoles, authentication);
            } else {
                return checkCiPermission(session, permissions, onConfigurationItem, allRoles, authentication);
            }
        });
    }

    private boolean checkGlobalPermission(Session session, List<Permission> permissions, List<Role> allRoles, Authentication authentication) throws RepositoryException {
        // The global node is read with getNode, not nodeExists, so if it is missing the repository
        // error propagates rather than the check returning false.
        Node node = session.getNode("/$configuration/security");
        Optional<Boolean> o = checkPermission(node, permissions, allRoles, authentication);
        if (o.isPresent()) {
            return o.get();
        }

        // No permission map on the global node means nothing is granted.
        return false;
    }

    /**
     * Walks from the CI up to the root; the first securable node that carries a permission map
     * decides, and ancestors above it are not consulted.
     */
    private boolean checkCiPermission(Session session, List<Permission> permissions, String onConfigurationItem,
                                      List<Role> allRoles, Authentication authentication) throws RepositoryException {
        final List<String> nodes = nodesToInspect(onConfigurationItem);

        for (String nodeId : nodes) {
            // Ancestor ids that have no node are skipped, so a partly missing path still falls
            // through to higher levels.
            if (!session.nodeExists(nodeId)) {
                continue;
            }
            Optional<Boolean> o = checkCiPermission(session.getNode(nodeId), permissions, allRoles, authentication);
            if (o.isPresent()) {
                return o.get();
            }
        }

        // Reached when no node on the path is securable with permissions set; the default is deny.
        return false;
    }

    private Optional<Boolean> checkCiPermission(Node node, List<Permission> permissions, List<Role> allRoles, Authentication authentication) throws RepositoryException {
        // Non-securable nodes never decide, even if they hold a securityPermissions property; the
        // walk moves on to the parent.
        if (!JcrPermissions.isSecurable(node)) {
            return Optional.absent();
        }

        return checkPermission(node, permissions, allRoles, authentication);
    }

    private Optional<Boolean> checkPermission(Node node, List<Permission> allPermissions, List<Role> allRoles) throws RepositoryException {
        return checkPermission(node, allPermissions, allRoles, Permissions.getAuthentication());
    }

    /**
     * Returns absent when the node has no permissions (inherit from the parent), true when any
     * requested permission names one of the principal's roles or teams, and false otherwise. A
     * node with permissions set but none granted stops inheritance with a deny.
     */
    private Optional<Boolean> checkPermission(Node node, List<Permission> allPermissions, List<Role> allRoles, Authentication auth) throws RepositoryException {
        logger.debug("Trying to read permissions from [{}]", node.getPath());
        Map<String, String> permissions = JcrPermissions.readPermissionMap(node);

        // An empty map and a missing property look the same, so clearing all entries on a node
        // makes it inherit again.
        if (permissions.isEmpty()) {
            logger.debug("[{}] has no permissions set, checking up the tree.", node.getPath());
            return Optional.absent();
        } else {
            logger.debug("[{}] has permissions enabled, which are: [{}]", node.getPath(), permissions);
        }

        // The requested permissions are alternatives: one match grants. Permissions absent from
        // the map are skipped instead of denying.
        for (Permission permission: allPermissions) {
            if (permissions.containsKey(permission.getPermissionName())) {
                List<String> permittedRoles = JcrPermissions.splitIds(permissions.get(permission.getPermissionName()));

                List<String> allRoleIds = JcrPermissions.rolesToIds(allRoles);
                // Teams are resolved for this node's path, so team membership can differ per level
                // of the tree.
                List<String> allTeamIds = JcrPermissions.rolesToIds(teamService.getTeamsFor(auth, allRoles, node.getPath()));

                // check whether the principal has a role to grant
                if (permittedRoles.stream().anyMatch(allRoleIds::contains) || permittedRoles.stream().anyMatch(allTeamIds::contains)) {
                    return Optional.of(true);
                }
            }
        }

        return Optional.of(false);
    }

    private List<String> nodesToInspect(String onConfigurationItem) {
        return Lists.newArrayList(Lists.transform(JcrPermissions.getFullTreeAsSeparateNodesInChildToRootOrder(
                onConfigurationItem), JcrPathHelper::getAbsolutePathFromId));
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrPermissionChecker.class);

}
