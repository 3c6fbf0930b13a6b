/*
 * Not-found error for a project, keeping the missing project id, which getItemId returns,
 * alongside the formatted message.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlt.plugin.api.XltException;

public class XltProjectNotFoundException extends NotFoundException implements XltException {

    private final String itemId;

    public XltProjectNotFoundException(String itemId) {
        super("Project: '%s' not found", itemId);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
