/*
 * Serves JSON endpoints that list, read, create, update, duplicate and delete dashboards. Listing,
 * single reads, create and update go through DashboardRepository. Duplicate and delete work
 * directly on the generic RepositoryService. Duplicating creates the new dashboard first and reads
 * it back. It then copies each source tile onto that stored instance and saves the dashboard and
 * its tiles together in one createOrUpdate call. The list endpoint sorts dashboards by title and
 * breaks ties by id.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.serialize.CiDepth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/dashboards")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class DashboardController {

	private static final Logger LOG = LoggerFactory.getLogger(DashboardController.class.getName());
	private DashboardRepository dashboardRepository;
	private RepositoryService repository;
	private Validator validator;

	@Autowired
	public DashboardController(RepositoryService repository, Validator validator, DashboardRepository dashboardRepository) {
		this.repository = repository;
		this.validator = validator;
		this.dashboardRepository = dashboardRepository;
	}

	@GET
	@Path("/")
	@CiDepth(1)
	public List<Dashboard> getDashboards() {
		List<Dashboard> dashboards = dashboardRepository.getAllEnhancedWithReportProperties();
		// Collections.sort reorders the list in place, so the repository has to return a
		// modifiable list.
		sortOnTitle(dashboards);
		return dashboards;
	}

	@GET
	@Path("/{id:.+}")
	@CiDepth(1)
	public Dashboard getDashboard(@PathParam("id") String id) {
		LOG.info("reading dashboard with id: {}", id);
		try {
			return dashboardRepository.getById(id);
		} catch (NotFoundException e) {
			// The exception is rethrown after logging, so the caller still receives the original
			// NotFoundException.
			LOG.error("Couldn't find dashboard {}", id);
			throw e;
		}
	}

	@PUT
	@Path("/{id:.+}")
	public void update(@PathParam("id") String id, BaseConfigurationItem item) {
		LOG.info("update dashboard id: {}", id);
		// The id in the path must equal the id in the body, and a mismatch is rejected before
		// anything is written.
		if (!id.equals(item.getId())) {
			throw new IllegalArgumentException("Passed dashboard " + item.getId() + ", but expected " + id);
		}
		// A body that deserialized to anything other than a Dashboard fails at this cast with
		// ClassCastException.
		dashboardRepository.update(id, (Dashboard) item);
	}

	@POST
	@Path("/duplicate/{id:.+}")
	public Response duplicate(@PathParam("id") String fromDashboardId, BaseConfigurationItem item) {
		LOG.info("duplicate: fromDashboardId={} item={}", fromDashboardId, item);
		// The source dashboard is read before anything is created, so its tiles can be copied
		// afterwards.
		Dashboard fromDashboard = repository.read(fromDashboardId);
		Dashboard dashboard = (Dashboard) item;
		// Any id the client sent in the body is replaced by a freshly generated one.
		generateDashboardId(dashboard);
		repository.create(dashboard);
		// Tiles are copied onto the dashboard as read back from the repository, not onto the
		// request object.
		Dashboard createdDashboard = repository.read(dashboard.getId());

		List<DashboardTile> copiedTiles = fromDashboard.getDashboardTiles().stream()
				.map(eachToBeCopied -> eachToBeCopied.copyToDashboard(createdDashboard))
				.collect(Collectors.toList());
		createdDashboard.setDashboardTiles(copiedTiles);
		List<ConfigurationItem> items = new ArrayList<>();
		items.add(createdDashboard);
		// The helper changes the copied tiles in place and returns the same list, so the tiles are
		// added after the dashboard in the save batch.
		items.addAll(populateIdsInTilesCreatedByFrontend(copiedTiles, dashboard));

		repository.createOrUpdate(items.toArray(new ConfigurationItem[items.size()]));
		// The copy is read again so the 201 response carries the stored state, including the
		// copied tiles.
		Dashboard theCopy = repository.read(dashboard.getId());
		return Response.status(201).
				entity(theCopy).
				build();
	}

	@POST
	@Path("/")
	public Response create(BaseConfigurationItem item) {
		try {
			dashboardRepository.create(item);
			return Response.status(201)
					.entity(item)
					.build();
		} catch (Exception e) {
			LOG.error("Error creating dashboard item={} {}", item, e);
			throw e;
		} finally {
			// The finally block logs "done" on failure too, so this message alone does not show
			// that the create succeeded.
			LOG.info("create dashboard done item={}", item);
		}
	}

	@DELETE
	@Path("/{id:.+}")
	public Response delete(@PathParam("id") String id) {
		LOG.info("delete dashboard: {}", id);
		repository.delete(id);
		return Response.status(204)
				.build();
	}

	private List<DashboardTile> populateIdsInTilesCreatedByFrontend(List<DashboardTile> tiles, Dashboard dashboard) {
		// Tiles whose name contains their title get a freshly generated id below the dashboard.
		tiles.stream()
				.filter(tile -> tile.getName().contains(tile.getTitle()))
				.forEach(tile -> {
					// The new id is the duplicated dashboard's id, then "/", then a random UUID,
					// which places the tile under that dashboard.
					tile.setId(dashboard.getId() + "/" + UUID.randomUUID().toString());
				});
		return tiles;
	}

	private void generateDashboardId(Dashboard dashboard) {
		// The id is the dashboard directory, then "/", then a random UUID, so repeated duplicates
		// of one source never share an id.
		dashboard.setId(Synthetic.DASHBOARD.jcrDirectory + "/" + UUID.randomUUID().toString());
	}

	private void sortOnTitle(List<Dashboard> dashboards) {
		Collections.sort(dashboards, new Comparator<Dashboard>() {
			@Override
			public int compare(Dashboard o1, Dashboard o2) {
				// Titles are compared first, and ids decide the order only when titles are equal.
				return ComparisonChain.start()
						.compare(o1.getTitle(), o2.getTitle())
						.compare(o1.getId(), o2.getId())
						.result();
			}
		});
	}
}
