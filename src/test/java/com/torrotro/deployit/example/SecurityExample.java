/*
 * Wires the JCR-backed security services onto one in-memory Oak repository and demonstrates them
 * in main. All services share one JcrTemplate, so every call opens its own session on the same
 * repository. Field initializers build the services in dependency order before the constructor
 * creates the configuration nodes. addCi and addUser write nodes directly rather than through the
 * services, and close shuts the repository down, so each instance, and each test that makes one,
 * starts from an empty store.
 */
package com.torrotro.deployit.example;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.jcr.ScalaJcrTemplate;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.JcrConfigurationNodes;
import com.torrotro.deployit.security.JcrPermissionChecker;
import com.torrotro.deployit.security.JcrPermissionEditor;
import com.torrotro.deployit.security.JcrPermissionLister;
import com.torrotro.deployit.security.JcrRoleService;
import com.torrotro.deployit.security.JcrUserService;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.Team;
import com.torrotro.deployit.security.authentication.JcrAuthenticationProvider;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlplatform.security.JcrTeamService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * The security services on an in-memory Oak repository, joined as their constructors say. The
 * tests build on the same wiring.
 */
public class SecurityExample implements AutoCloseable {

    /** A CI type on which permissions can be set; CI types are the callers' classes. */
    public static class Environment implements Securable {
    }

    /**
     * Creating these registers their names with Permission, so stored names such as "deploy"
     * resolve back to these objects once this class is loaded; LOGIN is global-only and applies
     * just to an empty id or "global".
     */
    public static final Permission LOGIN = new Permission("login", true);
    public static final Permission READ = new Permission("read", false);
    public static final Permission DEPLOY = new Permission("deploy", false);

    public final Repository repository = new Jcr(new Oak()).createRepository();
    public final JcrTemplate jcrTemplate = new JcrTemplate(repository, new SimpleCredentials("admin", "admin".toCharArray()));
    /**
     * Order matters: each service is built from ones above it, and Java runs field initializers in
     * textual order before the constructor body.
     */
    public final JcrRoleService roleService = new JcrRoleService(jcrTemplate);
    public final JcrTeamService teamService = new JcrTeamService(new ScalaJcrTemplate(jcrTemplate), roleService);
    public final JcrPermissionEditor permissionEditor = new JcrPermissionEditor(jcrTemplate, roleService, teamService);
    public final JcrPermissionChecker permissionChecker = new JcrPermissionChecker(jcrTemplate, teamService);
    public final JcrRepositoryService repositoryService = new JcrRepositoryService(jcrTemplate);
    public final JcrPermissionLister permissionLister = new JcrPermissionLister(jcrTemplate, repositoryService, teamService);
    public final JcrAuthenticationProvider authenticationProvider = new JcrAuthenticationProvider(new JcrUserService(jcrTemplate));

    public SecurityExample() {
        // Runs after every field is set, creating the /$configuration children that addUser's
        // getNode needs.
        JcrConfigurationNodes.createIfAbsent(jcrTemplate);
    }

    /** Writes the node of a CI of the given type. */
    public void addCi(String id, Class<?> type) {
        jcrTemplate.execute(session -> {
            // Missing ancestors are created as well, and an existing node is reused with its type
            // property overwritten.
            Node node = org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath("/" + id, "nt:unstructured", session);
            // The stored binary name, for example
            // com.torrotro.deployit.example.SecurityExample$Environment, is what Type.valueOf
            // loads back with Class.forName, so the class must be on the classpath.
            node.setProperty("$configuration.item.type", type.getName());
            session.save();
            return null;
        });
    }

    /** Writes a user node, as the server's user administration would. */
    public void addUser(String username, String password) {
        jcrTemplate.execute(session -> {
            // The escaped name matches the path JcrUserService builds when it checks the password.
            session.getNode("/$configuration/users").addNode(JcrUtils.escapeIllegalJcrChars(username)).setProperty("password", password);
            session.save();
            return null;
        });
    }

    public static Role role(String name, String... principals) {
        Role role = new Role(name);
        role.getPrincipals().addAll(Arrays.asList(principals));
        return role;
    }

    @Override
    public void close() {
        ((JackrabbitRepository) repository).shutdown();
    }

    public static void main(String[] args) {
        try (SecurityExample example = new SecurityExample()) {
            example.addCi("Environments", Environment.class);
            example.addCi("Environments/dev", Environment.class);
            example.addUser("acme/joe", "secret");

            // deployer is held by acme/joe and viewer by ann; joe's roles are looked up from these
            // assignments further down.
            Role deployer = role("deployer", "acme/joe");
            Role viewer = role("viewer", "ann");
            example.roleService.writeRoleAssignments(Arrays.asList(deployer, viewer));
            System.out.println("Roles and who holds them: " + describe(example.roleService.readRoleAssignments()));

            // The team has no id yet; its members are bob plus whoever holds viewer, here ann.
            Team ops = new Team(null, "ops", Collections.singletonList("viewer"), Collections.singletonList("bob"));
            example.teamService.writeTeams(Collections.singletonList(ops), "Environments");
            System.out.println("Teams on Environments: " + describe(example.teamService.getTeams("Environments")));

            example.permissionEditor.editPermissions("Environments", Map.of(deployer, Set.of(DEPLOY), ops, Set.of(READ)));
            // LOGIN is global-only, so it can be granted on "global" but not on Environments.
            example.permissionEditor.editPermissions("global", Map.of(deployer, Set.of(LOGIN)));
            System.out.println("Permissions on Environments: " + example.permissionEditor.readPermissions("Environments"));

            Authentication joe = example.authenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("acme/joe", "secret"));
            System.out.println("Authenticated " + joe.getName() + ": " + joe.isAuthenticated());

            List<Role> joesRoles = example.roleService.getRolesFor(joe);
            // Environments/dev has no permissions of its own, so deployer's DEPLOY on Environments
            // decides; READ there went to ops, and joe is neither bob nor a viewer.
            System.out.println("acme/joe may deploy to Environments/dev (inherited): "
                + example.permissionChecker.checkPermission(List.of(DEPLOY), "Environments/dev", joesRoles, joe));
            System.out.println("acme/joe may read Environments/dev: "
                + example.permissionChecker.checkPermission(List.of(READ), "Environments/dev", joesRoles, joe));
            System.out.println("Permissions of acme/joe's roles: " + example.permissionLister.listPermissions(joesRoles));
        }
    }

    /**
     * Each role prints as its name and then its principal list, for example "deployer[acme/joe]";
     * a team adds " with roles [viewer]", and the final trailing space is trimmed.
     */
    private static String describe(List<? extends Role> roles) {
        StringBuilder text = new StringBuilder();
        for (Role role : roles) {
            text.append(role.getName()).append(role.getPrincipals());
            if (role instanceof Team) {
                text.append(" with roles ").append(((Team) role).getRoles());
            }
            text.append(' ');
        }
        return text.toString().trim();
    }
}
