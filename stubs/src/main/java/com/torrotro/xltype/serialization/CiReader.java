// Stand-in for the platform's CI source for conversion: only the members this project calls.
package com.torrotro.xltype.serialization;

import java.util.List;
import java.util.Map;

/**
 * One CI in some serialized form. Values are strings, numbers, booleans or null, lists of values,
 * or CiReaders for nested objects (a nested CI, or a map of strings).
 */
public interface CiReader {
    String getType();

    String getId();

    String getToken();

    List<String> getPropertyNames();

    Object getValue(String propertyName);

    /** This object's entries as text, for map properties. */
    Map<String, String> asMap();
}
