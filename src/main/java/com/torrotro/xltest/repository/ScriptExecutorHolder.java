/*
 * Shares one ScriptExecutor, built at class initialization with no permissions beyond the minimal
 * set.
 */
package com.torrotro.xltest.repository;

import java.security.Permissions;

public class ScriptExecutorHolder {
    private static final ScriptExecutor scriptExecutor = new ScriptExecutor(new Permissions());

    public static ScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }
}
