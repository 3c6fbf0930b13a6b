package com.torrotro.xlt.plugin.api.testrun;

import java.util.List;

/**
 * Two results of one run share the same hierarchy (fully qualified test name).
 */
public class DuplicateHierarchyException extends InvalidRunException {

    private final List<String> hierarchy;

    public DuplicateHierarchyException(List<String> hierarchy) {
        // The hierarchy prints as a list, e.g. "Duplicate hierarchy in test run: [suite, test]".
        super("Duplicate hierarchy in test run: " + hierarchy);
        // Also an InvalidRunException, so handlers for invalid runs catch it too.
        this.hierarchy = hierarchy;
    }

    public List<String> getHierarchy() {
        return hierarchy;
    }
}
