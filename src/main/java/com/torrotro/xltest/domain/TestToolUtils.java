package com.torrotro.xltest.domain;

import com.google.common.base.Strings;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for locating, splitting and copying test result files.
 */
public class TestToolUtils {
    private static final Logger LOG = LoggerFactory.getLogger(TestToolUtils.class);

    /**
     * Iterates through the parent folders of a path to first non matching folders of the search path
     * returns null if results path and search path are the same - no folders in between - so we use the root folder
     */
    public static String findFolderClosestToSearchPathForTestResult(OverthereFile searchPath, OverthereFile resultsPath) {
        // Walks up one parent per call. If searchPath is never reached, the walk runs out at the
        // root and returns null.
        if (resultsPath == null) {
            return null;
        }
        // Returns the name of the direct child of searchPath on the path to the result. For
        // example, search /a and result /a/b/c.xml give "b".
        if (searchPath.equals(resultsPath.getParentFile())) {
            return resultsPath.getName();
        }
        return findFolderClosestToSearchPathForTestResult(searchPath, resultsPath.getParentFile());
    }

    /**
     * Splits the suite name on the last dot (.),
     * if not found uses whole name as the suite name.
     */
    public static String[] getSplittedSuiteName(String name) {
        List<String> result = new ArrayList<>();

        // Splits on the last dot only. "a.b.C" gives ["a.b", "C"].
        int lastDot = name.lastIndexOf('.');
        if (lastDot < 0) {
            result.add(name);
            return result.toArray(new String[1]); // No result found, return whole name
        }

        String packageName = name.substring(0, lastDot);
        String className = name.substring(lastDot + 1);
        // A leading or trailing dot, as in ".C" or "a.", leaves one side empty, so the whole name
        // is returned as a single element.
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className)) {
            result.add(name);
            return result.toArray(new String[1]); // No result found, return whole name
        }

        result.add(packageName); // packageName
        result.add(className); // className
        return result.toArray(new String[2]);
    }

    /**
     * If this is a remote file copy it to a local temporary folder do processing there
     */
    public static LocalFile retrieveFiles(OverthereFile remoteFile) {
        LocalFile tempFolder = null;
        try {
            if (remoteFile instanceof LocalFile) {
                return (LocalFile) remoteFile;
            } else {
                // Each remote copy goes into its own new temp directory.
                tempFolder = getLocalTempFolder();
                LOG.info("Will copy files from {} to {}", remoteFile, tempFolder);
                remoteFile.copyTo(tempFolder);
                LOG.info("Copied FitNesseRoot to {}", tempFolder);
                return tempFolder;
            }
        } finally {
            // Closes the local connection of the returned folder before the caller receives it.
            if (tempFolder != null) {
                tempFolder.getConnection().close();
            }
        }
    }

    public static LocalFile getLocalTempFolder() {
        // Create temporary folder
        File tempFile;
        try {
            // createTempFile reserves a unique name. The file is then deleted and recreated as a
            // directory under that name. The results of delete and mkdirs are not checked.
            tempFile = File.createTempFile("xltesttool", "");
        } catch (IOException e) {
            throw new RuntimeException("Unable to create temp file", e);
        }
        tempFile.delete();
        tempFile.mkdirs();

        LocalConnection localConnection = new LocalConnection("local", new ConnectionOptions());
        return new LocalFile(localConnection, tempFile);
    }

    /**
     * Helper static methods, glob files from directory root using matcher pattern
     */
    public static SortedSet<OverthereFile> globFilesAndDirectories(final OverthereFile root, final FileMatcher matcher) {
        return Globbit.find(root, matcher, Globbit.GlobMode.FILES_AND_DIRECTORIES);
    }

    public static final SortedSet<OverthereFile> globFiles(final OverthereFile root, final FileMatcher matcher) {
        return Globbit.find(root, matcher, Globbit.GlobMode.FILES_ONLY);
    }
}
