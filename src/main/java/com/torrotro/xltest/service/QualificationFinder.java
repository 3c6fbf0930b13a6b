/*
 * Computes a qualification result for a test specification from the latest qualificationComputed
 * events in the test runs repository. A spec holding a testSpecifications property is treated as a
 * group: each member, at any depth, contributes its own result, and the results are folded
 * together with QualificationResult.merge. getFilteredResult instead returns the latest event
 * matching arbitrary property values.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.Lists;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QualificationFinder {

	private final TestRunsRepository testRunsRepository;

	@Autowired
	public QualificationFinder(TestRunsRepository testRunsRepository) {
		this.testRunsRepository = testRunsRepository;
	}

	/**
	 * The window runs from the epoch to now, so the latest qualificationComputed event ever
	 * recorded for the spec is used.
	 */
	public QualificationResult getQualification(final BaseTestSpecification testSpecification) {
		if (testSpecification.hasProperty("testSpecifications")) {
			return calculateOverallQualification((List<BaseTestSpecification>) testSpecification.getProperty("testSpecifications"));
		} else {
			final Event lastQualificationEvent = testRunsRepository.getLatestEventOfType(testSpecification
                    .getName(), "qualificationComputed", new Date(0L).getTime(), new Date().getTime());
			return QualificationResult.fromEvent(lastQualificationEvent);
		}
	}

	/**
	 * Nested groups recurse to any depth; an empty group ends up as NOT_FOUND through
	 * getQualificationResult.
	 */
	private QualificationResult calculateOverallQualification(List<BaseTestSpecification> specifications) {
		List<QualificationResult> qualifications = Lists.newArrayList();
		for (BaseTestSpecification specification : specifications) {
			if (specification.hasProperty("testSpecifications")) {
				qualifications.add(calculateOverallQualification((List<BaseTestSpecification>) specification.getProperty("testSpecifications")));
			} else {
				final Event lastQualificationEvent = testRunsRepository.getLatestEventOfType(specification
						.getName(), "qualificationComputed", new Date(0L).getTime(), new Date().getTime());

                qualifications.add(QualificationResult.fromEvent(lastQualificationEvent));
			}
		}

        return getQualificationResult(qualifications);

    }

	/**
	 * Mutates the given list, so it must be modifiable. It merges left to right by replacing the
	 * first two entries with their merge: [a, b, c] becomes [merge(a, b), c] and then
	 * [merge(merge(a, b), c)]. An empty list gives NOT_FOUND dated at the epoch with an empty
	 * message.
	 */
	public QualificationResult getQualificationResult(List<QualificationResult> qualifications) {
		if (qualifications.isEmpty()) {
			return new QualificationResult(QualificationResult.Result.NOT_FOUND, new DateTime(0L), "");
		} else {
			while (qualifications.size() > 1) {
				QualificationResult q1 = qualifications.remove(0);
				QualificationResult q2 = qualifications.remove(0);
				qualifications.add(0, QualificationResult.merge(q1, q2));
			}
			return qualifications.get(0);
		}
	}

	public QualificationResult getFilteredResult(Map<String, String> query) {
		final Event event = testRunsRepository.getLatestEventWithProperties(query);
		return QualificationResult.fromEvent(event);
	}
}
