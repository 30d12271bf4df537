/*
 * Stores roles and principal-to-role assignments as properties on two JCR nodes under
 * /$configuration, and runs each repository access inside a JcrTemplate session callback. Roles
 * are stored as id-to-name properties. Assignments are stored as one property per escaped
 * principal, whose value is a joined list of role ids. Reading assignments loads the roles,
 * indexes them by id, then attaches principals to them. Writing replaces the properties of both
 * nodes, roles first so any newly invented ids exist before assignments refer to them, then saves
 * once.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

public class JcrRoleService implements RoleService {

    /**
     * Shared by all instances. The value -1 means it has not yet been seeded from the repository.
     * After seeding, each new role takes the next value, so stored ids 0 and 3 give a seed of 4.
     */
    private static final AtomicInteger groupNumber = new AtomicInteger(-1);
    private JcrTemplate jcrTemplate;

    private static final Logger logger = LoggerFactory.getLogger(JcrRoleService.class);

    @Autowired
    public JcrRoleService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public List<Role> getRoles() {
        return jcrTemplate.execute(this::readRoles);
    }

    public List<Role> readRoleAssignments() {
        return jcrTemplate.execute(this::readRoleAssignments);
    }

    public void writeRoleAssignments(List<Role> roles) {
        jcrTemplate.execute(session -> {
            writeRoles(session, roles);
            writeRoleAssignments(session, roles);
            // The clears and property sets on both nodes stay pending in the session until this
            // single save.
            session.save();
            return null;
        });
    }

    /**
     * Scans the roles freshly read from the repository and returns the first whose name matches.
     * If none matches, it throws NotFoundException.
     */
    public Role getRoleForRoleName(String roleName) {
        List<Role> roles = getRoles();
        for (Role role : roles) {
            if (role.getName().equals(roleName)) {
                return role;
            }
        }

        throw new NotFoundException("Could not find the role [%s]", roleName);
    }

    @Override
    public List<Role> getRolesFor(Authentication auth) {
        return getRolesFor(Permissions.authenticationToPrincipals(auth));
    }

    @Override
    public List<Role> getRolesFor(String principal) {
        return getRolesFor(Collections.singletonList(principal));
    }

    private List<Role> readRoles(Session session) throws RepositoryException {
        Node node = session.getNode("/$configuration/roles");
        List<Role> roles = new ArrayList<>();

        JcrUtils.forEachNonJcrProperty(node, input -> roles.add(new Role(input.getName(), input.getString())));
        return roles;
    }


    private List<Role> readRoleAssignments(Session session) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        List<Role> roles = getRoles();
        Map<String, Role> lookup = JcrPermissions.buildLookupById(roles);

        JcrUtils.forEachNonJcrProperty(node, input -> {
            // Principal names are escaped when written because some characters are illegal in JCR
            // property names, so they are unescaped back here.
            String principal = JcrUtils.unescapeIllegalJcrChars(input.getName());
            for (String role : JcrPermissions.splitIds(input.getString())) {
                lookup.get(role).getPrincipals().add(principal);
            }
        });

        return roles;
    }

    private void writeRoles(Session session, List<Role> roles) throws RepositoryException {
        Node node = session.getNode("/$configuration/roles");

        // get max groupId group number
        if (groupNumber.get() == -1) {
            // The compareAndSet means only the first writer seeds the counter, and a concurrent
            // seeding leaves it untouched. An empty roles node yields a max of -1, so ids start at
            // 0.
            groupNumber.compareAndSet(-1, readMaxRole(node) + 1);
        }

        // remove all fixed props about to readd
        JcrUtils.clearProperties(node);

        for (Role role : roles) {

            // Ensure each role has an id (and if not, invent a new one)
            if (role.getId() == null || role.getId().equals("-1")) {
                // Assigning the id here also updates the caller's Role, so writeRoleAssignments
                // later sees the new id.
                role.setId(String.valueOf(groupNumber.getAndIncrement()));
            }

            node.setProperty(role.getId(), role.getName());
        }
    }

    private int readMaxRole(Node node) throws RepositoryException {
        int[] i = {-1};
        JcrUtils.forEachNonJcrProperty(node, input -> {
            // Role property names must parse as integers, otherwise Integer.valueOf throws
            // NumberFormatException.
            int j = Integer.valueOf(input.getName());
            if (j > i[0]) {
                i[0] = j;
            }
        });
        return i[0];
    }

    private List<Role> getRolesFor(Collection<String> principals) {
        return jcrTemplate.execute(session -> principalsToRoles(session, principals));
    }

    private List<Role> principalsToRoles(Session session, Collection<String> principals) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        Map<String, Role> lookup = JcrPermissions.buildLookupById(getRoles());
        List<Role> roles = new ArrayList<>();
        for (String principal : principals) {
            // Escaped to match the property names written by writeRoleAssignments.
            principal = JcrUtils.escapeIllegalJcrChars(principal);
            if (node.hasProperty(principal)) {
                // Each principal's role ids are resolved in stored order and appended without
                // removing duplicates, so a role shared by two principals appears twice.
                roles.addAll(JcrPermissions.splitIds(node.getProperty(principal).getString()).stream()
                        .map(lookup::get)
                        .collect(Collectors.toList()));
            }
        }
        logger.trace("Found roles {} for principals {}", roles, principals);
        return roles;
    }


    private void writeRoleAssignments(Session session, List<Role> roles) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");

        JcrUtils.clearProperties(node);

        Map<String, List<Role>> principalRole = buildMap(roles);
        for (String principal : principalRole.keySet()) {
            node.setProperty(JcrUtils.escapeIllegalJcrChars(principal), JcrPermissions.joinIds(principalRole.get(principal).stream().map(Role::getId)));
        }
    }

    /**
     * Inverts role-to-principals into principal-to-roles. A principal listed on two roles maps to
     * both, in list order.
     */
    private Map<String, List<Role>> buildMap(List<Role> roles) {
        Map<String, List<Role>> principalToRoles = new HashMap<>();
        for (Role role : roles) {
            for (String principal : role.getPrincipals()) {
                principalToRoles.computeIfAbsent(principal, p -> new ArrayList<>()).add(role);
            }
        }
        return principalToRoles;
    }

}
