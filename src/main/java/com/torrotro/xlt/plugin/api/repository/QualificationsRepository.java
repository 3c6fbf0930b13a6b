package com.torrotro.xlt.plugin.api.repository;

import java.util.Map;

/**
 * Read access to qualification results for plugins.
 */
public interface QualificationsRepository {

    /**
     * The latest qualification of a test specification as "result" (PASSED or FAILED) and "message"
     * (the last failure reason); empty when the specification was never qualified.
     */
    Map<String, String> getLatestQualificationResult(String testSpecificationName);
}
