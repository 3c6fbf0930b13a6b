// Stand-in for the platform's repository exception: only the members this project calls.
package com.torrotro.deployit.repository;

@SuppressWarnings("serial")
public class ItemConflictException extends RuntimeException {
    public ItemConflictException(String template, Object... params) {
        super(params.length == 0 ? template : String.format(template, params));
    }
}
