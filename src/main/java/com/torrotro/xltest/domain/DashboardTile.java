/*
 * Describes one dashboard tile: which report type it shows, for which test specification, its
 * drill-down prefix and a few display fields. The tile's id is built from its dashboard's id, and
 * getDashboardId recovers that id by cutting at the last '/'. copyToDashboard makes a new tile
 * under another dashboard by copying every declared property through the type descriptor, so the
 * copy follows the type's property list rather than a fixed set of fields.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.UUID;

/**
 * One tile of a dashboard: a report of a test specification. Its id is the dashboard id plus "/"
 * plus its name. Report name and icon are filled in from the report type when read.
 */
@Metadata(
        description = "A tile on a dashboard that shows one report of a test specification.",
        root = Metadata.ConfigurationItemRoot.NESTED,
        versioned = false
)
public class DashboardTile extends BaseConfigurationItem {
    @Property(description = "Title of the tile.")
    private String title;

    @Property(required = false, description = "Report type shown by the tile, such as xlt.FunctionalTestsReport.")
    private String reportType;

    /**
     * Held as a reference to another configuration item, not as an id string.
     */
    @Property(required = false, description = "Test specification whose results the tile shows.")
    private BaseTestSpecification testSpecification;

    @Property(required = false, description = "Prefix of the hierarchy the report drills down into.")
    private String drillDownPrefix;

    @Property(required = false, description = "Label of the report type.")
    private String reportName;

    @Property(required = false, description = "Icon of the report type.")
    private String reportIcon;

    @Property(required = false, description = "Whether the tile shows showcase data.", defaultValue = "false")
    private Boolean showCaseData;

    /**
     * Everything before the last '/' of the id, e.g. "Dashboards/D1/T7" gives "Dashboards/D1"; an
     * id without '/' makes lastIndexOf return -1 and substring throw
     * StringIndexOutOfBoundsException.
     */
    public String getDashboardId() {
        return id.substring(0, id.lastIndexOf('/'));
    }

    /**
     * A copy of every property of this tile, as a new tile of the given dashboard.
     */
    public DashboardTile copyToDashboard(Dashboard dashboard) {
        // The copy's name is a new random UUID under the target dashboard's id, so its id differs
        // from this tile's even when the target is this tile's own dashboard.
        DashboardTile copy = getType().getDescriptor().newInstance(dashboard.getId() + "/" + UUID.randomUUID());
        // Each property the descriptor declares is read from this tile and written to the copy, so
        // a property added to the type later is copied without changing this loop.
        for (PropertyDescriptor pd : getType().getDescriptor().getPropertyDescriptors()) {
            pd.set(copy, pd.get(this));
        }
        return copy;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public BaseTestSpecification getTestSpecification() {
        return testSpecification;
    }

    public void setTestSpecification(BaseTestSpecification testSpecification) {
        this.testSpecification = testSpecification;
    }

    public String getDrillDownPrefix() {
        return drillDownPrefix;
    }

    public void setDrillDownPrefix(String drillDownPrefix) {
        this.drillDownPrefix = drillDownPrefix;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setReportIcon(String reportIcon) {
        this.reportIcon = reportIcon;
    }

    public void setShowCaseData(Boolean showCaseData) {
        this.showCaseData = showCaseData;
    }

    @Override
    public String toString() {
        // Prints id, title and report type only.
        return MoreObjects.toStringHelper(this).add("id", id).add("title", title).add("reportType", reportType).toString();
    }
}
