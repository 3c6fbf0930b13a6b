/*
 * Resolves the TestTool for a test specification by looking up, in the repository, the tool name
 * the specification carries.
 */
package com.torrotro.xltest.utils;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.TestToolRepository;

public final class TestToolUtils {

    private TestToolUtils() {
    }

    public static TestTool getTestTool(TestToolRepository testToolRepository, BaseTestSpecification baseTestSpecification) {
        // Only specifications implementing TestToolNameAware carry a tool name; what happens for
        // an unknown name is left to the repository's findByName.
        if (baseTestSpecification instanceof TestToolNameAware) {
            TestToolNameAware testToolNameAware = ((TestToolNameAware) baseTestSpecification);
            return testToolRepository.findByName(testToolNameAware.getTestToolName());
        }
        // Any other specification type fails with NotFoundException, and the message lists the
        // tools the repository currently knows.
        throw new NotFoundException("No test tool found for " + baseTestSpecification + ", available tools are " + testToolRepository.getTestTools());
    }
}
