package com.torrotro.xltest.domain;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParser;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.utils.glob.Globbit;

/**
 * A factory that knows how to create a test results parser
 */
public interface TestToolFactory {
    /**
     * Implementors of #create should return a new instance of the test results parser.
     *
     * @param testSpecification the test specification for which things needs to be parsed
     * @param workingDirectory the directory in which this particular test was (will be) run
     * @param eventRepository the repository to use when dealing with events
     * @return new instance of a test result parser
     */
    public TestResultParser create(BaseTestSpecification testSpecification, OverthereFile workingDirectory, EventRepository eventRepository);

    public String getName();

    public String getCategory();

    public String getDefaultSearchPattern();

    public String getDescription();

    /**
     * Tells the file search whether files, directories or both are matched.
     */
    public Globbit.GlobMode getGlobMode();
}
