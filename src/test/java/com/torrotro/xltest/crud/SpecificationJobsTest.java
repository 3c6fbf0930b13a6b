/*
 * Sends test specification and specification set requests through Harness.call and reuses
 * ProjectJobsTest's project and assertError helpers. The first test creates project s6p, adds two
 * specifications and a set holding both, reads them back through several routes, and then removes
 * them. Removal covers a dry-run report, dropping a member from the set, and deletes that also
 * empty the set. The second test moves a specification to another project by changing its id in an
 * internal update. The third covers v1 routes, where ids are generated and each update or delete
 * must send the latest ETag.
 */
package com.torrotro.xltest.crud;

import com.torrotro.xltest.Harness;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

import static com.torrotro.xltest.Harness.call;
import static com.torrotro.xltest.crud.ProjectJobsTest.assertError;
import static com.torrotro.xltest.crud.ProjectJobsTest.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Test specifications and sets, internal and v1, the dry-run report and ETag checks. */
public class SpecificationJobsTest {
    /**
     * The collection path under project s6p, which the first test creates before using it.
     */
    static final String S = "/api/internal/projects/s6p/testspecifications";

    /**
     * Builds a passive-by-default specification body under s6p with the JUnit tool; the name
     * becomes the id's last segment.
     */
    static String spec(String name, String title) {
        return "{\"id\":\"Configuration/Projects/s6p/" + name + "\",\"title\":\"" + title + "\",\"testToolName\":\"xlt.JUnit\"}";
    }

    @Test
    public void internalSpecificationsAndASetOfTwo() throws Exception {
        // The project's status is not asserted; only the specification calls below are.
        call("POST", "/api/internal/projects", project("s6p", "S6 Project"));
        assertEquals(201, call("POST", S, spec("s6a", "S6 A")).getStatus());
        assertEquals(201, call("POST", S, spec("s6b", "S6 B")).getStatus());
        assertError(call("POST", S, spec("s6a", "S6 again")), 409, "object.uniqueness.violated");
        // An empty specification title is refused as "validation.exception", unlike an empty
        // project title, which gets "illegal.argument".
        assertError(call("POST", S, spec("s6c", "")), 422, "validation.exception");
        // An "&" in the name is refused before validation, with "illegal.argument".
        assertError(call("POST", S, spec("s6&c", "S6 C")), 422, "illegal.argument");
        // Posting under a project that does not exist gets 404.
        assertError(call("POST", "/api/internal/projects/s6none/testspecifications", spec("s6x", "S6 X")), 404, "object.not.found");
        // The "type" field selects a set instead of a specification, and "testSpecifications"
        // lists its members by full id.
        assertEquals(201, call("POST", S, "{\"type\":\"xlt.TestSpecificationSet\",\"id\":\"Configuration/Projects/s6p/s6set\",\"title\":\"S6 Set\","
                + "\"testSpecifications\":[\"Configuration/Projects/s6p/s6a\",\"Configuration/Projects/s6p/s6b\"]}").getStatus());
        String tree = call("GET", S, null).getContentAsString();
        // Each member appears in the tree with "parent" set to the set's name. The match relies on
        // the key order name, title, type, parent.
        assertTrue(tree, tree.contains("\"name\":\"s6a\",\"title\":\"S6 A\",\"type\":\"xlt.PassiveTestSpecification\",\"parent\":\"s6set\""));
        assertTrue(tree.contains("\"name\":\"s6b\",\"title\":\"S6 B\",\"type\":\"xlt.PassiveTestSpecification\",\"parent\":\"s6set\""));
        assertTrue(call("GET", S + "/s6set", null).getContentAsString().contains("\"title\":\"S6 Set\""));
        // A set can also be read by its bare name through the top-level testspecifications route.
        assertTrue(call("GET", "/api/internal/testspecifications/s6set", null).getContentAsString().contains("\"title\":\"S6 Set\""));
        // Whitespace is stripped so the match ignores pretty printing. Entries are keyed by
        // specification name and carry a project object.
        String extended = call("GET", "/api/internal/testspecifications/extended", null).getContentAsString().replaceAll("\\s", "");
        assertTrue(extended, extended.contains("\"s6a\":{") && extended.contains("\"project\":{\"id\":\"s6p\""));
        assertTrue(call("GET", "/api/internal/testspecifications", null).getContentAsString().contains("\"id\":\"Configuration\\/Projects\\/s6p\\/s6b\""));

        // The update goes to the collection path and takes the id from the body; here only the
        // set's title changes.
        assertEquals(204, call("PUT", S, "{\"type\":\"xlt.TestSpecificationSet\",\"id\":\"Configuration/Projects/s6p/s6set\",\"title\":\"S6 Set b\","
                + "\"testSpecifications\":[\"Configuration/Projects/s6p/s6a\",\"Configuration/Projects/s6p/s6b\"]}").getStatus());
        String report = call("DELETE", S + "/s6a?dryRun=true", null).getContentAsString().replaceAll("\\s", "");
        assertTrue(report, report.contains("\"testSpecificationSets\":[{\"id\":\"Configuration\\/Projects\\/s6p\\/s6set\""));
        // This route removes s6b from the set only. Repeating it gets 422, because s6b is no
        // longer a member.
        assertEquals(204, call("DELETE", S + "/s6b/s6set", null).getStatus());
        assertError(call("DELETE", S + "/s6b/s6set", null), 422, "illegal.argument");
        assertEquals(204, call("DELETE", S + "/s6a", null).getStatus());
        assertError(call("DELETE", S + "/s6a", null), 404, "object.not.found");
        String set = call("GET", S + "/s6set", null).getContentAsString();
        assertTrue(set, set.contains("\"title\":\"S6 Set b\"") && set.contains("\"testSpecifications\":[]"));
        // s6b itself still exists after it was dropped from the set.
        assertEquals(200, call("GET", S + "/s6b", null).getStatus());
        assertEquals(204, call("DELETE", S + "/s6set", null).getStatus());
        assertEquals(404, call("GET", S + "/s6set", null).getStatus());
    }

    @Test
    public void anInternalUpdateToAnotherIdMovesTheSpecification() throws Exception {
        call("POST", "/api/internal/projects", project("s6q", "S6 Q"));
        call("POST", "/api/internal/projects", project("s6r", "S6 R"));
        call("POST", "/api/internal/projects/s6q/testspecifications", "{\"id\":\"Configuration/Projects/s6q/s6m\",\"title\":\"S6 M\",\"testToolName\":\"xlt.JUnit\"}");
        // The body's id names project s6r while the path names s6q, so the update moves s6m; this
        // move answers 200.
        MockHttpResponse moved = call("PUT", "/api/internal/projects/s6q/testspecifications", "{\"id\":\"Configuration/Projects/s6r/s6m\",\"title\":\"S6 M\",\"testToolName\":\"xlt.JUnit\"}");
        assertEquals(200, moved.getStatus());
        assertEquals(200, call("GET", "/api/internal/projects/s6r/testspecifications/s6m", null).getStatus());
        assertEquals(404, call("GET", "/api/internal/projects/s6q/testspecifications/s6m", null).getStatus());
        // A move to a project that does not exist gets 404.
        assertError(call("PUT", "/api/internal/projects/s6r/testspecifications", "{\"id\":\"Configuration/Projects/s6none/s6m\",\"title\":\"S6 M\",\"testToolName\":\"xlt.JUnit\"}"), 404, "object.not.found");
    }

    @Test
    public void v1SpecificationsKeepTheirETagAndFilterOnTitle() throws Exception {
        MockHttpResponse p = call("POST", "/api/v1/projects", "{\"title\":\"S6 V1\"}");
        String base = "/api/v1/projects/" + p.getContentAsString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1") + "/testspecifications";
        MockHttpResponse one = call("POST", base, "{\"title\":\"S6 one\",\"testToolName\":\"xlt.junit\"}");
        assertEquals(201, one.getStatus());
        assertTrue(one.getContentAsString().contains("\"testToolName\":\"xlt.JUnit\""));
        assertEquals(201, call("POST", base, "{\"title\":\"S6 two\",\"testToolName\":\"xlt.JUnit\"}").getStatus());
        // An unknown tool name fails validation with 422.
        assertError(call("POST", base, "{\"title\":\"S6 three\",\"testToolName\":\"xlt.NoSuchTool\"}"), 422, "validation.exception");
        // The unfiltered list holds both specifications, with "S6 one" before "S6 two".
        assertTrue(call("GET", base, null).getContentAsString().matches("\\[\\{.*S6 one.*\\},\\{.*S6 two.*\\}\\]"));
        String two = call("GET", base + "?title=S6%20two", null).getContentAsString();
        assertTrue(two, two.startsWith("[{") && two.contains("S6 two") && !two.contains("S6 one"));

        String id = one.getContentAsString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        String etag = (String) one.getOutputHeaders().getFirst("ETag");
        assertEquals(etag, call("GET", base + "/" + id, null).getOutputHeaders().getFirst("ETag"));
        // A "*" in the id segment gets 422 "illegal.argument".
        assertError(call("GET", base + "/bad*id", null), 422, "illegal.argument");
        MockHttpResponse updated = Harness.call("PUT", base + "/" + id, "{\"title\":\"S6 one b\",\"testToolName\":\"xlt.JUnit\"}", "ETag", etag);
        assertEquals(200, updated.getStatus());
        assertTrue(updated.getContentAsString().contains("S6 one b"));
        String fresh = (String) updated.getOutputHeaders().getFirst("ETag");
        assertFalse(etag.equals(fresh));
        String other = call("POST", "/api/v1/projects", "{\"title\":\"S6 V1 other\"}").getContentAsString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        // The specification does not exist under the other project, so an update there gets 404.
        assertError(call("PUT", "/api/v1/projects/" + other + "/testspecifications/" + id, "{\"title\":\"S6 taken\",\"testToolName\":\"xlt.JUnit\"}"), 404, "object.not.found");
        assertError(Harness.call("PUT", base + "/" + id, "{\"title\":\"S6 one c\",\"testToolName\":\"xlt.JUnit\"}", "ETag", etag), 412, "update.on.stale.object");
        assertError(Harness.call("DELETE", base + "/" + id, null, "ETag", etag), 412, "update.on.stale.object");
        assertEquals(204, Harness.call("DELETE", base + "/" + id, null, "ETag", fresh).getStatus());
        assertEquals(404, call("GET", base + "/" + id, null).getStatus());
    }
}
