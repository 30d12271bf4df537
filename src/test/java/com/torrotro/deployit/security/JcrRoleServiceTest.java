/*
 * Tests a JCR-backed role service through a SecurityExample fixture that supplies it: each test
 * writes role assignments, then reads them back as a full list, by exact role name, or as the
 * roles of a principal or of an authenticated user and its authorities. The names helper sorts
 * role names, so assertions ignore the order the service returns.
 */
package com.torrotro.deployit.security;

import static com.torrotro.deployit.example.SecurityExample.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotro.deployit.example.SecurityExample;
import com.torrotro.deployit.exception.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

class JcrRoleServiceTest {

    private final SecurityExample example = new SecurityExample();
    private final JcrRoleService roleService = example.roleService;

    @AfterEach
    void close() {
        example.close();
    }

    @Test
    void writesRolesAndPrincipalsAndReadsThemBackAsWritten() {
        roleService.writeRoleAssignments(List.of(role("deployer", "acme/joe"), role("viewer", "ann", "acme/joe")));

        List<Role> roles = roleService.readRoleAssignments();
        Map<String, Role> byName = JcrPermissions.buildLookupByName(roles);
        assertEquals(List.of("deployer", "viewer"), names(roleService.getRoles()));
        // Each written role gets its own id.
        assertNotEquals(byName.get("deployer").getId(), byName.get("viewer").getId());
        assertEquals(List.of("acme/joe"), byName.get("deployer").getPrincipals());
        // Principal order is not asserted, so the list is sorted before comparing.
        assertEquals(List.of("acme/joe", "ann"), byName.get("viewer").getPrincipals().stream().sorted().collect(Collectors.toList()));

        // Writing back the roles just read, ids included, keeps both roles, and joe still resolves
        // to each role naming him.
        roleService.writeRoleAssignments(roles);
        assertEquals(List.of("deployer", "viewer"), names(roleService.getRolesFor("acme/joe")));
    }

    @Test
    void findsARoleByExactName() {
        roleService.writeRoleAssignments(List.of(role("deployer")));

        assertEquals("deployer", roleService.getRoleForRoleName("deployer").getName());
        // Lookup is case-sensitive, so "Deployer" does not match "deployer".
        assertThrows(NotFoundException.class, () -> roleService.getRoleForRoleName("Deployer"));
    }

    @Test
    void findsTheRolesOfAPrincipalOrOfAUserAndItsAuthorities() {
        roleService.writeRoleAssignments(List.of(role("deployer", "joe"), role("viewer", "ops-group"), role("admin", "ann")));

        assertEquals(List.of("deployer"), names(roleService.getRolesFor("joe")));
        UsernamePasswordAuthenticationToken joe = new UsernamePasswordAuthenticationToken("joe", null, List.of(new SimpleGrantedAuthority("ops-group")));
        // The token's name "joe" yields deployer and its "ops-group" authority yields viewer,
        // while admin, held only by ann, is left out.
        assertEquals(List.of("deployer", "viewer"), names(roleService.getRolesFor(joe)));
    }

    static List<String> names(List<? extends Role> roles) {
        return roles.stream().map(Role::getName).sorted().collect(Collectors.toList());
    }
}
