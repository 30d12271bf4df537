/*
 * Checks that the authentication provider accepts a user written to the repository and refuses bad
 * logins. JUnit makes a new instance for each test, so each test gets its own repository, which is
 * shut down afterwards.
 */
package com.torrotro.deployit.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.example.SecurityExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

class JcrAuthenticationProviderTest {

    private final SecurityExample example = new SecurityExample();

    @AfterEach
    void close() {
        example.close();
    }

    @Test
    void authenticatesAUserKeptInTheRepository() {
        // The slash in the name checks that escaping agrees on write and on read.
        example.addUser("acme/joe", "secret");

        Authentication joe = example.authenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("acme/joe", "secret"));

        assertTrue(joe.isAuthenticated());
        assertEquals("acme/joe", joe.getName());
    }

    @Test
    void refusesAWrongPasswordAndAnUnknownUser() {
        example.addUser("joe", "secret");

        // Only the case differs, so this relies on the exact comparison.
        assertThrows(BadCredentialsException.class, () -> example.authenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("joe", "Secret")));
        // An unknown user must raise the same BadCredentialsException, not a repository error.
        assertThrows(BadCredentialsException.class, () -> example.authenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("ann", "secret")));
    }
}
