/*
 * Not-found error thrown by test specification lookups, keeping the missing id, which getItemId
 * returns, alongside the formatted message.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlt.plugin.api.XltException;

public class XltTestSpecificationNotFoundException extends NotFoundException implements XltException {

    private final String itemId;

    public XltTestSpecificationNotFoundException(String itemId) {
        super("TestSpecification: '%s' not found", itemId);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
