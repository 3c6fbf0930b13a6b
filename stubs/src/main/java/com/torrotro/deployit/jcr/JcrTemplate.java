// Stand-in for the platform's JCR session template: only the members this project calls.
package com.torrotro.deployit.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs a callback in a fresh session logged in with the admin credentials, saves the session when
 * the callback returns and always logs out. Repository errors come out as RuntimeExceptions.
 */
public class JcrTemplate {
    private final Repository repository;
    private final Credentials credentials;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    public <T> T execute(JcrCallback<T> callback) {
        Session session = null;
        try {
            session = repository.login(credentials);
            T result = callback.doInJcr(session);
            session.save();
            return result;
        } catch (RepositoryException e) {
            throw new IllegalStateException("JCR repository error: " + e.getMessage(), e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }
}
