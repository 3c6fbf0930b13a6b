/*
 * Checks that TestSpecificationCallable.resolve puts a parameter value into a {{name}} gap exactly
 * as given, with quotes, ampersand and angle brackets unescaped.
 */
package com.torrotro.xltest.service.execution;

import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CommandLineTest {

    @Test
    public void parametersGoIntoTheCommandLineAsGiven() {
        // All collaborators are null; resolve runs here without any of them.
        TestSpecificationCallable callable = new TestSpecificationCallable(null, null, null, null, null, null, null, null);
        assertEquals("curl 'http://h/?a=1&b=\"<c>\"'", callable.resolve("curl '{{url}}'", ImmutableMap.<String, Object>of("url", "http://h/?a=1&b=\"<c>\"")));
    }
}
