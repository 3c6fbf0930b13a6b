/*
 * Checks the internal metadata, help and Elasticsearch health endpoints through Harness.call. It
 * covers the full type list and its superType filter, a single type by name with 404 for an
 * unknown one, and the 200 answers of help and health.
 */
package com.torrotro.xltest.api;

import com.torrotro.xltest.Harness;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartJobsTest {
    @Test
    public void metadataListsTypesWithAndWithoutSuperType() throws Exception {
        MockHttpResponse types = Harness.call("GET", "/api/internal/metadata/type", null);
        assertEquals(types.getContentAsString(), 200, types.getStatus());
        // The list is a JSON array whose objects start with their type.
        assertTrue(types.getContentAsString().startsWith("[{\"type\":"));
        assertTrue(types.getContentAsString().contains("\"type\":\"xlt.Project\""));
        assertTrue(types.getContentAsString().contains("\"type\":\"xlt.JUnit\""));

        // With superType, only subtypes of xlt.TestToolConfiguration are listed, so xlt.JUnit is
        // kept and xlt.Project dropped.
        String tools = Harness.call("GET", "/api/internal/metadata/type?superType=xlt.TestToolConfiguration", null).getContentAsString();
        assertTrue(tools, tools.contains("\"type\":\"xlt.JUnit\""));
        assertFalse(tools.contains("\"type\":\"xlt.Project\""));
    }

    @Test
    public void metadataFindsOneTypeAndRefusesAnUnknownOne() throws Exception {
        MockHttpResponse project = Harness.call("GET", "/api/internal/metadata/type/xlt.Project", null);
        assertEquals(200, project.getStatus());
        assertTrue(project.getContentAsString().startsWith("{\"type\":\"xlt.Project\",\"name\":\"Project\""));
        assertEquals(404, Harness.call("GET", "/api/internal/metadata/type/xlt.NoSuchType", null).getStatus());
    }

    @Test
    public void helpAndElasticsearchHealthAnswer() throws Exception {
        MockHttpResponse help = Harness.call("GET", "/api/internal/help", null);
        assertEquals(200, help.getStatus());
        assertTrue(help.getContentAsString().startsWith("{"));
        assertEquals(200, Harness.call("GET", "/api/internal/health/es", null).getStatus());
    }
}
