/*
 * String constants naming the two test tool categories, functional and performance.
 */
package com.torrotro.xltest.utils;

public class TestToolCategory {

    public static final String FUNCTIONAL = "functional";
    public static final String PERFORMANCE = "performance";
}
