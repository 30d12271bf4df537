/*
 * Reports permissions as maps from CI id to permission names: for roles, one role, the global node
 * alone, or a user's standing on one CI.
 */
package com.torrotro.deployit.security;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;

public interface PermissionLister {

    Map<String, List<String>> listPermissions(List<Role> roles);

    Map<String, List<String>> listPermissions(Role role);

    Map<String, List<String>> listGlobalPermissions(List<Role> roles);

    Map<String, List<String>> listPermissions(Authentication authentication, String onConfigurationItem);
}
