/*
 * Unchecked XltException that carries the name of the specification already running in addition to
 * the message, readable through getSpecificationName.
 */
package com.torrotro.xltest.service;

import com.torrotro.xlt.plugin.api.XltException;

public class ExecutableAlreadyRunningException extends RuntimeException implements XltException {

    String specificationName;

    public ExecutableAlreadyRunningException(String specificationName, String message) {
        super(message);
        this.specificationName = specificationName;
    }

    public String getSpecificationName() {
        return specificationName;
    }
}
