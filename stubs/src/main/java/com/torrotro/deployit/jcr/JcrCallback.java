// Stand-in for the platform's JCR callback: only the members this project calls.
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface JcrCallback<T> {
    T doInJcr(Session session) throws RepositoryException;
}
