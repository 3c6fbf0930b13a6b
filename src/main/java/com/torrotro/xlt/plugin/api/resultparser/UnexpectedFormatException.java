package com.torrotro.xlt.plugin.api.resultparser;

import java.util.List;
import java.util.Optional;

/**
 * Result files that the test tool cannot read; lists the files and, when known, the folder they were
 * unpacked to.
 */
public class UnexpectedFormatException extends ImportException {

    private final List<String> files;

    public UnexpectedFormatException(String message, List<String> files) {
        this(message, files, Optional.<String>empty());
    }

    public UnexpectedFormatException(String message, List<String> files, Optional<String> location) {
        // With a location the folder is appended, e.g. "Bad files (files were unpacked in
        // /tmp/x)"; the status is always 400.
        super(location.map(l -> message + " (files were unpacked in " + l + ")").orElse(message), null, 400);
        // Kept as given, not copied.
        this.files = files;
    }

    public List<String> getFiles() {
        return files;
    }
}
