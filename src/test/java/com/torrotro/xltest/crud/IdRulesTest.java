/*
 * Drives the id helpers directly, with no HTTP calls. The first test builds ids with Synthetic and
 * checks that each one sits under its directory prefix. The second test splits, encodes and
 * validates ids with JcrUtils. It fetches the Harness context before it creates a configuration
 * item from the type registry.
 */
package com.torrotro.xltest.crud;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.Harness;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.utils.JcrUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The id helpers of Synthetic and JcrUtils. */
public class IdRulesTest {
    @Test
    public void syntheticIdsNestUnderTheirDirectories() {
        // A specification id is the project directory plus the given name, so "p" and "s" give
        // "Configuration/Projects/p/s".
        assertEquals("Configuration/Projects/p/s", Synthetic.createSpecificationForProjectId("p", "s"));
        String spec = Synthetic.createNewSpecificationForProjectId("p");
        assertTrue(spec.startsWith("Configuration/Projects/p/"));
        // Two calls for the same project must return different ids, so the generated last segment
        // is not fixed.
        assertNotEquals(spec, Synthetic.createNewSpecificationForProjectId("p"));
        Dashboard dashboard = new Dashboard();
        dashboard.setId(Synthetic.createNewDashboardId());
        assertTrue(dashboard.getId().startsWith("Configuration/Dashboards/"));
        assertTrue(Synthetic.createNewDashboardTileId(dashboard).startsWith(dashboard.getId() + "/"));
    }

    @Test
    public void jcrUtilsSplitsEncodesAndChecksIds() throws Exception {
        assertEquals("s", JcrUtils.getName("Configuration/Projects/p/s"));
        assertEquals("s", JcrUtils.getName("s"));
        // getParentId returns only the segment just before the name, here "p", not the whole
        // parent path.
        assertEquals("p", JcrUtils.getParentId("Configuration/Projects/p/s"));
        try {
            JcrUtils.getParentId("s");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        String encoded = JcrUtils.encodeJcrId("a/b:c[1]");
        // The encoded text is passed as the failure message; decoding must then give back the
        // exact input.
        assertTrue(encoded, !encoded.contains("/") && !encoded.contains(":"));
        assertEquals("a/b:c[1]", JcrUtils.decodeJcrId(encoded));

        // The return value is dropped; the call is made before the type lookup below.
        Harness.context();
        // The id has no "Configuration/" prefix and holds a space, a dot and a hyphen, and
        // validateJcrId accepts it.
        ConfigurationItem bare = Type.valueOf("xlt.Project").getDescriptor().newInstance("q6 bare.one-2");
        JcrUtils.validateJcrId(bare);
        JcrUtils.addPrefixIfNeeded(bare);
        assertEquals("Configuration/q6 bare.one-2", bare.getId());
        // A second call leaves the id as it is, so the prefix is added at most once.
        JcrUtils.addPrefixIfNeeded(bare);
        assertEquals("Configuration/q6 bare.one-2", bare.getId());
        try {
            // A colon in the name makes validation throw ValidationsFailedException instead of
            // returning.
            JcrUtils.validateJcrId(Type.valueOf("xlt.Project").getDescriptor().newInstance("Configuration/q6:x"));
            fail();
        } catch (Validator.ValidationsFailedException expected) {
        }
    }
}
