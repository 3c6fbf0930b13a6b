/*
 * Serves report data as JSON, built by ReportService either for a test specification over a date
 * window or for one stored test run. Both endpoints create the named report through the service
 * and flatten the request's query parameters into a sorted single-valued map. They pass that map
 * plus start and end times to generateReport. A specification set is reported on as a whole; for
 * any other specification only the latest run in the window is used, and a missing run becomes a
 * 204 No Content response.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Joiner;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.ReportService;
import com.torrotro.xltest.utils.JcrUtils;
import com.torrotro.xltest.utils.PeriodToDates;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

@Controller
@Path("/api/internal/reports")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@NoCache
public class ReportController {

    private final TestSpecificationRepository testSpecificationRepository;
    private final TestRunsRepository testRunsRepository;
    private final ReportService reportService;

    @Autowired
    public ReportController(TestSpecificationRepository testSpecificationRepository, TestRunsRepository testRunsRepository,
                            ReportService reportService) {
        this.testSpecificationRepository = testSpecificationRepository;
        this.testRunsRepository = testRunsRepository;
        this.reportService = reportService;
    }

    /**
     * The trailing .* template lets testSpecificationName contain slashes, or even be empty.
     */
    @GET
    @Path("/{reportName}/testspecification/{testSpecificationName:.*}")
    public Response generateReportFromTestSpecification(@PathParam("testSpecificationName") final String testSpecificationName,
                                                        @PathParam("reportName") final String reportName,
                                                        @Context UriInfo uriInfo,
                                                        @QueryParam("date") final String date,
                                                        @QueryParam("range") final String range) throws IOException {
        // An absent, blank or literal now date means the current instant; any other value goes to
        // DateTime.parse, which throws on text it cannot read as an ISO-8601 date.
        DateTime parsedDate = DateTime.now();
        if (StringUtils.hasText(date) && !"now".equals(date)) {
            parsedDate = DateTime.parse(date);
        }

        // The window is derived from parsedDate: its start from getBeginDateOf(range) and its end
        // from getEndDateWithTimeEndOfDay.
        PeriodToDates period = new PeriodToDates(parsedDate);
        DateTime startDate = period.getBeginDateOf(range);
        DateTime endDate = period.getEndDateWithTimeEndOfDay();

        BaseTestSpecification testSpecification = testSpecificationRepository.get(testSpecificationName);
        Report report = reportService.createReport(reportName);

        Map<String, Object> resultObject;
        // A specification set is reported as a whole with java.util.Date bounds, without looking
        // up a single run.
        if (testSpecification instanceof TestSpecificationSet) {
            resultObject = reportService.generateReport((TestSpecificationSet) testSpecification, report, convertMultivaluedMapToMap(uriInfo.getQueryParameters()), startDate.toDate(), endDate.toDate());
        } else {
            // Runs are looked up by the JCR-encoded specification name and the window expressed in
            // epoch milliseconds.
            TestRun latestTestRun = testRunsRepository.getLatestTestRun(JcrUtils.encodeJcrId(testSpecificationName), startDate.getMillis(), endDate.getMillis());
            if (latestTestRun == null) {
                return Response.noContent().build();
            }
            resultObject = reportService.generateReport(latestTestRun, report, convertMultivaluedMapToMap(uriInfo.getQueryParameters()), startDate.toDate(), endDate.toDate());
        }
        return Response.ok(JsonProviderFactory.createProvider().toJson(resultObject)).build();
    }

    @GET
    @Path("/{reportName}/testrun/{testRunId:.*}")
    public Response generateReportFromTestRun(@PathParam("testRunId") final String testRunId,
                                              @PathParam("reportName") final String reportName,
                                              @Context UriInfo uriInfo) throws IOException {

        TestRun testRun = testRunsRepository.getTestRun(testRunId);
        if (testRun == null) {
            return Response.noContent().build();
        }

        // The run's own start and finish times bound the report; no date parameters are read on
        // this endpoint.
        Map<String, Object> resultObject = reportService.generateReport(testRun, reportService.createReport(reportName),
                convertMultivaluedMapToMap(uriInfo.getQueryParameters()), testRun.getStartTime(), testRun.getFinishedTime());

        return Response.ok(resultObject).build();
    }

    /**
     * Keys come out in sorted order because of the TreeMap; a parameter given once keeps its
     * value, while ?tag=a&tag=b becomes tag -> a;b.
     */
    private Map<String, String> convertMultivaluedMapToMap(MultivaluedMap<String, String> multivaluedMap) {
        Map<String, String> map = new TreeMap<>();
        for (String key : multivaluedMap.keySet()) {
            if (multivaluedMap.get(key).size() == 1) {
                map.put(key, multivaluedMap.getFirst(key));
            } else {
                // Multiple values for one parameter are joined with ';'
                map.put(key, Joiner.on(";").join(multivaluedMap.get(key)));
            }
        }
        return map;
    }
}
