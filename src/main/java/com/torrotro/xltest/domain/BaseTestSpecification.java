/*
 * Shared base of test specifications: a title, an optional qualification type, a project id
 * derived from the specification id, and a comparator that orders by title and then by id. No
 * qualification is stored; getQualification looks it up by type name on each call.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Comparator;

/**
 * A test specification is stored under its project: its id is the project id plus "/" plus its name.
 */
@Metadata(
        description = "Base type for test specifications.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false,
        virtual = true
)
public abstract class BaseTestSpecification extends BaseConfigurationItem {
    @Property(description = "Title of the test specification.")
    private String title;

    @Property(required = false, description = "Qualification type that judges each test run, such as xlt.DefaultFunctionalTestsQualifier.")
    private String qualificationType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQualificationType() {
        return qualificationType;
    }

    public void setQualificationType(String qualificationType) {
        this.qualificationType = qualificationType;
    }

    /**
     * Null and empty both mean no qualification type, so an empty name never reaches
     * Qualification.getQualificationFor.
     */
    public boolean hasQualificationType() {
        return !Strings.isNullOrEmpty(qualificationType);
    }

    /**
     * A new instance of the qualification type, or null when the specification has none.
     */
    public Qualification getQualification() {
        return hasQualificationType() ? Qualification.getQualificationFor(qualificationType) : null;
    }

    /**
     * The id of the project that holds this specification.
     */
    public String getProjectId() {
        // Cuts at the last '/': "Configuration/Projects/p1/spec1" gives
        // "Configuration/Projects/p1". An id without '/' makes lastIndexOf return -1, and
        // substring then throws.
        return id.substring(0, id.lastIndexOf('/'));
    }

    public static final Comparator<BaseTestSpecification> titleComparator = new Comparator<BaseTestSpecification>() {
        @Override
        public int compare(BaseTestSpecification o1, BaseTestSpecification o2) {
            // Null titles sort first; equal titles fall back to the id, so different
            // specifications with the same title still get a fixed order.
            return ComparisonChain.start()
                    .compare(o1.title, o2.title, Ordering.natural().nullsFirst())
                    .compare(o1.id, o2.id, Ordering.natural().nullsFirst())
                    .result();
        }
    };
}
