/*
 * Finds test-result files under a search root with the test tool named by a test specification,
 * and imports them as events. Each public entry point looks up the TestTool by name and builds a
 * FileMatcher, then runs each import through performImport. performImport wraps the caller's
 * EventHandler in TestSpecificationSettingEventHandler, which rejects files already imported for
 * the spec, tags every event with the spec name and feeds it to a Qualifier. The Qualifier's own
 * event is then sent through the same wrapper.
 */
package com.torrotro.xltest.service;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.ImportFailedException;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.domain.Qualification;
import com.torrotro.xltest.domain.Qualifier;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Importer {

	private static final Logger LOG = LoggerFactory.getLogger(Importer.class);

	private final TestToolRepository testToolRepository;
	private final TestRunsRepository testRunsRepository;
	/**
	 * Used only by the inner handler, to look up earlier importStarted events.
	 */
	private final EventRepository eventRepository;

	@Autowired
	public Importer(TestToolRepository testToolRepository, TestRunsRepository testRunsRepository, EventRepository eventRepository) {
		this.testToolRepository = testToolRepository;
		this.testRunsRepository = testRunsRepository;
		this.eventRepository = eventRepository;
	}

	/**
	 * Proceeds only for specs that implement TestToolNameAware; any other spec gets an
	 * IllegalArgumentException, and on that path the search root's connection is not closed here.
	 */
	public void importLatestResults(BaseTestSpecification testSpecification, UUID testRunId, OverthereFile resultsSearchRoot, final EventHandler eventHandler) throws ImportException {
		LOG.debug("importLatestResults(spec={}, testRunId={} )", testSpecification.getName(), testRunId);

		if (testSpecification instanceof TestToolNameAware) {
			TestToolNameAware testToolNameAware = (TestToolNameAware) testSpecification;
			TestTool testTool = testToolRepository.findByName(testToolNameAware.getTestToolName());

			// Uses a fixed all-files pattern, unlike the ActiveTestSpecification overload, which
			// takes its pattern from the spec.
			FileMatcher fileMatcher = new FileMatcher("**/*");

			importLatestResults(testSpecification, testTool, testRunId, resultsSearchRoot, fileMatcher, eventHandler);
		}
		else {
			throw new IllegalArgumentException("Can only import results from test specifications that are TestToolNameAware!");
		}
	}

	/**
	 * Chosen over the BaseTestSpecification overload when the argument's static type is
	 * ActiveTestSpecification; the spec's own search pattern limits which files the tool
	 * considers.
	 */
	public void importLatestResults(ActiveTestSpecification testSpecification, UUID testRunId, OverthereFile resultsSearchRoot, final EventHandler eventHandler) throws ImportException {
		LOG.debug("importLatestResults(spec={}, testRunId={} )", testSpecification.getName(), testRunId);
		TestTool testTool = testToolRepository.findByName(testSpecification.getTestToolName());

		FileMatcher fileMatcher = new FileMatcher(testSpecification.getSearchPattern());

		importLatestResults(testSpecification, testTool, testRunId, resultsSearchRoot, fileMatcher, eventHandler);
	}

	/**
	 * The qualification is resolved before the null check, so an unknown tool category throws a
	 * RuntimeException even when nothing would be imported. NothingToImportException is thrown
	 * outside the inner try, so it reaches the caller unwrapped.
	 */
	private void importLatestResults(BaseTestSpecification testSpecification, TestTool testTool, UUID testRunId, OverthereFile resultsSearchRoot, FileMatcher fileMatcher, final EventHandler eventHandler) throws ImportException {
		LOG.debug("importLatestResults({})", testSpecification.getName());
		try {
			Importable importable = testTool.findLatestImportable(resultsSearchRoot, fileMatcher);
			Qualification qualification = getQualification(testSpecification, testTool.getCategory());

			LOG.debug("Found {} importable to import", importable != null ? "an" : "no");

			if (importable == null) {
				throw new NothingToImportException("No test results have been found");
			}
			try {
				performImport(testRunId, importable, testSpecification, qualification, eventHandler);
			} catch (ImportException e) {
				LOG.info("Latest results already seem present in XL test");
				throw e;
			} catch (Exception e) {
				LOG.error("Unable to import test run {}", importable, e);
				throw new ImportFailedException(e);
			}
		} finally {
			// Runs after success, after nothing was found and after failure, so each call ends by
			// closing the search root's connection.
			if (resultsSearchRoot != null) {
				resultsSearchRoot.getConnection().close();
			}
		}
	}

	/**
	 * Imports every importable the tool finds, each under a fresh random test run id. The first
	 * failure ends the loop, later importables are not attempted, and the connection is still
	 * closed.
	 */
	public void importAllAvailableResults(ActiveTestSpecification testSpecification, OverthereFile resultsSearchRoot, final EventHandler eventHandler, ImportProgressCallback progressCallback) throws ImportException {
		try {
			TestTool testTool = testToolRepository.findByName(testSpecification.getTestToolName());
			List<Importable> importables = testTool.findImportables(resultsSearchRoot, new FileMatcher(testSpecification.getSearchPattern()));
			Qualification qualification = getQualification(testSpecification, testTool.getCategory());
			int counter = 0;

			LOG.debug("Found {} importables to import", importables.size());

			for (Importable importable : importables) {
				UUID testRunId = UUID.randomUUID();

				try {
					performImport(testRunId, importable, testSpecification, qualification, eventHandler);

					// Progress is reported only after a successful import; without a callback the
					// counter stays at zero.
					counter = updateProgress(progressCallback, counter, importables.size());
				} catch (ImportException e) {
					LOG.info("Results already seem present in XL test");
					throw e;
				} catch (Exception e) {
					LOG.error("Unable to import test run {}", importable, e);
					throw new ImportFailedException(e);
				}
			}
		} finally {
			if (resultsSearchRoot != null) {
				resultsSearchRoot.getConnection().close();
			}
		}
	}

	/**
	 * The qualifier is bound to this test run id. After doImport returns, the qualifier's own
	 * event goes through the same wrapper, so it is tagged, passed back to the qualifier itself
	 * and forwarded like the imported events.
	 */
	private void performImport(UUID testRunId, Importable importable, BaseTestSpecification testSpecification, Qualification qualification, final EventHandler eventHandler) throws Exception {
		LOG.debug("performImport({},{})", testRunId, importable);
		Qualifier qualifier = qualification.getQualifier(testRunId, testRunsRepository);
		final TestSpecificationSettingEventHandler innerEventHandler = new TestSpecificationSettingEventHandler(testSpecification, qualifier, eventHandler);
		importable.doImport(testRunId, innerEventHandler);
		innerEventHandler.onReceive(qualifier.getEvent());
	}

	/**
	 * An explicit qualification type on the spec wins. Otherwise the tool category picks a default
	 * qualifier type, e.g. "performance" yields xlt.DefaultPerformanceTestsQualifier, and any
	 * category other than the two listed throws RuntimeException.
	 */
	public Qualification getQualification(BaseTestSpecification testSpecification, String testToolCategory) {
		LOG.debug("getQualification({},{})", testSpecification.getName(), testToolCategory);
		if (testSpecification.getQualificationType() == null) {
			String defaultQualificationType;
			switch (testToolCategory) {
				case "functional":
					defaultQualificationType = "xlt.DefaultFunctionalTestsQualifier";
					break;
				case "performance":
					defaultQualificationType = "xlt.DefaultPerformanceTestsQualifier";
					break;
				default:
					throw new RuntimeException("Testtool not correctly configured or case not implemented. " + testToolCategory + " does not exist");
			}
			
			return Qualification.getQualificationFor(defaultQualificationType);
		} else {
			return testSpecification.getQualification();
		}
	}

    /**
     * Receives an integer percentage after each successful import in importAllAvailableResults.
     */
    public static interface ImportProgressCallback {
        void update(int progress);
    }

    /**
     * Non-static inner class, so it can reach the enclosing Importer's eventRepository; one
     * instance decorates the caller's handler for a single import.
     */
    class TestSpecificationSettingEventHandler implements EventHandler {

	    private final BaseTestSpecification testSpecification;
	    private final Qualifier qualifier;
	    private final EventHandler eventHandler;

		public TestSpecificationSettingEventHandler(final BaseTestSpecification testSpecification, final Qualifier qualifier, final EventHandler eventHandler) {
            this.testSpecification = testSpecification;
            this.qualifier = qualifier;
            this.eventHandler = eventHandler;
        }

        /**
         * The duplicate check runs first, so an already-imported file aborts before the qualifier
         * or the downstream handler sees the event. Each event is copied with a testSpecification
         * property set to the spec name, and the qualifier is updated before forwarding.
         */
        public void onReceive(Event event) throws Exception {
            importIsNew(event);
            LOG.trace("Importing event {}", event);
			Event updatedEvent = new Event(event, Event.props("testSpecification", testSpecification.getName()));
            qualifier.update(updatedEvent);
            eventHandler.onReceive(updatedEvent);
        }

        /**
         * Only importStarted events are checked. A stored event matching type, file name,
         * last-modified time and spec name means this file was already imported for this spec, and
         * AlreadyImportedException is thrown. The %d format requires lastModified to be an
         * integral value.
         */
        private void importIsNew(final Event event) throws AlreadyImportedException {
            if ("importStarted".equals(event.getType())) {
                LOG.debug("Checking if importIsNew with fileName={} lastModified={} testSpecName={}", event.getFileName(), event.getLastModified(), testSpecification.getName());
                Event matchingEvent = eventRepository.fetchLatest(String.format("type:\"%s\" AND fileName:\"%s\" AND lastModified:%d AND testSpecification:\"%s\"", event.getType(), event.getRequired("fileName"), event.getRequired("lastModified"), testSpecification.getName()));
                if (matchingEvent != null) {
                    throw new AlreadyImportedException(matchingEvent, event);
                }
            }
        }
    }

    /**
     * Increments the counter and reports counter*100/(total+1) with integer division; with 3
     * importables the callback sees 25, 50, then 75, so the value stays below 100. Without a
     * callback the counter comes back unchanged.
     */
    private int updateProgress(ImportProgressCallback progressCallback, int counter, int total) {
        if (progressCallback != null) {
            counter++;
            int percentage = (counter * 100) / (total + 1);
            progressCallback.update(percentage);
        }
        return counter;
    }

}
