/*
 * Static helpers for string collections. flatten gathers every String from an arbitrarily nested
 * collection into one flat list, and lowerCase returns a lower-cased copy in a new collection of
 * the same concrete class.
 */
package com.torrotro.xltest.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ElasticSearchUtils {
    private ElasticSearchUtils() {
    }

    public static List<String> flatten(Object o) {
        List<String> result = new ArrayList<>();

        if (o instanceof String) {
            result.add(o.toString());
        }

        // Nested collections are walked recursively; null and values that are neither String nor
        // Collection add nothing, so [a, [b, 1]] yields [a, b].
        if (o instanceof Collection) {
            for (Object it : ((Collection) o)) {
                result.addAll(flatten(it));
            }
        }
        return result;
    }

    public static <T extends Collection<String>> T lowerCase(T col) {
        T result;
        // The result is created reflectively through the no-argument constructor, so a collection
        // class without an accessible one fails with a RuntimeException.
        try {
            //noinspection unchecked
            result = (T) col.getClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        for (String s : col) {
            // toLowerCase() without an argument uses the default locale.
            result.add(s.toLowerCase());
        }
        return result;
    }
}
