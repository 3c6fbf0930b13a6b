/*
 * Describes a report whose content is produced by running its script, and carries the display
 * settings the caller needs: type, icon, applicable tool categories and visibility level. Both
 * public compute methods build a fresh script context through newScriptContext and copy the stored
 * attributes into it. They then bind the repositories and either one test run or a test
 * specification set, and hand off to the private compute. That method runs the inherited execute
 * and turns any failure into a RuntimeException. Reports sort by label, then report type, then id.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlt.plugin.api.repository.QualificationsRepository;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, virtual = true, versioned = false, description = "Report base type.")
public class Report extends ScriptedConfigurationItem {
    private static final Logger LOG = LoggerFactory.getLogger(Report.class);

    /**
     * This is a free string that is not checked against the listed values here, and it is the
     * second key in compareTo.
     */
    @Property(description = "The type of report. One of 'link', 'highchart', 'table', 'html', 'qualification'.")
    private String reportType;

    @Property(description = "The name of the file holding the icon for this report.")
    private String iconName;

    /**
     * The field defaults to a one-element set holding the functional category. The getter returns
     * the live set, and the setter replaces it whole.
     */
    @Property(description = "Category of test tools for which this report is applicable.", defaultValue = "functional")
    private Set<String> applicableCategories = Sets.newHashSet(TestToolCategory.FUNCTIONAL);

    @Property(required = false, description = "Some reports belong to test specifications. Others to test-run 'level'.", defaultValue = "true")
    private boolean visibleOnTestSpecificationLevel = true;

    private Map<String, Object> attributes = new TreeMap<>();

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * Description and label come from the type descriptor, not from instance fields, so every
     * report of the same type shares them.
     */
    public String getDescription() {
        return getType().getDescriptor().getDescription();
    }

    public Set<String> getApplicableCategories() {
        return applicableCategories;
    }

    public void setApplicableCategories(Set<String> applicableCategories) {
        this.applicableCategories = applicableCategories;
    }

    public boolean isVisibleOnTestSpecificationLevel() {
        return visibleOnTestSpecificationLevel;
    }

    public void setVisibleOnTestSpecificationLevel(boolean visibleOnTestSpecificationLevel) {
        this.visibleOnTestSpecificationLevel = visibleOnTestSpecificationLevel;
    }

    /**
     * Logs a warning on every call and returns the label unchanged.
     */
    @Deprecated
    public String getTitle() {
        LOG.warn("getTitle() is deprecated. Please update any python scripts");
        return getLabel();
    }

    public String getLabel() {
        return getType().getDescriptor().getLabel();
    }

    /**
     * Creates and maps the {@link Report} self and the test context
     * to a new {@link ScriptContext} in engine scope.
     *
     * @return The report Object
     */
    public Object computeForTestSet(TestRunsRepository testRunsRepository, QualificationsRepository qualificationsRepository, TestSpecificationSet testSpecificationSet) {
        LOG.debug("compute reportId={} without testRunId.", getId());
        ScriptContext context = newScriptContext();

        // Attributes are copied before the fixed bindings, so a stored attribute named like one of
        // the three keys below is overwritten by the argument. An attribute named self replaces
        // the binding that newScriptContext made.
        attributes.forEach((k, v) -> context.setAttribute(k, v, ScriptContext.ENGINE_SCOPE));
        context.setAttribute("test_runs_repository", testRunsRepository, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("qualification_repository", qualificationsRepository, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("test_specification_set", testSpecificationSet, ScriptContext.ENGINE_SCOPE);

        return compute(context);
    }

    /**
     * Computes the report for a single run. testRun must not be null, because its id is read for
     * the log before the context is built. Scripts reach the repository here as test_runs, not
     * test_runs_repository.
     */
    public Object compute(TestRun testRun, TestRunsRepository testRunsRepository) {
        LOG.debug("compute reportId={} testRunId={}", getId(), testRun.getId());
        ScriptContext context = newScriptContext();

        // The same copy order as above applies: a stored attribute named test_run or test_runs is
        // replaced by the argument.
        attributes.forEach((k, v) -> context.setAttribute(k, v, ScriptContext.ENGINE_SCOPE));
        context.setAttribute("test_run", testRun, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("test_runs", testRunsRepository, ScriptContext.ENGINE_SCOPE);
        return compute(context);
    }

    /**
     * A repeated key replaces the earlier value. The value is seen by every later compute call on
     * this report.
     */
    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * An unchecked cast: a type mismatch shows up as a ClassCastException where the caller assigns
     * the result. A missing key returns null.
     */
    public <T> T getAttribute(String key) {
        return (T) attributes.get(key);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public int compareTo(BaseConfigurationItem o) {
        // Comparison with a non-report item falls back to the base ordering.
        if (!(o instanceof Report)) {
            return super.compareTo(o);
        }
        Report other = (Report) o;
        // Each key puts nulls first. For example, two reports both labelled Summary with types
        // table and html order html before table; a report with a null label comes before any
        // labelled one.
        return ComparisonChain.start()
                .compare(getLabel(), other.getLabel(), Ordering.natural().nullsFirst())
                .compare(getReportType(), other.getReportType(), Ordering.natural().nullsFirst())
                .compare(getId(), other.getId(), Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("reportType", reportType)
                .add("iconName", iconName)
                .add("applicableCategories", applicableCategories)
                .add("visibleOnTestSpecificationLevel", visibleOnTestSpecificationLevel)
                .add("attributes", attributes)
                .toString();
    }

    /**
     * Returns whatever the script stored in the result holder, which may be null. Every exception,
     * checked or unchecked, is logged with the report id and rethrown wrapped with the original as
     * cause. A missing file only gets its own log wording.
     */
    private Object compute(ScriptContext context) {
        try {
            LOG.debug("Start generating report reportId={} title={}", getId(), getLabel());
            Object result = execute(context, this);
            LOG.debug("Done generating report reportId={} title={}", getId(), getLabel());
            return result;
        } catch (FileNotFoundException fnfe) {
            LOG.error("Error generating report reportId={} file not found: {}", getId(), fnfe.getMessage());
            throw new RuntimeException("Could not perform report transformation.", fnfe);
        } catch (Exception e) {
            LOG.error("Error generating report reportId={} error: {}", getId(), e.getMessage());
            throw new RuntimeException("Could not perform report transformation.", e);
        }
    }
}
