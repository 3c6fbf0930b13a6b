// Stand-in for the platform's repository exception: only the members this project calls.
package com.torrotro.deployit.repository;

@SuppressWarnings("serial")
public class ItemAlreadyExistsException extends RuntimeException {
    public ItemAlreadyExistsException(String template, Object... params) {
        super(params.length == 0 ? template : String.format(template, params));
    }
}
