/*
 * Holds a dashboard as a configuration item with a title, a reload interval in seconds and the
 * tiles it contains. The @Property annotations describe each field to the configuration item type
 * system, which reads and writes the fields through these accessors. The tile list is marked as
 * containment, so the tiles are owned by the dashboard rather than referenced.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard; its tiles are stored as its children.
 */
@Metadata(
        description = "A dashboard is a page of tiles that each show a report.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class Dashboard extends BaseConfigurationItem {
    @Property(description = "Title of the dashboard.")
    private String title;

    /**
     * The default of 60 is declared to the type system only; the Java field itself starts at 0.
     */
    @Property(required = false, description = "Seconds between two reloads of the dashboard.", defaultValue = "60")
    private int autoReloadInterval;

    /**
     * Starts as an empty list, so getDashboardTiles gives a non-null list unless setDashboardTiles
     * was handed null.
     */
    @Property(required = false, asContainment = true, description = "The tiles of this dashboard.")
    private List<DashboardTile> dashboardTiles = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAutoReloadInterval() {
        return autoReloadInterval;
    }

    public void setAutoReloadInterval(int autoReloadInterval) {
        this.autoReloadInterval = autoReloadInterval;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes tiles changes this
     * dashboard.
     */
    public List<DashboardTile> getDashboardTiles() {
        return dashboardTiles;
    }

    public void setDashboardTiles(List<DashboardTile> dashboardTiles) {
        this.dashboardTiles = dashboardTiles;
    }

    @Override
    public String toString() {
        // Only id and title are printed; the tiles are left out.
        return MoreObjects.toStringHelper(this).add("id", id).add("title", title).toString();
    }
}
