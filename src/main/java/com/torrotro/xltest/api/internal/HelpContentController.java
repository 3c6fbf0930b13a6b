/*
 * Serves the bundled help-content.json classpath resource as the JSON body of the help endpoint.
 * It reads the whole file into a string on every request, and nothing is cached between calls.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/help")
@Produces(MediaType.APPLICATION_JSON)
@NoCache
public class HelpContentController {

	private static final Logger LOG = LoggerFactory.getLogger(HelpContentController.class);

	@GET
	@Path("/")
	public Response getHelpContent() throws JSONException {
		// try-with-resources closes the stream after the content is read, whether or not reading
		// succeeds.
		try (InputStream fileStream = getClass().getClassLoader().getResourceAsStream("help-content.json")) {
			// Bytes are decoded with the platform default charset, so the result depends on the
			// JVM's settings.
			String helpContent = CharStreams.toString(new InputStreamReader(fileStream, Charset.defaultCharset()));
			return Response.ok(helpContent).build();
		} catch (IOException e) {
			LOG.error("Error while reading resourceStream", e);
			// A read failure is logged with its stack trace and answered with a bare 500.
			return Response.serverError().build();
		}
	}
}
