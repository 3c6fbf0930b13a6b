/*
 * Starts, cancels and reports on executions of test specifications. The execute endpoint loads the
 * specification and requires it to be Executable. It then checks the posted parameters against the
 * request the specification builds and saves any change to the command line or host. Finally it
 * wires Spring dependencies into the instance and hands it to the executor, returning the run id
 * as taskId. The status endpoint asks the state holder for the progress of one specification and
 * serializes the result only when exactly one event comes back.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.serialize.ExecutionProgressEventWriter;
import com.torrotro.xltest.service.ExecutableAlreadyRunningException;
import com.torrotro.xltest.service.ExecutionProgressEvent;
import com.torrotro.xltest.service.TestExecutionStateHolder;
import com.torrotro.xltest.service.execution.TestSpecificationExecutor;
import com.torrotro.xltest.view.ExecutionParameterRequest;
import com.torrotro.xltest.view.ExecutionParameters;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/execute")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class ExecuteController {
    private static final Logger LOG = LoggerFactory.getLogger(ExecuteController.class);
    private final RepositoryService repository;
    private final AutowireCapableBeanFactory beanFactory;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestSpecificationExecutor testSpecificationExecutor;
    private final TestExecutionStateHolder testExecutionStateHolder;

    @Autowired
    public ExecuteController(RepositoryService repository, TestSpecificationRepository testSpecificationRepository, TestSpecificationExecutor testSpecificationExecutor, AutowireCapableBeanFactory beanFactory, TestExecutionStateHolder testExecutionStateHolder) {
        this.repository = repository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testSpecificationExecutor = testSpecificationExecutor;
        this.beanFactory = beanFactory;
        this.testExecutionStateHolder = testExecutionStateHolder;
    }

    @POST
    @Path("{testSpecificationId}")
    public Response execute(@PathParam("testSpecificationId") String testSpecificationId, ExecutionParameters executionParameters,
            @QueryParam("force") @DefaultValue("false") boolean force) throws Exception {
        ConfigurationItem objectRead = testSpecificationRepository.get(testSpecificationId);
        if (!(objectRead instanceof Executable)) {
            // A specification that is not Executable gets 400 with a fixed JSON error body.
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"TestSpecification not executable\"}").build();
        }

        Executable executableTestSpecification = (Executable) objectRead;
        ExecutionParameterRequest request = executableTestSpecification.toExecutionParameterRequest();
        if (!executionParameters.satisfies(request)) {
            LOG.debug("Unsufficient parameters. Returning Unprocessable Entity (422)");
            // The 422 body is the parameter request itself, so the client can see what the
            // specification asks for.
            return Response.status(422).entity(request).build();
        }

        // The specification is saved and reloaded only when updateExecutionProperties returns
        // true, so the executor works on the stored state.
        if (executableTestSpecification.updateExecutionProperties(executionParameters.getCommandLine(), fetchHost(executionParameters))) {
            repository.update(objectRead);
            executableTestSpecification = (Executable) testSpecificationRepository.get(testSpecificationId);
        }
        // The specification comes from the repository rather than the Spring container, so its
        // dependencies are injected here before it runs.
        beanFactory.autowireBean(executableTestSpecification);

        Map<String, Object> parameters = executionParameters.getParameters();
        try {
            String runId;
            if (force) {
                // The force query flag, false when absent, chooses forceExecute over execute.
                runId = testSpecificationExecutor.forceExecute(executableTestSpecification, parameters);
            } else {
                runId = testSpecificationExecutor.execute(executableTestSpecification, parameters);
            }
            // The JSON is built by concatenation, with the run id inserted as it is; a run id of
            // "r1" gives { "taskId": "r1"}.
            return Response.ok("{ \"taskId\": \"" + runId + "\"}").build();
        } catch (ExecutableAlreadyRunningException re) {
            // When the executor reports the specification already running, the caller gets 409
            // with that exception's message.
            return Response.status(Response.Status.CONFLICT).entity(re.getMessage()).build();
        }
    }

    @GET
    @Path("/status/{testSpecificationId}")
    public Response getSpecificationStatus(@PathParam("testSpecificationId") String testSpecificationId) throws Exception {
        BaseTestSpecification testSpecification = testSpecificationRepository.get(testSpecificationId);
        List<ExecutionProgressEvent> progressEvents = testExecutionStateHolder.getProgress(Lists.newArrayList(testSpecification));
        // Any result other than exactly one event, including an empty list, falls through to a
        // bare 200 with no body.
        if (progressEvents.size() == 1) {
            ExecutionProgressEvent progressEvent = progressEvents.get(0);
            return Response.ok(new ExecutionProgressEventWriter().serialize(progressEvent)).build();
        }
        return Response.ok().build();
    }


    private Host fetchHost(ExecutionParameters executionParameters) {
        // Without a host id, null is passed as the host to updateExecutionProperties.
        if (executionParameters.getHostId() == null) {
            return null;
        }
        return repository.read(executionParameters.getHostId());
    }

    @DELETE
    @Path("{testSpecificationId}")
    public void cancel(@PathParam("testSpecificationId") String testSpecificationId) {
        // Because the method returns void, JAX-RS answers 204 once the executor has been asked to
        // cancel.
        testSpecificationExecutor.cancel(testSpecificationId);
    }
}
