/*
 * Sends project requests through Harness.call and checks status codes, bodies and headers. The
 * internal routes take the full id in the JSON body. The v1 routes take only a title and return a
 * generated id along with Location and ETag headers. Later v1 calls must send that ETag back, and
 * a superseded one is refused. Errors are checked by assertError, which the specification tests
 * also reuse. List assertions search for their own titles instead of comparing whole lists, except
 * where a title filter narrows the result.
 */
package com.torrotro.xltest.crud;

import com.torrotro.xltest.Harness;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

import static com.torrotro.xltest.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Projects, internal and v1, the title filter, ETag checks and moving specifications with a project. */
public class ProjectJobsTest {
    /**
     * Base path of the internal project routes; the tests append "/name" for a single project.
     */
    static final String P = "/api/internal/projects";

    /**
     * The name becomes the last id segment. The title is pasted in without escaping, so it must
     * not hold a quote.
     */
    static String project(String name, String title) {
        return "{\"type\":\"xlt.Project\",\"id\":\"Configuration/Projects/" + name + "\",\"title\":\"" + title + "\"}";
    }

    /**
     * The body is matched with the spacing `"error_code" : "..."`, so the error JSON must be
     * printed in that layout. The body is also the failure message of the status check.
     */
    static void assertError(MockHttpResponse r, int status, String code) throws Exception {
        assertEquals(r.getContentAsString(), status, r.getStatus());
        assertTrue(r.getContentAsString(), r.getContentAsString().contains("\"error_code\" : \"" + code + "\""));
        assertTrue(r.getContentAsString().contains("\"status\" : " + status));
    }

    @Test
    public void internalProjectsAreCreatedListedFilteredUpdatedAndRefused() throws Exception {
        assertEquals(201, call("POST", P, project("p6a", "P6 Alpha")).getStatus());
        assertEquals(201, call("POST", P, project("p6b", "P6 Beta")).getStatus());
        assertError(call("POST", P, project("p6c", "P6 Beta")), 409, "object.uniqueness.violated");
        assertError(call("POST", P, project("p6a", "P6 Other")), 409, "object.uniqueness.violated");
        // An empty title is refused with 422 "illegal.argument".
        assertError(call("POST", P, project("p6d", "")), 422, "illegal.argument");
        String all = call("GET", P, null).getContentAsString();
        // Alpha must come before Beta in the list. The "> 0" check also proves Alpha is present,
        // since indexOf gives -1 when the text is missing.
        assertTrue(all, all.indexOf("P6 Alpha") < all.indexOf("P6 Beta") && all.indexOf("P6 Alpha") > 0);
        String one = call("GET", P + "?title=P6%20Beta", null).getContentAsString();
        assertTrue(one.contains("p6b") && !one.contains("p6a"));
        // The title filter is case sensitive: the lowercase title matches nothing and yields "[]".
        assertEquals("[]", call("GET", P + "?title=p6%20beta", null).getContentAsString());

        assertEquals(204, call("PUT", P + "/p6a", project("p6a", "P6 Alpha 2")).getStatus());
        assertTrue(call("GET", P + "/p6a", null).getContentAsString().contains("\"title\":\"P6 Alpha 2\""));
        // An update that takes another project's title is refused just as a create is.
        assertError(call("PUT", P + "/p6a", project("p6a", "P6 Beta")), 409, "object.uniqueness.violated");
        assertError(call("GET", P + "/p6none", null), 404, "object.not.found");
        assertEquals(204, call("DELETE", P + "/p6b", null).getStatus());
        assertError(call("GET", P + "/p6b", null), 404, "object.not.found");
    }

    @Test
    public void deletingAProjectCanMoveItsSpecificationsFirst() throws Exception {
        call("POST", P, project("p6from", "P6 From"));
        call("POST", P, project("p6to", "P6 To"));
        for (String s : new String[]{"m1", "m2"}) {
            assertEquals(201, call("POST", P + "/p6from/testspecifications", "{\"id\":\"Configuration/Projects/p6from/" + s
                    + "\",\"title\":\"M " + s + "\",\"testToolName\":\"xlt.JUnit\"}").getStatus());
        }
        assertEquals(204, call("DELETE", P + "/p6from?newProjectName=p6to", null).getStatus());
        assertEquals(404, call("GET", P + "/p6from", null).getStatus());
        String tree = call("GET", P + "/p6to/testspecifications", null).getContentAsString();
        // The response escapes slashes as "\/", so the expected ids are written in that form.
        assertTrue(tree, tree.contains("Configuration\\/Projects\\/p6to\\/m1") && tree.contains("Configuration\\/Projects\\/p6to\\/m2"));
    }

    @Test
    public void v1ProjectsKeepTheirETag() throws Exception {
        MockHttpResponse one = call("POST", "/api/v1/projects", "{\"title\":\"V6 One\"}");
        assertEquals(201, one.getStatus());
        assertEquals(201, call("POST", "/api/v1/projects", "{\"title\":\"V6 Two\"}").getStatus());
        assertError(call("POST", "/api/v1/projects", "{\"title\":\"V6 Two\"}"), 409, "object.uniqueness.violated");
        // The regex keeps only the value of "id" from the single-object creation body.
        String id = one.getContentAsString().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        String etag = (String) one.getOutputHeaders().getFirst("ETag");
        // The Location header is the v1 project path with the generated id appended.
        assertEquals("/api/v1/projects/" + id, one.getOutputHeaders().getFirst("Location").toString());
        assertEquals("[{\"id\":\"" + id + "\",\"title\":\"V6 One\"}]", call("GET", "/api/v1/projects?title=V6%20One", null).getContentAsString());
        String all = call("GET", "/api/v1/projects", null).getContentAsString();
        assertTrue(all, all.indexOf("\"V6 One\"") > 0 && all.indexOf("\"V6 One\"") < all.indexOf("\"V6 Two\""));
        // A GET of an unchanged project returns the same ETag that creation returned.
        assertEquals(etag, call("GET", "/api/v1/projects/" + id, null).getOutputHeaders().getFirst("ETag"));

        // The five-argument call passes the ETag from creation with the update; a successful
        // update answers 200 with a new ETag.
        MockHttpResponse updated = Harness.call("PUT", "/api/v1/projects/" + id, "{\"title\":\"V6 One b\"}", "ETag", etag);
        assertEquals(200, updated.getStatus());
        String fresh = (String) updated.getOutputHeaders().getFirst("ETag");
        assertFalse(etag.equals(fresh));
        // The creation ETag is now stale, so a second update with it fails with 412.
        assertError(Harness.call("PUT", "/api/v1/projects/" + id, "{\"title\":\"V6 One c\"}", "ETag", etag), 412, "update.on.stale.object");
        assertError(call("GET", "/api/v1/projects/v6none", null), 404, "object.not.found");

        assertEquals(201, call("POST", "/api/v1/projects/" + id + "/testspecifications", "{\"title\":\"VS\",\"testToolName\":\"xlt.JUnit\"}").getStatus());
        // A project that still holds a specification can't be deleted without force, even with the
        // current ETag.
        assertError(Harness.call("DELETE", "/api/v1/projects/" + id, null, "ETag", fresh), 409, "referential.integrity.violated");
        assertError(Harness.call("DELETE", "/api/v1/projects/" + id + "?force=true", null, "ETag", etag), 412, "update.on.stale.object");
        assertEquals(204, Harness.call("DELETE", "/api/v1/projects/" + id + "?force=true", null, "ETag", fresh).getStatus());
        assertEquals(404, call("GET", "/api/v1/projects/" + id, null).getStatus());
    }
}
