/*
 * Imports test result files for a test specification into the event store, either from a zipped
 * stream unpacked to a temporary directory or from a root folder the caller supplies. Each public
 * entry picks a file matcher and hands off to one private import. That import finds the test tool
 * by the specification's tool name, builds a parser, globs the files and parses them into runs of
 * events. It then enriches, validates and inserts every run before qualifying them, and deletes
 * the runs it already stored if any step fails. A per-specification flag map stops two id-based
 * imports for the same specification from running at once.
 */
package com.torrotro.xltest.service;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xlt.plugin.api.resultparser.ImportFailedException;
import com.torrotro.xlt.plugin.api.resultparser.NothingToImportException;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParser;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParserDriver;
import com.torrotro.xlt.plugin.api.resultparser.UnexpectedFormatException;
import com.torrotro.xlt.plugin.api.testrun.DuplicateHierarchyException;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.EventValidator;
import com.torrotro.xlt.plugin.api.testrun.InvalidEventException;
import com.torrotro.xlt.plugin.api.testrun.InvalidRunException;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Qualification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.Qualifier;
import com.torrotro.xltest.domain.TestToolFactory;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.utils.FileUtil;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

import rx.Observable;

@Component
public class ImportService {

    private static final Logger LOG = LoggerFactory.getLogger(ImportService.class);

    private final TestToolRepository testToolRepository;

    private final EventRepository eventRepository;

    private final TestRunsRepository testRunsRepository;

    private final TestSpecificationRepository testSpecificationRepository;

    /**
     * Holds one flag per test specification id, true while an import for it is running. An entry
     * is created on the first import for an id and afterwards only toggled, never removed.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> currentlyImporting = new ConcurrentHashMap<>();

    @Autowired
    public ImportService(TestToolRepository testToolRepository,
        TestRunsRepository testRunsRepository,
        EventRepository eventRepository, TestSpecificationRepository testSpecificationRepository) {
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
        this.eventRepository = eventRepository;
        this.testSpecificationRepository = testSpecificationRepository;
    }

    /**
     * Incoming ZIP input stream will be unpacked to a temporary local directory first, then it will be imported into ES.
     */
    public Observable<List<String>> importTestResultsFromZIPInputStream(String testSpecificationId, InputStream inputStreamWithZippedData, Map<String, Object> metaData) {
        // Nothing runs until the Observable is subscribed. An IOException during extraction
        // becomes a RuntimeException, which the subscriber receives as an error.
        return Observable.just(inputStreamWithZippedData).map(inputStream -> {
            try {
                return FileUtil.extractZipInputStreamToLocalTempDirectory(inputStream);
            } catch (IOException e) {
                throw new RuntimeException("Unable to extract zip from input stream.", e);
            }
        }).map(tempDir -> {
            try {
                return importTestResults(testSpecificationId, LocalFile.valueOf(tempDir), metaData);
            } catch (UnexpectedFormatException ufe) {
                // The path of the extracted directory is added to the exception as extra
                // information. The parse-failure message itself is built in the private import.
                throw new UnexpectedFormatException(ufe.getMessage(), ufe.getFiles(), Optional.of(tempDir.getAbsolutePath()));
            } finally {
                // Runs on success and on every failure, so extracted files never outlive the call.
                FileSystemUtils.deleteRecursively(tempDir);
            }
        });
    }

    public List<String> importTestResults(String testSpecificationId, OverthereFile resultsSearchRoot, Map<String, Object> metadata) throws ImportException {
        final BaseTestSpecification testSpecification = testSpecificationRepository.getById(testSpecificationId);
        LOG.debug("importTestResults(spec={})", testSpecification.getName());

        // The private import casts the specification to TestToolNameAware to find its tool. Other
        // specification types are therefore rejected here, before any flag is set or file is read.
        if (testSpecification instanceof TestToolNameAware) {
            FileMatcher fileMatcher = new FileMatcher("**/*");

            return importTestResultsIfNotAlreadyImporting(testSpecification, resultsSearchRoot, fileMatcher, metadata);
        } else {
            throw new IllegalArgumentException("Can only import results from test specifications that are TestToolNameAware!");
        }
    }

    /**
     * Entry for active specifications. It uses the specification's own search pattern and passes
     * an empty metadata map. It goes straight to the private import, so it neither takes the
     * concurrency flag nor closes the root's connection.
     */
    public List<String> importTestResults(final ActiveTestSpecification testSpecification, String testRunId, final OverthereFile resultsSearchRoot) throws ImportException {
        LOG.debug("importTestResults(spec={})", testSpecification.getName());

        FileMatcher fileMatcher = new FileMatcher(testSpecification.getSearchPattern());

        return importTestResults(testSpecification, resultsSearchRoot, fileMatcher, Collections.<String, Object>emptyMap());
    }

    /**
     * Searches the root for matching files using the tool's glob mode. An empty result is turned
     * into NothingToImportException, so callers never receive an empty set.
     */
    private SortedSet<OverthereFile> globFiles(OverthereFile root, FileMatcher matcher, Globbit.GlobMode globMode) throws NothingToImportException {
        SortedSet<OverthereFile> overthereFiles = Globbit.find(root, matcher, globMode);

        if (overthereFiles.isEmpty()) {
            throw new NothingToImportException(String.format("No test results found in '%s' with pattern '%s'", root, matcher));
        }

        return overthereFiles;
    }

    private List<String> importTestResultsIfNotAlreadyImporting(BaseTestSpecification testSpecification,
        OverthereFile resultsSearchRoot, FileMatcher matcher, Map<String, Object> metadata) throws ImportException {
        // If another import for this id holds the flag, the call fails at once. The finally block
        // below is then not entered, so the running import's flag stays set.
        if (!setImporting(testSpecification.getId())) {
            throw new ConcurrentImportException();
        }
        try {
            return importTestResults(testSpecification, resultsSearchRoot, matcher, metadata);
        } finally {
            // Clearing the flag in every outcome keeps a failed import from blocking later ones;
            // the entry exists because setImporting created it. Closing the root's connection
            // afterwards means the caller cannot use that root again.
            currentlyImporting.get(testSpecification.getId()).set(false);
            if (resultsSearchRoot != null) {
                resultsSearchRoot.getConnection().close();
            }
        }
    }

    private List<String> importTestResults(final BaseTestSpecification testSpecification,
        final OverthereFile resultsSearchRoot, FileMatcher fileMatcher, Map<String, Object> metadata)
        throws ImportException {

        LOG.debug("importTestResults(testSpecId={})", testSpecification.getName());
        // A specification that is not TestToolNameAware fails this cast with ClassCastException.
        // The id-based entry checks for that before reaching this point.
        TestToolFactory scriptableTestTool = testToolRepository.findTestToolConfigurationByName(((TestToolNameAware) testSpecification).getTestToolName());

        TestResultParser testResultParser = scriptableTestTool.create(testSpecification, resultsSearchRoot, eventRepository);
        TestResultParserDriver testResultParserDriver = new TestResultParserDriver(testResultParser);

        // The parser is created before globbing, so a tool or parser problem is reported even when
        // the folder holds no results.
        SortedSet<OverthereFile> filesToImport = globFiles(resultsSearchRoot, fileMatcher, scriptableTestTool.getGlobMode());
        LOG.debug("Found {} files to import. Sending them to the runner", filesToImport.size());

        List<List<Event>> runs;
        try {
            // The driver returns a list of runs, each a list of events. A format error is rethrown
            // with a message naming the tool and the files, and with an empty temp path.
            runs = testResultParserDriver.run(filesToImport, testSpecification.getName());
        } catch (UnexpectedFormatException ufe) {
            String s = enhanceExceptionWithTestParserInfo(scriptableTestTool, ufe);
            throw new UnexpectedFormatException(s, ufe.getFiles(), Optional.<String>empty());
        }

        // Files were found, but the parser produced no runs from them.
        if (runs.isEmpty()) {
            throw new NothingToImportException("No new test results are found.");
        }

        List<String> importedTestRunIds = new ArrayList<>();
        // All runs are inserted before any is qualified. Any failure in either loop therefore
        // deletes every run this call has stored, including runs that were already stored when
        // qualification fails.
        try {
            for (List<Event> run : runs) {
                enrichEventsWithCustomMetaData(run, metadata);
                EventValidator.validateRun(run);
                eventRepository.insert(run, true);
                // The run id comes from the run's first event. It is recorded only after the
                // insert returns, so the cleanup list holds just the runs that were stored.
                importedTestRunIds.add(run.get(0).getTestRunId());
            }
            for (List<Event> run : runs) {
                qualifyRun(testSpecification, run);
            }
            return importedTestRunIds;
        } catch (DuplicateHierarchyException e) {
            LOG.error("Attempt to import test run with duplicate hierarchy: {}, this is probably a problem in the imported results.",
                e.getHierarchy());
            cleanUpTestRuns(importedTestRunIds);
            throw new ImportFailedException(String.format("Error while importing test results: Some tests have " +
                "a duplicate hierarchy (fully qualified name): %s", e.getHierarchy().toString()));
        } catch (InvalidRunException e) {
            LOG.error("Attempt to import invalid test run", e);
            cleanUpTestRuns(importedTestRunIds);
            throw new ImportFailedException(String.format("Error while importing test results: %s", e.getMessage()), e);
        } catch (InvalidEventException e) {
            LOG.error("Attempt to import test run with invalid event", e);
            cleanUpTestRuns(importedTestRunIds);
            throw new ImportFailedException(String.format("Error while importing test results: the test run " +
                "contained an invalid event (%s)", e.getEvent()), e);
        } catch (RuntimeException e) {
            LOG.error("Problem importing test run", e);
            cleanUpTestRuns(importedTestRunIds);
            throw new ImportFailedException(String.format("Error while importing test results: %s", e.getMessage()), e);
        }

    }

    private void cleanUpTestRuns(List<String> testRunIds) {
        LOG.debug("Cleaning up test runs after error: {}", testRunIds);
        FilterBuilder runIdsFilter = FilterBuilders.termsFilter("@runId", testRunIds);
        eventRepository.delete(runIdsFilter).actionGet();
    }

    /**
     * Example: files [a.xml, b.xml, c.xml] give "a.xml and 2 other files" in the message. The
     * first file is read unconditionally, so the exception must list at least one file.
     */
    private String enhanceExceptionWithTestParserInfo(TestToolFactory scriptableTestTool, UnexpectedFormatException ufe) {
        String firstFile = ufe.getFiles().get(0);
        if (ufe.getFiles().size() > 1) {
            firstFile = firstFile + String.format(" and %s other files", ufe.getFiles().size() - 1);
        }
        return String.format("Unable to parse result files (%s). This parser is for test tool %s. " +
            "Are you sure that this is the correct type?", firstFile, scriptableTestTool.getDescription());
    }

    /**
     * A specification without a qualification skips this step. Otherwise a qualifier is built for
     * the run's id, and its result is stored through the specification repository.
     */
    private void qualifyRun(BaseTestSpecification testSpecification, List<Event> run) {
        Qualification qualification = testSpecification.getQualification();
        if (qualification != null) {
            Qualifier qualifier = qualification.getQualifier(testSpecification, run.get(0).getTestRunId(), testRunsRepository);
            QualificationResult qualificationResult = qualifier.getQualificationResult(run);
            testSpecificationRepository.addQualificationResult(qualificationResult);
        }
    }

    /**
     * Each event receives every metadata entry. With the empty map from the active-specification
     * entry, events are left unchanged.
     */
    private void enrichEventsWithCustomMetaData(List<Event> events, Map<String, Object> metadata) {
        for (Event event : events) {
            event.updateWithProperties(metadata);
        }
    }

    /**
     * Set the <i>importing</i> flag for this test specification id.
     *
     * @param testSpecId the test specification id
     * @return <code>true</code> if this test specification was previously not importing, otherwise <code>false</code>
     */
    private synchronized boolean setImporting(String testSpecId) {
        // Being synchronized makes the check and the insert of a new key one step. Example: the
        // first call for "s1" stores true and returns true. A second call during that import fails
        // compareAndSet and returns false. After the finally block sets false, the next call's
        // compareAndSet succeeds and returns true.
        if (!currentlyImporting.containsKey(testSpecId)) {
            currentlyImporting.put(testSpecId, new AtomicBoolean(true));
            return true;
        }
        return currentlyImporting.get(testSpecId).compareAndSet(false, true);
    }
}
