/*
 * Checks the permission lister against one set of grants: roles on the global node and on
 * Environments, plus a team on Environments. Each listing is compared whole, so an extra or
 * missing CI id fails it.
 */
package com.torrotro.deployit.security;

import static com.torrotro.deployit.example.SecurityExample.DEPLOY;
import static com.torrotro.deployit.example.SecurityExample.LOGIN;
import static com.torrotro.deployit.example.SecurityExample.READ;
import static com.torrotro.deployit.example.SecurityExample.role;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotro.deployit.example.SecurityExample;
import com.torrotro.deployit.example.SecurityExample.Environment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

class JcrPermissionListerTest {

    private final SecurityExample example = new SecurityExample();
    private final JcrPermissionLister lister = example.permissionLister;

    @AfterEach
    void close() {
        example.close();
    }

    @Test
    void listsWhatRolesHoldGloballyAndOnEverySecurableCiAndWhatAUsersTeamsHoldOnACi() {
        example.addCi("Environments", Environment.class);
        example.addCi("Environments/dev", Environment.class);
        // A CI whose type is not Securable is expected to be left out of the listing.
        example.addCi("Infrastructure", String.class);
        Role deployer = role("deployer");
        Role viewer = role("viewer");
        example.roleService.writeRoleAssignments(List.of(deployer, viewer));
        Team ops = new Team(null, "ops", List.of(), List.of("bob"));
        example.teamService.writeTeams(List.of(ops), "Environments");
        example.permissionEditor.editPermissions("global", Map.of(deployer, Set.of(LOGIN)));
        example.permissionEditor.editPermissions("Environments", Map.of(deployer, Set.of(DEPLOY), viewer, Set.of(READ), ops, Set.of(READ)));

        // Every securable CI appears, Environments/dev with an empty list since nothing is granted
        // there, and only deployer's grants count, not the READ given to viewer or ops.
        Map<String, List<String>> all = Map.of("global", List.of("login"), "Environments", List.of("deploy"), "Environments/dev", List.of());
        assertEquals(all, lister.listPermissions(List.of(deployer)));
        // The single-role overload must agree with a one-element list.
        assertEquals(all, lister.listPermissions(deployer));
        assertEquals(Map.of("global", List.of("login")), lister.listGlobalPermissions(List.of(deployer)));
        // bob holds no role, so READ comes only through his membership of ops on Environments.
        assertEquals(Map.of("Environments", List.of("read")),
            lister.listPermissions(new UsernamePasswordAuthenticationToken("bob", null, List.of()), "Environments"));
    }
}
