/*
 * Shared base for test tools. It makes test results readable from the local file system: a local
 * file is returned as it is, and a remote file is copied into a fresh temporary directory. Result
 * paths and importables are located through `Globbit` glob searches. `findLatestImportable` builds
 * on the abstract `findImportables` and picks the newest entry by timestamp.
 */
package com.torrotro.xltest.domain;

import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTestTool implements TestTool {

    private static final Logger LOG = LoggerFactory.getLogger(BaseTestTool.class);

    /** When the provided file is local we can directly return it. Otherwise we create a temporary folder and we copy data to it */
    protected LocalFile retrieveFiles(OverthereFile remoteFile) {
        // Stays null for local input, so the `finally` block closes only the connection this
        // method opened itself, never the caller's.
        LocalFile tempFolder = null;
        try {
            if (remoteFile instanceof LocalFile) {
                return (LocalFile) remoteFile;
            }

            tempFolder = getLocalTempFolder();
            LOG.info("Will copy files from {} to {}", remoteFile, tempFolder);
            // Copies the remote file or tree into the empty temporary directory created just
            // above.
            remoteFile.copyTo(tempFolder);
            LOG.info("Copied FitNesseRoot to {}", tempFolder);
            return tempFolder;
        } finally {
            if (tempFolder != null) {
                // The temporary folder's local connection is closed before the folder is returned
                // to the caller.
                tempFolder.getConnection().close();
            }
        }
    }

    private LocalFile getLocalTempFolder() {
        File tempFile;
        try {
            // Reserves a unique name in the system temp directory. The empty suffix means the name
            // carries no `.tmp` ending.
            tempFile = File.createTempFile("xltesttool", "");
        } catch (IOException e) {
            throw new RuntimeException("Unable to create temp file", e);
        }
        // Deleting the placeholder file and then calling `mkdirs` turns the reserved name into a
        // directory. The boolean results of both calls are ignored.
        tempFile.delete();
        tempFile.mkdirs();
        // Each call creates its own `LocalConnection` for the new folder.
        LocalConnection localConnection = new LocalConnection("local", new ConnectionOptions());
        return new LocalFile(localConnection, tempFile);
    }

    @Override
    public SortedSet<OverthereFile> findTestResultPaths(OverthereFile searchRoot, FileMatcher fileMatcher) {
        // Identical to `globFilesAndDirectories`, so matching directories are returned as well as
        // files.
        return Globbit.find(searchRoot, fileMatcher, Globbit.GlobMode.FILES_AND_DIRECTORIES);
    }

    @Override
    public Importable findLatestImportable(OverthereFile testResultPath, FileMatcher fileMatcher) throws ImportException {
        List<Importable> importables = new ArrayList<Importable>(findImportables(testResultPath, fileMatcher));

        // The comparator compares the second timestamp to the first, giving newest first. With
        // timestamps 100 and 200, the one at 200 ends up at index 0.
        Collections.sort(importables, new Comparator<Importable>() {

            @Override
            public int compare(Importable importable1, Importable importable2) {
                try {
                    Long lastModified1 = importable1.getTimestamp();
                    Long lastModified2 = importable2.getTimestamp();
                    return lastModified2.compareTo(lastModified1);
                } catch (Exception e) {
                    LOG.error("", e);
                    // A timestamp that cannot be read aborts the whole sort, so no partial result
                    // is returned.
                    throw new IllegalStateException("Unable to read the timestamp of an importable", e);
                }
            }
        });

        // Returns null when no importable matched, rather than throwing.
        return importables.size() != 0 ? importables.get(0) : null;
    }

    protected final SortedSet<OverthereFile> globFilesAndDirectories(OverthereFile root, FileMatcher matcher) {
        return Globbit.find(root, matcher, Globbit.GlobMode.FILES_AND_DIRECTORIES);
    }

    protected final SortedSet<OverthereFile> globFiles(OverthereFile root, FileMatcher matcher) {
        // `FILES_ONLY` leaves directories out of the result, unlike `globFilesAndDirectories`.
        return Globbit.find(root, matcher, Globbit.GlobMode.FILES_ONLY);
    }
}
