package com.torrotro.xlt.plugin.api;

/**
 * Marks the exceptions raised by the product and its plugins.
 */
public interface XltException {
}
