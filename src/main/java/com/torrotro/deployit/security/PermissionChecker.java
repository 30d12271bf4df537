/*
 * Marker type for the permission checker; it declares no methods.
 */
package com.torrotro.deployit.security;

public interface PermissionChecker {
}
