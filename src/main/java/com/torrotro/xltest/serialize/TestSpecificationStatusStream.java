/*
 * Writes the execution progress of test specifications to a PrintWriter as server-sent events,
 * either for a whole project or for one specification. Each progress event becomes one "event:
 * event" message whose data is the JSON from ExecutionProgressEventWriter. When nothing is
 * running, a single message with empty data is sent instead. Each message is flushed as soon as it
 * is written.
 */
package com.torrotro.xltest.serialize;

import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.ExecutionProgressEvent;
import com.torrotro.xltest.service.TestExecutionStateHolder;

import java.io.PrintWriter;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationStatusStream {
    private final static Logger LOG = LoggerFactory.getLogger(TestSpecificationStatusStream.class);

    private final ProjectRepository projectRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestExecutionStateHolder testExecutionStateHolder;
    /**
     * A single writer instance serves every call made to this component.
     */
    private final ExecutionProgressEventWriter serializer = new ExecutionProgressEventWriter();

    @Autowired
    public TestSpecificationStatusStream(ProjectRepository projectRepository,
                                         TestSpecificationRepository testSpecificationRepository,
                                         TestExecutionStateHolder testExecutionStateHolder) {
        this.projectRepository = projectRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testExecutionStateHolder = testExecutionStateHolder;
    }


    public void getSpecificationStatuses(String projectId, PrintWriter writer) throws Exception {
        List<BaseTestSpecification> testSpecifications = projectRepository.getTestSpecifications(projectId);
        final List<ExecutionProgressEvent> progressEvents = testExecutionStateHolder.getProgress(testSpecifications);
        // With no events, the empty message is sent and the loop below does nothing, so the client
        // always receives at least one message.
        if (progressEvents.isEmpty()) {
            LOG.trace("No test specifications are running at the moment");
            sendEmptyEvent(writer);
        }
        for (ExecutionProgressEvent progressEvent : progressEvents) {
            // A JSONException for one event is logged at debug level and skipped, so the remaining
            // events are still sent; other exceptions are not caught here.
            try {
                sendEvent(progressEvent, writer);
            } catch (JSONException e) {
                LOG.debug("Exception while sending event:", e);
            }
        }
    }

    public void getSpecificationStatus(final String testSpecificationId, final PrintWriter writer) throws Exception {
        final BaseTestSpecification testSpecification = testSpecificationRepository.get(testSpecificationId);
        final ExecutionProgressEvent progressEvent = testExecutionStateHolder.getProgressEvent(testSpecification);
        if (progressEvent != null) {
            sendEvent(progressEvent, writer);
        } else {
            LOG.trace("No test is running at the moment");
            sendEmptyEvent(writer);
        }
    }

    private void sendEvent(ExecutionProgressEvent event, PrintWriter writer) throws JSONException {
        writer.write("event: event\n");
        // Example: an event serialized as {"name":"a",...} goes out as "event: event\ndata:
        // {"name":"a",...}\n\n", where the blank line ends the message.
        writer.write("data: " + serializer.serialize(event) + "\n\n");
        writer.flush();
    }

    private void sendEmptyEvent(PrintWriter writer) {
        // An empty data line and the terminating blank line, so clients fire the event at once.
        writer.write("event: event\ndata: \n\n");
        writer.flush();
    }

}
