// Stand-in for the platform's string helpers: only the members this project calls.
package com.torrotro.deployit.booter.local.utils;

public final class Strings {
    private Strings() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
