package com.torrotro.xltest.utils;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for extracting uploaded zip content to local disk.
 */
public class FileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);


    /**
     * <p>Extracts the contents of a zip input stream into a new local temporary directory.</p>
     *
     * @return The created temporary directory with the contents of the zip
     */
    public static File extractZipInputStreamToLocalTempDirectory(InputStream inputStream) throws IOException {
        // A fresh directory per call, so extractions never share files. The caller owns the
        // directory and any cleanup.
        File localTempDir = Files.createTempDir();
        extractZipInputStream(localTempDir,inputStream);
        LOG.info("Extracted zip content into: "+localTempDir.getAbsolutePath());
        return localTempDir;
    }

    /**
     * Extracts a ZipInputStream into a local folder
     *
     * @param baseDir the directory to put the contents extracted from the zip
     * @param is      the inputstream of the zip to be unzipped
     * @throws IOException when reading the zip or writing a file fails.
     */
    private static void extractZipInputStream(File baseDir, InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;

        // Only file entries are written. Directories come into being through createParentDirs, so
        // empty directories in the zip are not reproduced.
        while ((entry = zis.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                File file = new File(baseDir, entry.getName());
                // Rejects entries such as "../x" whose resolved path escapes baseDir. The appended
                // separator stops a sibling like "base2" from passing as a prefix match of "base".
                if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                LOG.debug("Copying {} into file {}", entry.getName(), file);
                Files.createParentDirs(file); // make sure the parent folder exists
                // Reads only up to the end of the current entry, because ZipInputStream limits
                // reads to that entry until getNextEntry is called.
                Files.write(ByteStreams.toByteArray(zis), file);
            }
        }
    }


}
