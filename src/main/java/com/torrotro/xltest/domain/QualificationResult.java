/*
 * Nested configuration item recording whether a test specification's run passed, when it was
 * judged, why it failed, and any extra string properties. Instances come from newInstance, which
 * builds the id from the specification id and the run id. A new result starts as FAILED, with the
 * current time and an empty reason list. merge and add combine two results, with FAILED winning,
 * and compareTo orders results by time, then id.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The outcome of qualifying a test run.
 */
@Metadata(
        description = "A qualification result",
        root = Metadata.ConfigurationItemRoot.NESTED,
        versioned = false
)
public class QualificationResult extends BaseConfigurationItem {

    @Property(asContainment = true)
    private BaseTestSpecification testSpecification;

    public enum Result {
        PASSED, FAILED
    }

    @Property(required = true, description = "The result of this qualification")
    private Result result = Result.FAILED;
    @Property(required = true, description = "The timestamp of this qualification")
    private Date time = new Date();
    @Property(required = false, description = "The failure reason for this qualification")
    private List<String> failureReason = new ArrayList<>();

    @Property(required = false, description = "Optional properties for this qualification")
    private Map<String, String> otherProperties;

    /**
     * Builds a new result that is FAILED if either input failed. It lists a's failure reasons
     * followed by b's and takes the later of the two times. Its id uses a's specification and a
     * random UUID in place of a run id. Other properties from neither input are carried over.
     */
    public static QualificationResult merge(QualificationResult a, QualificationResult b) {
        Result tmpResult = resolve(a.getResult(), b.getResult());
        List<String> failureReasons = Lists.newArrayList(a.failureReason);
        failureReasons.addAll(b.failureReason);
        DateTime tmpTime = a.getTime().isAfter(b.getTime()) ? a.getTime(): b.getTime();

        QualificationResult qr = QualificationResult.newInstance(a.testSpecification, UUID.randomUUID().toString());
        qr.setResult(tmpResult);
        qr.setTime(tmpTime);
        qr.setFailureReason(failureReasons);
        return qr;
    }

    /**
     * Returns one of the two existing objects rather than a new one. A FAILED receiver beats a
     * non-failed other, and a FAILED other beats a non-failed receiver. When both have the same
     * result the receiver is returned, so a passed result added to another passed result gives
     * this.
     */
    public QualificationResult add(QualificationResult other) {
        if (this.result == Result.FAILED && other.result != Result.FAILED) {
            return this;
        }
        if (this.result != Result.FAILED && other.result == Result.FAILED) {
            return other;
        }
        return this;

    }

    /**
     * Wraps the stored Date in a new Joda DateTime on each call.
     */
    public DateTime getTime() {
        return new DateTime(time);
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setTime(DateTime dateTime) {
        this.time = dateTime.toDate();
    }

    public void setOtherProperties(Map<String, String> otherProperties) {
        this.otherProperties = otherProperties;
    }

    /**
     * Returns the empty string when there are no reasons. For example, reasons [a, b] give b.
     */
    public String getLastFailureReason() {
        return failureReason.isEmpty() ? "" : failureReason.get(failureReason.size() - 1);
    }

    public void setFailureReason(List<String> failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * Rejects null or empty text. Recreates the list if setFailureReason left it null.
     */
    public void addFailureReason(String s) {
        Preconditions.checkArgument(Strings.isNotEmpty(s), "argument must have string with content");
        if (failureReason == null) {
            failureReason = new ArrayList<>();
        }
        failureReason.add(s);
    }

    /**
     * True only for PASSED.
     */
    public boolean getQualification() {
        return result == Result.PASSED;
    }

    public Result getResult() {
        return result;
    }

    public Map<String, String> getOtherProperties() {
        return otherProperties;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).
                add("result", result).
                add("failureReason", failureReason).
                add("time", getTime()).
                add("otherProperties", otherProperties).toString();
    }

    /**
     * Against another QualificationResult, orders by time and then by id, so two results with the
     * same time sort by id. Any other item falls back to the base ordering.
     */
    @Override public int compareTo(BaseConfigurationItem o) {
        if (!(o instanceof QualificationResult)) {
            return super.compareTo(o);
        }
        QualificationResult that = (QualificationResult)o;
        return ComparisonChain.start().compare(this.time, that.time).compare(this.id, that.id).result();
    }

    /**
     * The id is the specification id, a slash and the run id, e.g. specification 'specs/s1' and
     * run 'r7' give 'specs/s1/r7'. The specification is assigned directly after creation.
     */
    public static QualificationResult newInstance(BaseTestSpecification testSpecification, String testRunId) {
        String id = testSpecification.getId()+"/"+testRunId;
        QualificationResult qr = Type.valueOf(QualificationResult.class).getDescriptor().newInstance(id);
        qr.testSpecification = testSpecification;
        return qr;
    }

    /**
     * FAILED if either side is FAILED, otherwise PASSED. This includes the case where one or both
     * arguments are null.
     */
    public static QualificationResult.Result resolve(QualificationResult.Result a, QualificationResult.Result b) {
        if (a == Result.FAILED || b == Result.FAILED) {
            return Result.FAILED;
        }
        return QualificationResult.Result.PASSED;
    }
}
