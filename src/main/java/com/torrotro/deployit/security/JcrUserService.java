/*
 * Checks a user name and password against the password property stored under that user's node.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;

/**
 * Users are the nodes /$configuration/users/{escaped user name}, with a password property.
 */
public class JcrUserService implements UserService {

    private final JcrTemplate jcrTemplate;

    @Autowired
    public JcrUserService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public void authenticate(String username, String password) {
        // Escaping keeps a name such as acme/joe one node name rather than two path levels.
        String path = "/$configuration/users/" + JcrUtils.escapeIllegalJcrChars(username) + "/password";
        jcrTemplate.execute(session -> {
            // Testing existence first turns an unknown user into the same BadCredentialsException
            // as a wrong password, not a repository error; the comparison is exact, so case
            // counts.
            if (!session.propertyExists(path) || !session.getProperty(path).getString().equals(password)) {
                throw new BadCredentialsException("Wrong user name or password");
            }
            return null;
        });
    }
}
