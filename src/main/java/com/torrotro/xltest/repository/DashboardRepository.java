/*
 * Stores dashboards and their tiles as configuration items through RepositoryService, and writes a
 * dashboard and its tiles together in one create or createOrUpdate call. On create, ids are
 * assigned to the dashboard and its tiles. On update, stored tiles that are no longer listed in
 * the dashboard are deleted. Reads can also decorate tiles: getById copies the showcase flag from
 * each tile's test specification, and the enhance methods copy each tile's report icon and label.
 * Deleting tiles by specification name finds the matching tiles, then rewrites each owning
 * dashboard through update.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardRepository {
    private static final Logger LOG = LoggerFactory.getLogger(DashboardRepository.class.getName());

    /**
     * Lower bound applied in create, so a requested interval of 5 is stored as 10, while 30 is
     * kept as 30.
     */
    private static final int MIN_AUTO_RELOAD_INTERVAL = 10;
    /**
     * Property name looked up on a tile's test specification to fill the tile's showcase flag.
     */
    public static final String SHOW_CASE_DATA = "showCaseData";

    private RepositoryService repository;

    @Autowired
    public DashboardRepository(RepositoryService repository) {
        this.repository = repository;
    }

    /**
     * The dashboard is read from the repository, then its tiles get the showcase flag from their
     * test specifications before it is returned.
     */
    public Dashboard getById(String id) {
        Dashboard dashboard = repository.read(id);
        setShowcaseLabel(dashboard);
        return dashboard;
    }

    public void create(BaseConfigurationItem item) {
        LOG.info("create dashboard item={}", item);
        Dashboard dashboard = (Dashboard) item;
        // The interval is raised to at least MIN_AUTO_RELOAD_INTERVAL before any ids are generated
        // or anything is persisted.
        dashboard.setAutoReloadInterval(Math.max(MIN_AUTO_RELOAD_INTERVAL, dashboard.getAutoReloadInterval()));
        // The dashboard id is set before the tile ids, and each tile id generator call is passed
        // the dashboard.
        generateDashboardId(dashboard);
        generateTileIds(dashboard);

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        items.add(dashboard);
        items.addAll(dashboard.getDashboardTiles());
        // The dashboard and all its tiles go to the repository in a single create call.
        repository.create(items.toArray(new ConfigurationItem[items.size()]));
    }

    private void generateDashboardId(Dashboard dashboard) {
        dashboard.setId(Synthetic.createNewDashboardId());
    }

    private void generateTileIds(Dashboard dashboard) {
        for (DashboardTile tile : dashboard.getDashboardTiles()) {
            tile.setId(Synthetic.createNewDashboardTileId(dashboard));
        }
    }

    /**
     * Scans every dashboard. Tiles with no test specification are skipped, and the name comparison
     * is exact. Each match gets report icon and name before it is returned.
     */
    public List<DashboardTile> findDashboardTilesBySpecificationName(String testSpecificationName) {
        List<Dashboard> all = getAll();
        List<DashboardTile> tiles = new ArrayList<DashboardTile>();
        for (Dashboard dashboard : all) {
            List<DashboardTile> dashboardTiles = dashboard.getDashboardTiles();
            for (DashboardTile dashboardTile : dashboardTiles) {
                if (dashboardTile.getTestSpecification() != null
                        && dashboardTile.getTestSpecification().getName().equals(testSpecificationName)) {
                    tiles.add(enhanceTileWithReportProperties(dashboardTile));
                }
            }
        }

        return tiles;
    }

    public List<Dashboard> getAll() {
        SearchParameters query = new SearchParameters();
        // Lists every configuration item of the dashboard type, asking for depth 2.
        query.setType(Type.valueOf(Synthetic.DASHBOARD.name));
        query.setDepth(2);
        return repository.listEntities(query);
    }

    public List<Dashboard> getAllEnhancedWithReportProperties() {
        final List<Dashboard> dashboards = getAll();
        enhanceTilesWithReportProperties(dashboards);
        return dashboards;
    }

    private void enhanceTilesWithReportProperties(List<Dashboard> dashboards) {
        for (Dashboard dashboard : dashboards) {
            for (DashboardTile tile : dashboard.getDashboardTiles()) {
                enhanceTileWithReportProperties(tile);
            }
        }
    }

    /**
     * A throwaway Report is built from the descriptor of the tile's report type under a random
     * UUID, only to read its icon name and label. Tiles without a report type come back unchanged.
     */
    private DashboardTile enhanceTileWithReportProperties(DashboardTile tile) {
        if (tile.getReportType() != null) {
            Report report = DescriptorRegistry.getDescriptor(Type.valueOf(tile.getReportType())).newInstance(UUID.randomUUID().toString());
            tile.setReportIcon(report.getIconName());
            tile.setReportName(report.getLabel());
        }
        return tile;
    }

    /**
     * Rebuilds the owning dashboard's tile list without the tile whose id matches, then calls
     * update, which deletes the dropped tile from the repository because it is no longer listed.
     */
    public void deleteTile(DashboardTile tileToRemove) {
        Dashboard dashboard = getById(tileToRemove.getDashboardId());
        List<DashboardTile> listWithoutTileToRemove = new ArrayList<DashboardTile>();
        for (DashboardTile tile : dashboard.getDashboardTiles()) {
            if (tile.getId().equals(tileToRemove.getId())) {
                continue;
            }
            listWithoutTileToRemove.add(tile);
        }
        dashboard.setDashboardTiles(listWithoutTileToRemove);
        update(tileToRemove.getDashboardId(), dashboard);
    }

    public void deleteDashboardTilesBySpecificationName(String specificationName) {
        // Each deleteTile call reloads its dashboard, so two matching tiles on one dashboard are
        // removed in two separate updates.
        List<DashboardTile> dashboardTiles = findDashboardTilesBySpecificationName(specificationName);
        for (DashboardTile dashboardTile : dashboardTiles) {
            deleteTile(dashboardTile);
        }
    }

    /**
     * Example: stored tiles A and B, updated list A and C where C has no id. C gets a new id, B is
     * deleted, then the dashboard, A and C are saved together. Deletion runs before the save.
     */
    public void update(String dashboardId, final Dashboard updatedDashboard) {
        final Dashboard original = repository.read(dashboardId);
        createIdsForTilesWhichHasNoID(updatedDashboard);
        List<String> idsToDelete = new ArrayList<String>();

        for (final DashboardTile dashboardTile : original.getDashboardTiles()) {
            final String originalDashboardTileId = dashboardTile.getId();
            // Matches tiles by id, so every tile in the updated list must have a non-null id,
            // which the call above provides for tiles that had none.
            Collection<DashboardTile> foundTiles = Collections2.filter(updatedDashboard.getDashboardTiles(), new Predicate<DashboardTile>() {
                @Override
                public boolean apply(DashboardTile input) {
                    return input.getId().equals(originalDashboardTileId);
                }
            });
            if (foundTiles.isEmpty()) {
                idsToDelete.add(originalDashboardTileId);
            }
        }

        if (!idsToDelete.isEmpty()) {
            LOG.debug("Going to delete dashboardTiles: " + idsToDelete);
            repository.delete(idsToDelete.toArray(new String[idsToDelete.size()]));
        }

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        LOG.debug("Going to save/update dashboardTiles: {}", updatedDashboard.getDashboardTiles());
        LOG.debug("Going to save dashboard: {}", updatedDashboard);
        items.add(updatedDashboard);
        // Any tile whose name contains its title receives a newly generated id before saving.
        items.addAll(populateIdsInTilesCreatedByFrontend(updatedDashboard.getDashboardTiles(), updatedDashboard));
        repository.createOrUpdate(items.toArray(new ConfigurationItem[items.size()]));
    }

    /**
     * Keys are dashboard titles, not ids, so dashboards that share a title share one list. Each
     * tile costs one getById read.
     */
    public Map<String, List<DashboardTile>> groupByDashboard(List<DashboardTile> dashboardTiles) {
        Map<String, List<DashboardTile>> result = new HashMap<String, List<DashboardTile>>();
        for (DashboardTile dashboardTile : dashboardTiles) {
            String dashboardTitle = getById(dashboardTile.getDashboardId()).getTitle();
            if (result.get(dashboardTitle) == null) {
                result.put(dashboardTitle, new ArrayList<DashboardTile>());
            }
            result.get(dashboardTitle).add(dashboardTile);
        }
        return result;
    }

    private List<DashboardTile> createIdsForTilesWhichHasNoID(Dashboard dashboard) {
        List<DashboardTile> dashboardTiles = dashboard.getDashboardTiles();
        for (DashboardTile tile : dashboardTiles) {
            // Both null and empty ids count as missing.
            if (Strings.isNullOrEmpty(tile.getId())) {
                tile.setId(Synthetic.createNewDashboardTileId(dashboard));
            }
        }
        return dashboardTiles;
    }

    private void setShowcaseLabel(Dashboard dashboard) {
        for (DashboardTile dashboardTile : dashboard.getDashboardTiles()) {
            // The tile's own flag is overwritten only when the specification defines the property
            // with a non-null value, otherwise it is left as it was.
            if(dashboardTile.getTestSpecification() != null && dashboardTile.getTestSpecification().hasProperty(SHOW_CASE_DATA)) {
                Boolean showCaseData = dashboardTile.getTestSpecification().getProperty(SHOW_CASE_DATA);
                if(showCaseData != null) {
                    dashboardTile.setShowCaseData(showCaseData);
                }
            }
        }
    }


    private List<DashboardTile> populateIdsInTilesCreatedByFrontend(List<DashboardTile> tiles, Dashboard dashboard) {
        for (DashboardTile tile : tiles) {
            if(tile.getName().contains(tile.getTitle())) {
                tile.setId(Synthetic.createNewDashboardTileId(dashboard));
            }
        }
        return tiles;
    }
}
