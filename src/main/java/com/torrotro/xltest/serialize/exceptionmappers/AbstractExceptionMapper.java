/*
 * Builds the common start of every JSON error body: each mapper that extends this class calls
 * getBaseResponse and then adds its own message, status and code under the key names declared
 * here, so all those bodies use the same keys.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class AbstractExceptionMapper {
    protected static final DateTimeFormatter FORMATTER = ISODateTimeFormat.dateTime();

    protected static final String MESSAGE = "message";

    protected static final String ID = "id";

    protected static final String TIME = "time";

    protected static final String ERROR_CODE = "error_code";

    protected static final String STATUS = "status";

    protected static final String INVALID_FILES = "invalidFiles";

    protected Map<String, Object> getBaseResponse() {
        final Map<String, Object> response = new HashMap<String, Object>();
        // A new random id on each call lets the id a client reports be matched with the server log
        // entry that prints it.
        response.put(ID, UUID.randomUUID().toString());
        // Prints the current time as an ISO date-time with milliseconds and zone offset.
        response.put(TIME, FORMATTER.print(System.currentTimeMillis()));
        return response;
    }
}
