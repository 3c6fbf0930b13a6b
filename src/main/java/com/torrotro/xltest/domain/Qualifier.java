/*
 * Single-method contract turning a test run's events into a qualification result.
 */
package com.torrotro.xltest.domain;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

public interface Qualifier {

    QualificationResult getQualificationResult(final List<Event> events);

}
