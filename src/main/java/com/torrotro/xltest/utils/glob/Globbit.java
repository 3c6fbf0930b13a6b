/*
 * Collects the root and everything below it depth-first, keeps the entries the glob mode allows,
 * and tests each one's path relative to the root, with backslashes turned into forward slashes,
 * against the matcher. Matches go into a set sorted by path and then by modification time, so two
 * entries with the same pair count as one.
 */
package com.torrotro.xltest.utils.glob;

import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class Globbit {
    public enum GlobMode {
        FILES_ONLY,
        DIRECTORIES_ONLY,
        FILES_AND_DIRECTORIES
    }

    private Globbit() { }

    public static SortedSet<OverthereFile> find(final OverthereFile root, final FileMatcher matcher, final GlobMode mode) {
        final List<OverthereFile> all = recurseAllFilesAndDirectories(root);
        SortedSet<OverthereFile> matched = new TreeSet<OverthereFile>(new OverthereFileComparator() );
        // The separator comes from the remote host's operating system, so the stripped prefix
        // matches that host's path form.
        final String fileSeparator = root.getConnection().getHostOperatingSystem().getFileSeparator();
        final String workingDirectory = root.getPath() + fileSeparator;

        for (OverthereFile file : all) {
            final boolean directory = file.isDirectory();
            // An entry is kept unless files-only mode meets a directory or directories-only mode
            // meets a file, so FILES_AND_DIRECTORIES keeps every entry.
            if ( ! (mode == GlobMode.FILES_ONLY && directory ) && ! (mode == GlobMode.DIRECTORIES_ONLY && !directory ) ) {

                String path = file.getPath();
                // If the prefix is absent, indexOf gives -1, so the substring starts at the
                // working directory's length minus one.
                int relativePathStart = path.indexOf( workingDirectory ) + workingDirectory.length();
                String relativePath = path.substring(relativePathStart);
                // A relative path such as sub\a.txt is handed to the matcher as sub/a.txt.
                String normalizedPath = relativePath.replace("\\", "/");
                if ( matcher.match(normalizedPath) ) {
                    matched.add(file);
                }
            }
        }

        return matched;
    }

    /**
     * A non-directory comes back as a one-element list, while a directory comes first, followed by
     * each child's subtree in listing order.
     */
    private static List<OverthereFile> recurseAllFilesAndDirectories(final OverthereFile file) {
        if ( ! file.isDirectory() ) {
            return Collections.singletonList(file);
        } else {
            List<OverthereFile> result = new ArrayList<OverthereFile>();
            result.add(file);
            List<OverthereFile> overthereFiles;
            try {
                overthereFiles = file.listFiles();
            } catch( NullPointerException npe) {
                // directory could not be listed; skip it entirely
                return Collections.emptyList();
            }

            for (OverthereFile child : overthereFiles) {
                result.addAll(recurseAllFilesAndDirectories(child));
            }
            return result;
        }
    }
}
