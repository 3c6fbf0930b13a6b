/*
 * Holds the shared REST path prefixes; each one is built by appending a segment to the base
 * prefix.
 */
package com.torrotro.xltest.api;

public final class RestConstants {
	public final static String API = "/api";
	public final static String API_INTERNAL = API + "/internal";
	public final static String API_V1 = API + "/v1";

	private RestConstants() {
	}

}
