package com.torrotro.xltest;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Jetty's error page without its "Powered by" footer, so error pages do not name the server
 * either (the Server header is off too). Stacks only show when showStacks is set.
 */
public class XLTestErrorPageHandler extends ErrorHandler {
    /**
     * Replaces the whole body, so only the message with the request URI and, when asked, the
     * stacks are written.
     */
    @Override
    protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException {
        writeErrorPageMessage(request, writer, code, message, request.getRequestURI());
        if (showStacks) {
            writeErrorPageStacks(request, writer);
        }
    }
}
