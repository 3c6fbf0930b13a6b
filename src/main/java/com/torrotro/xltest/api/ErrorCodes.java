package com.torrotro.xltest.api;

/**
 * The values are the strings clients receive under the ERROR_CODE property, so a constant can be
 * renamed freely but its value cannot change without breaking clients that match on it.
 */
public class ErrorCodes {

	/**
	 * Should be sent by controllers when the license is invalid.
	 */
	public static final String INVALID_LICENSE = "invalid.license";
	/**
	 * Should be sent by controllers when an invalid request argument is detected.
	 */
	public static final String ILLEGAL_ARGUMENT = "illegal.argument";
	/**
	 * Every value must stay distinct, because a client can tell errors apart only by this string.
	 */
	public static final String UNKNOWN_TESTRUN = "unknown.testrun";
	/**
	 * Should be sent by controllers when the requested object was not found.
	 */
	public static final String OBJECT_NOT_FOUND = "object.not.found";
	/**
	 * Should be sent by controllers when object uniqueness would be violated.
	 */
	public static final String OBJECT_UNIQUENESS_VIOLATED = "object.uniqueness.violated";
	public static final String LICENSE_INSTALLATION_FAILED = "license.installation.failed";
	public static final String EVENT_ALREADY_IMPORTED = "event.already.imported";
	public static final String MISC_IMPORT_ERROR = "misc.import.error";
	public static final String NO_QUALIFICATION_RESULTS = "no.qualification.results";
	public static final String CONCURRENT_IMPORT = "concurrent.import";
	/**
	 * Should be sent by controllers when referential integrity would be violated.
	 */
	public static final String REFERENTIAL_INTEGRITY = "referential.integrity.violated";

	/**
	 * Should be sent by controllers when an update cannot be applied to
	 * the object because it is in a stale state.
	 */
	public static final String STALE_OBJECT = "update.on.stale.object";

	/**
	 * Request validation failed.
	 */
	public static final String VALIDATION_EXCEPTION = "validation.exception";

	/**
	 * HTTP response property that should have this code.
	 */
	public static final String ERROR_CODE = "error_code";

	/**
	 * Only constants live here, and the private constructor stops the class from being
	 * instantiated.
	 */
	private ErrorCodes() {
	}
}
