package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.NotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named permission. The server's plug-ins define them; each registers itself by name when it is
 * created, so that stored permission names can be found again.
 */
public class Permission {

    private static final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    private final String permissionName;
    private final boolean globalOnly;

    /**
     * @param globalOnly true for a permission that applies to the global node alone, false for one
     *                   that applies to any id
     */
    public Permission(String permissionName, boolean globalOnly) {
        this.permissionName = permissionName;
        this.globalOnly = globalOnly;
        permissions.put(permissionName, this);
    }

    public static Permission find(String permissionName) {
        Permission permission = permissions.get(permissionName);
        if (permission == null) {
            throw new NotFoundException("Could not find the permission [%s]", permissionName);
        }
        return permission;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public boolean isApplicableTo(String id) {
        return !globalOnly || Strings.isEmpty(id) || "global".equals(id);
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
