/*
 * Spring Security provider that leaves the password check to a UserService and, on success,
 * returns a fresh token.
 */
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.security.UserService;

import java.util.Collections;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Authenticates a user name and password through the user service.
 */
public class XlAuthenticationProvider implements AuthenticationProvider {

    private final UserService userService;

    public XlAuthenticationProvider(UserService userService) {
        this.userService = userService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        String password = String.valueOf(authentication.getCredentials());
        // A refused login leaves here as the BadCredentialsException the user service throws, so
        // no token is built.
        userService.authenticate(authentication.getName(), password);
        // The constructor that takes authorities marks the token authenticated; the list is empty,
        // so the result grants no authorities.
        return new UsernamePasswordAuthenticationToken(authentication.getName(), password, Collections.emptyList());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
