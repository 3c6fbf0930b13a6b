/*
 * Finds the directories on a remote host that hold test result files. forHost builds the Host, and
 * locate then opens a connection, matches a glob pattern under a base directory and reduces each
 * match to a directory. forHost must be called first, because locate uses the host field without
 * checking it.
 */
package com.torrotro.xltest.service;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xltest.repository.HostRepository;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;
import com.torrotro.xltest.utils.glob.OverthereFileComparator;

import java.util.SortedSet;
import java.util.TreeSet;

public class TestResultLocator {

    private Host host;

    /**
     * Replaces any earlier host and returns this, so a call can be chained straight into locate.
     */
    public TestResultLocator forHost(String type, String address, String username, String password) {
        host = HostRepository.create(type, address, username, password);
        return this;
    }

    public SortedSet<OverthereFile> locate(String baseDir, String pattern) throws ImportException {
        OverthereConnection connection = null;
        try {
            connection = host.getConnection();
            // Matches both files and directories; getParents then maps each match to a directory.
            return this.getParents(Globbit.find(connection.getFile(baseDir), new FileMatcher(pattern), Globbit.GlobMode.FILES_AND_DIRECTORIES));
        } catch (Exception e) {
            // Every failure is rethrown as a RuntimeException with the original as its cause; a
            // generic message replaces a null one.
            String exceptionMessage = e.getMessage();
            if (exceptionMessage == null) {
                exceptionMessage = "A problem occurred while checking for the files. Please contact your XL TestView administrator";
            }
            throw new RuntimeException(exceptionMessage, e);
        } finally {
            // The connection is closed on both the success and the failure path, but only if it
            // was opened.
            if (connection != null) {
                connection.close();
            }
        }
    }

    private SortedSet<OverthereFile> getParents(SortedSet<OverthereFile> files) {
        // The comparator-backed TreeSet removes duplicates, so base/a/x.xml and base/a/y.xml give
        // the single entry base/a.
        SortedSet<OverthereFile> result = new TreeSet<OverthereFile>(new OverthereFileComparator());
        for (OverthereFile f : files) {
            if (f.isDirectory()) {
                result.add(f);
            } else {
                result.add(f.getParentFile());
            }
        }
        return result;
    }


    public Host getHost() {
        return host;
    }
}
