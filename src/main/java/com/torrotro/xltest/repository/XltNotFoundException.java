/*
 * Not-found error for any repository entity, keeping the missing id, which getItemId returns,
 * alongside the formatted message.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlt.plugin.api.XltException;

public class XltNotFoundException extends NotFoundException implements XltException {

    private final String itemId;

    public XltNotFoundException(String itemId) {
        super("Repository entity [%s] not found", itemId);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
