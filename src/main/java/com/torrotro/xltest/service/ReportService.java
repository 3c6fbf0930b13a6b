/*
 * Builds report result maps. A Report is created by name from the descriptor registry with a
 * random id, autowired by the Spring bean factory and given the query parameters, date range and
 * tags as attributes. It is then computed either for a single test run or for a test specification
 * set. The result is a key-sorted map holding the lower-cased report type under "type" and the
 * computed report under "report".
 */
package com.torrotro.xltest.service;

import com.google.common.base.Splitter;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.xlt.plugin.api.repository.QualificationsRepository;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestSpecificationSet;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class ReportService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportService.class);

    private final TestRunsRepository testRunsRepository;
    private final AutowireCapableBeanFactory beanFactory;
    private final QualificationsRepository qualificationsRepository;

    public ReportService(TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory, QualificationsRepository qualificationsRepository) {
        this.testRunsRepository = testRunsRepository;
        this.beanFactory = beanFactory;
        this.qualificationsRepository = qualificationsRepository;
    }

    public Map<String, Object> generateReport(TestRun testRun, Report report, Map<String, String> queryParameters, Date startDate, Date endDate) {
        // A null report yields an immutable empty map, so callers must not add entries to it.
        if (report != null) {
            Map<String, Object> resultObject = prepareResultObject(report, queryParameters, startDate, endDate);
            // The report is autowired and given its attributes in prepareResultObject before
            // compute runs, so compute can use both.
            resultObject.put("report", report.compute(testRun, testRunsRepository));
            return resultObject;
        }
        return Collections.emptyMap();
    }

    public Map<String, Object> generateReport(TestSpecificationSet testSpecificationSet, Report report, Map<String, String> queryParameters, Date startDate, Date endDate) {
        if (report != null) {
            Map<String, Object> resultObject = prepareResultObject(report, queryParameters, startDate, endDate);
            // Computing for a set also uses the qualifications repository, which the single-run
            // overload does not pass.
            resultObject.put("report", report.computeForTestSet(testRunsRepository, qualificationsRepository, testSpecificationSet));
            return resultObject;
        }
        return Collections.emptyMap();
    }


    private Map<String, Object> prepareResultObject(Report report, Map<String, String> queryParameters, Date startDate, Date endDate) {
        // Autowiring injects Spring beans into the freshly created report. Attributes are stored
        // on the report itself, so reusing one instance overwrites the previous values.
        beanFactory.autowireBean(report);

        report.addAttribute("query_parameters", queryParameters);
        report.addAttribute("start_date", startDate);
        report.addAttribute("end_date", endDate);

        // Tags are separated by semicolons, and empty pieces are dropped: "a;;b;" gives [a, b]. A
        // missing key gives an empty list, and a null parameter map fails here with
        // NullPointerException.
        if (queryParameters.containsKey("tags")) {
            report.addAttribute("tags", Splitter.on(";").omitEmptyStrings().splitToList(queryParameters.get("tags")));
        } else {
            report.addAttribute("tags", Collections.emptyList());
        }

        Map<String, Object> resultObject = new TreeMap<>();
        // Lower-cases the report type for the result, for example "Summary" becomes "summary".
        resultObject.put("type", report.getReportType().toLowerCase());
        return resultObject;
    }

    public Report createReport(String reportName) {
        // Creates a new instance of the named descriptor's type with a random UUID as its id. A
        // name whose type is not a Report fails the cast with ClassCastException.
        return (Report) DescriptorRegistry.getDescriptor(reportName).newInstance(UUID.randomUUID().toString());
    }
}
