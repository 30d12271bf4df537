/*
 * Looks up roles: all of them, or those held by an authentication or principal.
 */
package com.torrotro.deployit.security;

import java.util.List;

import org.springframework.security.core.Authentication;

public interface RoleService {

    List<Role> getRoles();

    List<Role> getRolesFor(Authentication auth);

    List<Role> getRolesFor(String principal);
}
