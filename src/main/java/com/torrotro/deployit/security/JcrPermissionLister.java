/*
 * Lists which permission names a set of roles, or a user's teams, hold, as a map from
 * configuration item id (or "global") to permission names. A permission counts when any principal
 * id appears in its stored comma-separated id list. Global listing reads the security node.
 * Item-level listing either searches all Securable items through the repository service or reads
 * one named item using the teams found for an authentication. Each public call opens one session
 * and fills a fresh map from inside it.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.core.Securable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

public class JcrPermissionLister implements PermissionLister {

    private final JcrTemplate jcrTemplate;
    private final RepositoryService repositoryService;
    private final TeamService teamService;

    @Autowired
    public JcrPermissionLister(JcrTemplate jcrTemplate, RepositoryService repositoryService, TeamService teamService) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryService = repositoryService;
        this.teamService = teamService;
    }

    @Override
    public Map<String, List<String>> listPermissions(List<Role> roles) {
        return listPermissions(roles, true);
    }

    /**
     * A single role is wrapped in a list and still gets both global and item-level permissions.
     */
    @Override
    public Map<String, List<String>> listPermissions(Role role) {
        return listPermissions(Collections.singletonList(role), true);
    }

    /**
     * Passing false skips the item-level pass, so only the "global" key is filled.
     */
    @Override
    public Map<String, List<String>> listGlobalPermissions(List<Role> roles) {
        return listPermissions(roles, false);
    }

    /**
     * The map is filled by side effects inside the session callback; the callback's own result is
     * null and is discarded.
     */
    private Map<String, List<String>> listPermissions(final List<Role> roles, final boolean readCiLevelPermissions) {
        Map<String, List<String>> permissions = new HashMap<>();

        jcrTemplate.execute(session -> {
            readGlobalPermissions(session, permissions, roles);
            if (readCiLevelPermissions) {
                readCiLevelPermissions(session, permissions, roles);
            }
            return null;
        });

        return permissions;
    }

    /**
     * Only the given item's node is read, not its parents, and only the teams returned for the
     * authentication are matched, not any roles.
     */
    @Override
    public Map<String, List<String>> listPermissions(Authentication authentication, String onConfigurationItem) {
        Map<String, List<String>> permissions = new HashMap<>();

        jcrTemplate.execute(session -> {
            readCiLevelPermissions(session, permissions, authentication, onConfigurationItem);
            return null;
        });

        return permissions;
    }


    /**
     * Team lookup and the node's Securable check both happen before any permission entry is read.
     */
    private void readCiLevelPermissions(Session session, Map<String, List<String>> permissionList, Authentication authentication, String onConfigurationItem) throws RepositoryException {

        List<Team> teamsFor = teamService.getTeamsFor(authentication, onConfigurationItem);
        Node node = JcrPermissions.readSecurable(onConfigurationItem, session);
        readPermissionsFromNode(permissionList, teamsFor, onConfigurationItem, node);

    }

    private void readCiLevelPermissions(Session session, Map<String, List<String>> permissionList, List<Role> roles) throws RepositoryException {
        // Every item of a Securable type found by the search is read, so the cost grows with the
        // number of such items.
        final List<ConfigurationItemData> cisWithPermissions = repositoryService.list(new SearchParameters().setType(Type.valueOf(Securable.class)));

        for (ConfigurationItemData ci : cisWithPermissions) {
            Node node = JcrPermissions.readSecurable(ci.getId(), session);
            readPermissionsFromNode(permissionList, roles, ci.getId(), node);
        }
    }

    /**
     * computeIfAbsent makes every inspected item appear in the result, even with an empty list.
     * For example, stored {read: "r1,r2", edit: "r3"} with roles [r2] appends ["read"] under the
     * item id.
     */
    private static void readPermissionsFromNode(Map<String, List<String>> permissionList, List<? extends Role> roles, String ci, Node node) throws RepositoryException {
        Map<String, String> permissions = JcrPermissions.readPermissionMap(node);

        Stream<String> ps = permissions.entrySet().stream()
            .filter(e -> checkAllowed(e.getValue(), roles))
            .map(Map.Entry::getKey);

        permissionList.computeIfAbsent(ci, id -> new ArrayList<>()).addAll(ps.collect(Collectors.toList()));
    }

    private static void readGlobalPermissions(Session session, Map<String, List<String>> permissionList, List<Role> roles) throws RepositoryException {
        Node securityNode = session.getNode("/$configuration/security");

        readPermissionsFromNode(permissionList, roles, "global", securityNode);
    }

    /**
     * True when the stored list and the principals' ids share at least one id; the ids are
     * recomputed for every entry checked.
     */
    private static boolean checkAllowed(String allowedRoles, List<? extends Role> principals) {
        final List<String> principalRoles = JcrPermissions.rolesToIds(principals);
        return JcrPermissions.splitIds(allowedRoles).stream().anyMatch(principalRoles::contains);
    }
}
