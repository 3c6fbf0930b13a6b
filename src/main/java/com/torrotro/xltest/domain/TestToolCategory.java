/*
 * String constants naming the test tool categories that reports apply to.
 */
package com.torrotro.xltest.domain;

public final class TestToolCategory {
    public static final String FUNCTIONAL = "functional";
    public static final String PERFORMANCE = "performance";

}
