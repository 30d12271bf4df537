package com.torrotro.deployit.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs a callback in a new session of the repository and logs out afterwards. A
 * RepositoryException is rethrown unchecked; other runtime exceptions pass unchanged.
 */
public class JcrTemplate {

    private final Repository repository;
    private final Credentials credentials;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    public <T> T execute(JcrCallback<T> callback) {
        try {
            Session session = repository.login(credentials);
            try {
                return callback.doInJcr(session);
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
