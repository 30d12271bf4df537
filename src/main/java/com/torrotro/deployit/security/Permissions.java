/*
 * Bridges Spring Security's thread-bound login to the principal names the security services match
 * against.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class Permissions {

    public static Authentication getAuthentication() {
        // Null when no authentication has been set on the current thread.
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * The user's name and the names of its granted authorities.
     */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        List<String> principals = new ArrayList<>();
        // The user name comes first, then each authority in order; duplicates are kept, and a null
        // authentication fails here.
        principals.add(authentication.getName());
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            principals.add(authority.getAuthority());
        }
        return principals;
    }
}
