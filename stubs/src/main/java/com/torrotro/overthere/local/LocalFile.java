// Stand-in for the platform's remote-connection library: only the members this project calls.
package com.torrotro.overthere.local;

import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A file on this machine.
 */
public class LocalFile implements OverthereFile {

    private final LocalConnection connection;
    private final File file;

    public LocalFile(LocalConnection connection, File file) {
        this.connection = connection;
        this.file = file;
    }

    public static LocalFile valueOf(File file) {
        return new LocalFile(new LocalConnection("local", new ConnectionOptions()), file);
    }

    @Override
    public OverthereConnection getConnection() {
        return connection;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public LocalFile getParentFile() {
        File parent = file.getParentFile();
        return parent == null ? null : new LocalFile(connection, parent);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Throws NullPointerException when the folder cannot be listed.
     */
    @Override
    public List<OverthereFile> listFiles() {
        List<OverthereFile> children = new ArrayList<>();
        for (File child : file.listFiles()) {
            children.add(new LocalFile(connection, child));
        }
        return children;
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            // A file that cannot be opened is thrown here as UncheckedIOException. The library's
            // local file instead wraps that failure in its own unchecked I/O exception type, so
            // code that catches only the library's type will not catch this one.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void copyTo(OverthereFile dest) {
        Path source = file.toPath();
        Path target = new File(dest.getPath()).toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalFile && file.equals(((LocalFile) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
