/*
 * Helpers for repository ids of configuration items. addPrefixIfNeeded places an item under its
 * type's root node, with Reports or TestSpecifications as a subfolder for those types. The
 * validators throw a ValidationsFailedException carrying the item and a message, for an empty test
 * specification title or a name with disallowed characters. The remaining methods split
 * slash-separated ids, wrap a path in a Directory, or encode and decode names through a shared
 * ModeShape encoder.
 */
package com.torrotro.xltest.utils;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Report;

import java.util.Collection;
import java.util.regex.Pattern;

import org.modeshape.common.text.Jsr283Encoder;

public class JcrUtils {

    /**
     * Allows word characters, dots, hyphens and spaces; the star means an empty name also matches.
     */
    private static final Pattern JCR_NAME_PATTERN = Pattern.compile("^[\\w\\.\\- ]*$");

    private static Jsr283Encoder jsr283Encoder = new Jsr283Encoder();

    public static void addPrefixIfNeeded(ConfigurationItem item) {
        String id = item.getId();
        // A plain prefix test, so an id that merely begins with one of these three words is also
        // left unchanged.
        if (!id.startsWith("Configuration") && !id.startsWith("Applications") && !id.startsWith("Infrastructure")) {
            String rootNodeName = item.getType().getDescriptor().getRoot().getRootNodeName();
            if (rootNodeName == null) {
                throw new RuntimeException("Type " + item.getType() + " is unrooted!");
            } else {
                String subdir = "";
                // The checks run in order, so a type matching both would get TestSpecifications.
                if (item.getType().instanceOf(Type.valueOf(Report.class)))
                    subdir = "Reports";
                if (item.getType().instanceOf(Type.valueOf(ActiveTestSpecification.class)))
                    subdir = "TestSpecifications";
                if (!"".equals(subdir)) subdir = subdir + "/";
                // For example, if the root node name were Applications, an ActiveTestSpecification
                // with id spec1 would become Applications/TestSpecifications/spec1.
                item.setId(rootNodeName + "/" + subdir + id);
            }
        }
    }

    public static void addPrefixIfNeeded(Collection<ConfigurationItem> items) {
        for (ConfigurationItem item : items) {
            addPrefixIfNeeded(item);
        }
    }

    public static void validateTestSpecificationTitle(ConfigurationItem item) {
        // Only test specifications are checked; other items pass without inspection.
        if (BaseTestSpecification.class.isAssignableFrom(item.getClass())) {
            BaseTestSpecification bts = (BaseTestSpecification) item;
            // A whitespace-only title passes, because only null and empty are rejected.
            if (bts.getTitle() == null || bts.getTitle().isEmpty()) {
                Validator.ValidationsFailedException validationsFailedException =
                        new Validator.ValidationsFailedException(item);
                validationsFailedException.add("title is missing or empty");
                throw validationsFailedException;
            }
        }
    }

    public static void validateJcrId(ConfigurationItem item) {
        String ciName = item.getName();
        if (!JCR_NAME_PATTERN.matcher(ciName).matches()) {
            Validator.ValidationsFailedException validationsFailedException = new Validator.ValidationsFailedException(item);

            validationsFailedException.add("id [%s] does not match the pattern %s", ciName, JCR_NAME_PATTERN.pattern());
            throw validationsFailedException;
        }
    }

    public static String encodeJcrId(String toEncode) {
        return jsr283Encoder.encode(toEncode);
    }

    public static String decodeJcrId(String toDecode) {
        return jsr283Encoder.decode(toDecode);
    }

    /**
     * Returns the last path segment: "a/b/c" gives "c", and an id with no slash is returned whole.
     */
    public static String getName(String jcrId) {
        int idx = jcrId.lastIndexOf('/');
        if (idx == -1) {
            idx = 0;
        } else {
            idx++;
        }
        return jcrId.substring(idx);
    }

    /**
     * Returns only the parent's own segment, not its full path: "a/b/c" gives "b", "a/c" gives
     * "a", and "c" throws.
     */
    public static String getParentId(String jcrId) {
        int lastSlashIdx = jcrId.lastIndexOf('/');
        if (lastSlashIdx == -1) {
            throw new IllegalArgumentException("jcrId has no parent: " + jcrId);
        }
        String fullParentId = jcrId.substring(0, lastSlashIdx);
        lastSlashIdx = fullParentId.lastIndexOf('/');
        return fullParentId.substring(lastSlashIdx + 1);
    }

    /**
     * Only the id is set on the new Directory.
     */
    public static Directory directory(String path) {
        Directory dir = new Directory();
        dir.setId(path);
        return dir;
    }

    private JcrUtils() {
        // not called
    }

}
