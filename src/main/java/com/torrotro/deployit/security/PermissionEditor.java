/*
 * Reads and replaces the permissions that roles and teams hold on one CI id.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.Set;

public interface PermissionEditor {

    Map<Role, Set<Permission>> readPermissions(String onConfigurationItem);

    void editPermissions(String id, Map<Role, Set<Permission>> permissions);
}
