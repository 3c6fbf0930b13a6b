/*
 * Turns a multipart upload into one zip stream plus a merged metadata map, and rejects it unless
 * it has one or two parts, exactly one of them a zip. The constructor does all parsing and
 * checking up front, so a built instance always holds a non-null stream. validateMetadata is a
 * separate check that the caller runs afterwards. The instance owns the zip stream and releases it
 * in close, so it is meant for try-with-resources.
 */
package com.torrotro.xltest.api.requests;

import com.torrotro.deployit.booter.local.utils.Closeables;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.jboss.resteasy.util.GenericType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for handling an import request for test results. All suitable multipart items are
 * collected into a single request here. Metadata is a map of multipart items of the type JSON and
 * test result zip files packaged with the standard media type of application/zip.
 */
public class ImportTestResultsRequest implements AutoCloseable, Closeable {
    public static final MediaType ZIP_TYPE = MediaType.valueOf("application/zip");
    private static final Logger LOG = LoggerFactory.getLogger(ImportTestResultsRequest.class);

    private InputStream testResultStream;
    final Map<String, Object> metadata = new HashMap<>();

    public ImportTestResultsRequest(MultipartInput parts) {
        // Counts the parts before any body is read, so a request with zero parts, or three or
        // more, fails without opening a stream.
        if (parts.getParts().size() < 1 || parts.getParts().size() > 2) {
            throw new IllegalArgumentException("Expect 1 or 2 multipart parts: a ZIP file (application/zip) "
                    + "and an optional JSON meta data (application/json)");
        }

        try {
            for (InputPart part : parts.getParts()) {
                // isCompatible ignores parameters and matches wildcards, so a part typed
                // application/json; charset=UTF-8 lands here. JSON is tested before zip, so a
                // wildcard-typed part is read as metadata.
                if (MediaType.APPLICATION_JSON_TYPE.isCompatible(part.getMediaType())) {
                    // putAll merges, so when both parts are JSON their keys combine and the later
                    // part wins on a clash. Such a request still fails below because it has no
                    // zip.
                    metadata.putAll(part.getBody(new GenericType<Map<String,Object>>(){}));
                    LOG.debug("import metadata={}", metadata);
                } else if (ZIP_TYPE.isCompatible(part.getMediaType())) {
                    // A second zip part would orphan the first stream; throwing here lets the
                    // RuntimeException handler close the one already held.
                    if (testResultStream != null) {
                        throw new IllegalArgumentException("Received multiple zip parts. Should receive exactly one");
                    }
                    testResultStream = part.getBody(new GenericType<InputStream>(){});
                } else {
                    throw new IllegalArgumentException(String.format(
                            "Received unsupported media type [%s] for multipart item", part.getMediaType()));
                }
            }
        } catch (IOException e) {
            close();
            throw new IllegalArgumentException("The multipart input did could not be used to extract test result data for import: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // No request reaches the caller, so a stream opened for an earlier part is closed here.
            close();
            throw e;
        }

        if (testResultStream == null) {
            throw new IllegalArgumentException("No test results received. Expected a zip file (application/zip) containing test results");
        }
    }

    public InputStream getInputStream() {
        return testResultStream;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void validateMetadata() {
        // Only keys are checked, not values: for metadata {"@type": "x", "env": "ci"} the list is
        // [@type] and the request is rejected.
        List<String> keysWithAtSign = metadata.keySet().stream()
                .filter(k -> k.startsWith("@"))
                .collect(Collectors.toList());
        if(!keysWithAtSign.isEmpty()) {
            throw new IllegalArgumentException(String.format("Metadata keys starting with @ are prohibited for XL TestView only. Keys are: %s", keysWithAtSign));
        }
    }

    @Override
    public void close() {
        if (testResultStream != null) {
            Closeables.closeQuietly(testResultStream);
        }
    }
}
