/*
 * Checks how the permission checker decides a permission on a CI id from the roles passed in and
 * the user's teams, with the global node answering for an empty id. Each test sets up three nested
 * Environment CIs and two roles. The tests expect the nearest node that holds permissions to
 * decide, and a deny when no node does.
 */
package com.torrotro.deployit.security;

import static com.torrotro.deployit.example.SecurityExample.DEPLOY;
import static com.torrotro.deployit.example.SecurityExample.LOGIN;
import static com.torrotro.deployit.example.SecurityExample.READ;
import static com.torrotro.deployit.example.SecurityExample.role;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.example.SecurityExample;
import com.torrotro.deployit.example.SecurityExample.Environment;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class JcrPermissionCheckerTest {

    private final SecurityExample example = new SecurityExample();
    private final JcrPermissionEditor editor = example.permissionEditor;
    private final Role deployer = role("deployer", "joe");
    private final Role viewer = role("viewer", "ann");
    /**
     * The constructor that takes authorities marks the token authenticated; no credentials are
     * needed since nothing is checked against the store.
     */
    private final UsernamePasswordAuthenticationToken joe = new UsernamePasswordAuthenticationToken("joe", null, List.of());

    JcrPermissionCheckerTest() {
        example.addCi("Environments", Environment.class);
        example.addCi("Environments/dev", Environment.class);
        example.addCi("Environments/dev/app", Environment.class);
        example.roleService.writeRoleAssignments(List.of(deployer, viewer));
    }

    @AfterEach
    void close() {
        // The security context is bound to the thread, so it is cleared to keep one test's user
        // from leaking into the next.
        SecurityContextHolder.clearContext();
        example.close();
    }

    @Test
    void grantsWhatTheRolesHoldOnTheGlobalNodeForAnEmptyIdOrOnTheCi() {
        editor.editPermissions("global", Map.of(deployer, Set.of(LOGIN)));
        editor.editPermissions("Environments/dev", Map.of(deployer, Set.of(DEPLOY)));

        // The same joe token goes with each role, so the role list alone separates these answers.
        assertTrue(check(LOGIN, "", deployer));
        assertFalse(check(LOGIN, "", viewer));
        assertTrue(check(DEPLOY, "Environments/dev", deployer));
        assertFalse(check(DEPLOY, "Environments/dev", viewer));
    }

    @Test
    void theNearestNodeWithPermissionsDecidesAndTheDefaultIsDeny() {
        editor.editPermissions("Environments", Map.of(deployer, Set.of(DEPLOY)));
        editor.editPermissions("Environments/dev/app", Map.of(viewer, Set.of(READ)));

        assertTrue(check(DEPLOY, "Environments/dev", deployer));
        // app carries its own permissions, granting only READ to viewer, so they decide and DEPLOY
        // from Environments does not reach it.
        assertFalse(check(DEPLOY, "Environments/dev/app", deployer));
        // No node on this path holds permissions, so the default deny applies.
        assertFalse(check(DEPLOY, "Applications/web", deployer));
        assertFalse(check(LOGIN, "", deployer));
    }

    @Test
    void aTeamOfTheUserInSpringSecuritysContextGrants() {
        Team ops = new Team(null, "ops", List.of(), List.of("bob"));
        example.teamService.writeTeams(List.of(ops), "Environments");
        editor.editPermissions("Environments", Map.of(ops, Set.of(DEPLOY)));

        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("bob", null, List.of()));
        // This overload takes the user from SecurityContextHolder; the role list is empty, so only
        // membership of ops can grant.
        assertTrue(example.permissionChecker.checkPermission(List.of(DEPLOY), "Environments/dev", List.of()));
        SecurityContextHolder.getContext().setAuthentication(joe);
        assertFalse(example.permissionChecker.checkPermission(List.of(DEPLOY), "Environments/dev", List.of()));
    }

    private boolean check(Permission permission, String id, Role role) {
        return example.permissionChecker.checkPermission(List.of(permission), id, List.of(role), joe);
    }
}
