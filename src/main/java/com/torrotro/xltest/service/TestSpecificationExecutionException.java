/*
 * Checked exception for a failed test-specification execution; it carries the specification's id
 * alongside the message and cause.
 */
package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.XltestException;

public class TestSpecificationExecutionException extends Exception implements XltestException {

	private String testSpecificationId;

	public TestSpecificationExecutionException(final String id, String message, Throwable cause) {
		super(message, cause);
		testSpecificationId = id;
	}

	public String getTestSpecificationId() {
		return testSpecificationId;
	}
}
