/*
 * Checks two import rules against the project that ImportJobsTest sets up once for the class. An
 * upload rejected for a duplicated case leaves the earlier run and its events in place. Uploading
 * identical results a second time is answered with 304 instead of creating a second run.
 */
package com.torrotro.xltest.imports;

import com.torrotro.xltest.Harness;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.TestRunHistorianImpl;

import org.elasticsearch.index.query.FilterBuilders;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.xltest.Harness.v1Spec;
import static com.torrotro.xltest.Harness.zip;
import static com.torrotro.xltest.imports.ImportJobsTest.importZip;
import static com.torrotro.xltest.imports.ImportJobsTest.runs;
import static com.torrotro.xltest.imports.ImportJobsTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ImportRulesTest {
    @BeforeClass
    public static void project() throws Exception {
        ImportJobsTest.projectAndSpecification();
    }

    static long events(String spec) throws Exception {
        EventRepository events = Harness.context().getBean(EventRepository.class);
        events.refreshIndex();
        return events.count(FilterBuilders.termFilter("@testSpecification", spec));
    }

    @Test
    public void aFailedImportLeavesNoEventsAndKeepsEarlierRuns() throws Exception {
        String spec = v1Spec(ImportJobsTest.project, "i7 clean-up");
        String run = importZip(spec, zip("TEST-K.xml", xml("K", "k")), 200);
        // The same suite file, but with case twice listed two times, so the import is refused.
        MockHttpResponse duplicate = Harness.multipart("/api/v1/projects/" + ImportJobsTest.project + "/testspecifications/" + spec + "/testruns",
                "application/zip", zip("TEST-K.xml", xml("K", "twice", "twice")));
        assertEquals(400, duplicate.getStatus());
        assertTrue(duplicate.getContentAsString().contains("duplicate hierarchy"));
        assertEquals("[\"" + run + "\"]", runs(spec));
        // The count still equals what the first import left, so the rejected upload wrote no
        // events.
        assertEquals(3, events(spec));
    }

    @Test
    public void aRunImportedBeforeIsNotImportedAgain() throws Exception {
        String spec = v1Spec(ImportJobsTest.project, "i7 historian");
        TestRunHistorianImpl historian = new TestRunHistorianImpl(Harness.context().getBean(TestSpecificationRepository.class).getById(spec),
                Harness.context().getBean(EventRepository.class));
        // Zero means no run is known yet for this fresh specification.
        assertEquals(0, historian.timeOfLatestTestRun());
        byte[] results = zip("TEST-H.xml", xml("H", "h1", "h2"));
        String run = importZip(spec, results, 200);
        // importZip is told to expect 304 and then returns the status text rather than a run id.
        assertEquals("304", importZip(spec, results, 304));
        assertEquals("[\"" + run + "\"]", runs(spec));
        assertTrue(historian.timeOfLatestTestRun() > 0);
        assertFalse(historian.isKnownKey("no such key"));
    }
}
