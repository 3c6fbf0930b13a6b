/*
 * Scripted qualifier type that judges a test run from its events. getQualifier returns a Qualifier
 * bound to a test specification, a run id and a runs repository. Its getQualificationResult places
 * the events, a TestRunImpl over them and the repository into a fresh script context, runs this
 * item's script, and turns the returned map into a QualificationResult. The success key picks
 * PASSED or FAILED, the reason key becomes the failure reason, and the remaining keys are kept as
 * string properties.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(
        description = "Base type for test run qualifiers.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class Qualification extends ScriptedConfigurationItem {
    private static final Logger LOG = LoggerFactory.getLogger(Qualification.class);

    @Property(description = "Tool categories for which this qualification is applicable", defaultValue = "")
    private Set<String> applicableCategories = Collections.emptySet();

    public static Qualification getQualificationFor(String qualificationType) {
        Preconditions.checkNotNull(qualificationType);
        // Rejects a null type name. Each call creates a new instance with a random UUID id, so two
        // calls for the same type give distinct items.
        return DescriptorRegistry.getDescriptor(qualificationType).newInstance(UUID.randomUUID().toString());
    }

    public Qualifier getQualifier(final BaseTestSpecification testSpecification, final String testRunId, final TestRunsRepository testRunsRepository) {

        return new Qualifier() {
            @Override
            public QualificationResult getQualificationResult(List<Event> events) {
                // The result id joins the specification id and the run id, so every qualification
                // of one run produces the same id.
                QualificationResult qualificationResult = QualificationResult.newInstance(testSpecification, testRunId);
                // An empty event list is FAILED, and the script does not run.
                if (events.isEmpty()) {
                    qualificationResult.setResult(QualificationResult.Result.FAILED);
                    qualificationResult.setTime(DateTime.now().toDate());
                    qualificationResult.addFailureReason("No events have been found");
                    return qualificationResult;
                }
                ScriptContext context = newScriptContext();
                context.setAttribute("events", events, ScriptContext.ENGINE_SCOPE);
                context.setAttribute("test_run", new TestRunImpl(events), ScriptContext.ENGINE_SCOPE);
                context.setAttribute("test_runs", testRunsRepository, ScriptContext.ENGINE_SCOPE);
                // The refresh runs after the repository is placed in the context but before
                // execute, so it completes before the script can query it.
                testRunsRepository.refreshIndex();

                try {
                    // The script's result is cast to a map and copied, so removing success and
                    // reason leaves the script's own map untouched. A null or non-map result, a
                    // non-Boolean success or a non-String reason throws, and the catch below turns
                    // that into FAILED.
                    Map<String, Object> result = new LinkedHashMap<>((Map) execute(context, Qualification.this));
                    Boolean success = (Boolean) result.remove("success");
                    String reason = (String) result.remove("reason");
                    Map<String, String> otherProperties = new HashMap<>();
                    for (Map.Entry<String, Object> entry : result.entrySet()) {
                        // Each remaining value is converted with toString, so a null value throws
                        // and sends the whole evaluation to the catch block.
                        otherProperties.put(entry.getKey(), entry.getValue().toString());
                    }
                    qualificationResult.setOtherProperties(otherProperties);
                    qualificationResult.setResult(toResult(success));
                    // Replaces the reason list rather than appending to it. When the script gives
                    // no reason, the default empty list is kept.
                    if (reason != null) {
                        qualificationResult.setFailureReason(Collections.singletonList(reason));
                    }
                } catch (Exception e) {
                    // Any exception, including a script error, yields FAILED with the exception
                    // message as the only failure reason.
                    LOG.warn("Unable to calculate qualification for test run {}: {}", testRunId, e.getMessage());
                    LOG.debug("Qualification calculation error", e);
                    qualificationResult.setResult(QualificationResult.Result.FAILED);
                    qualificationResult.setFailureReason(Collections.singletonList("Could not calculate qualification: " + e.getMessage()));
                }
                // Stamped after evaluation, so the time reflects when the script finished rather
                // than when the call began.
                qualificationResult.setTime(DateTime.now().toDate());
                return qualificationResult;
            }
        };
    }

    /**
     * A missing success key counts as FAILED, the same as false. Only true gives PASSED.
     */
    private QualificationResult.Result toResult(Boolean success) {
        if (success == null) {
            return QualificationResult.Result.FAILED;
        } else if (success) {
            return QualificationResult.Result.PASSED;
        } else {
            return QualificationResult.Result.FAILED;
        }
    }
}
