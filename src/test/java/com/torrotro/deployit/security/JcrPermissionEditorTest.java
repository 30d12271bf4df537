/*
 * Checks that permissions written for roles and teams read back unchanged, that "" and "global"
 * reach the same global node, and which edits are refused.
 */
package com.torrotro.deployit.security;

import static com.torrotro.deployit.example.SecurityExample.DEPLOY;
import static com.torrotro.deployit.example.SecurityExample.LOGIN;
import static com.torrotro.deployit.example.SecurityExample.READ;
import static com.torrotro.deployit.example.SecurityExample.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotro.deployit.example.SecurityExample;
import com.torrotro.deployit.example.SecurityExample.Environment;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JcrPermissionEditorTest {

    private final SecurityExample example = new SecurityExample();
    private final JcrPermissionEditor editor = example.permissionEditor;
    private final Role deployer = role("deployer");

    @AfterEach
    void close() {
        example.close();
    }

    @Test
    void writesAndReadsThePermissionsOfRolesAndTeamsOnACiAndOnTheGlobalNode() {
        example.addCi("Environments", Environment.class);
        example.roleService.writeRoleAssignments(List.of(deployer));
        Team ops = new Team(null, "ops", List.of(), List.of("bob"));
        example.teamService.writeTeams(List.of(ops), "Environments");

        editor.editPermissions("Environments", Map.of(deployer, Set.of(DEPLOY, READ), ops, Set.of(READ)));
        // The empty id is written here and read back below as "global", so both must name the same
        // node.
        editor.editPermissions("", Map.of(deployer, Set.of(LOGIN)));

        // Role defines no equals, so results are keyed by name; Permission defines none either, so
        // the sets match only if reading returns the registered instances.
        assertEquals(Map.of("deployer", Set.of(DEPLOY, READ), "ops", Set.of(READ)), byName(editor.readPermissions("Environments")));
        assertEquals(Map.of("deployer", Set.of(LOGIN)), byName(editor.readPermissions("global")));
    }

    @Test
    void refusesAnInapplicablePermissionANonSecurableCiAndAMissingNode() {
        example.addCi("Environments", Environment.class);
        example.addCi("Infrastructure", String.class);
        example.roleService.writeRoleAssignments(List.of(deployer));

        // LOGIN is global-only, so pairing it with READ on a CI is refused as a whole.
        assertThrows(IllegalArgumentException.class, () -> editor.editPermissions("Environments", Map.of(deployer, Set.of(READ, LOGIN))));
        // String is not Securable, so this CI cannot carry permissions.
        assertThrows(IllegalArgumentException.class, () -> editor.editPermissions("Infrastructure", Map.of(deployer, Set.of(READ))));
        assertThrows(IllegalArgumentException.class, () -> editor.readPermissions("Infrastructure"));
        assertThrows(IllegalArgumentException.class, () -> editor.editPermissions("Nowhere", Map.of(deployer, Set.of(READ))));
        // The refused edits left nothing behind: READ was not written on its own.
        assertEquals(Map.of(), editor.readPermissions("Environments"));
    }

    private static Map<String, Set<Permission>> byName(Map<Role, Set<Permission>> permissions) {
        // toMap throws on a repeated name, so the roles compared must have distinct names.
        return permissions.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getName(), Map.Entry::getValue));
    }
}
