# Demo data for a first start: a project with a passive JUnit test specification, one run a day for
# the last five days imported through the import service, and a dashboard with a tile showing the
# functional test results of that specification.
# Given: repository_service, client, event_repository, logger; the services come from the context.
from java.io import File
from java.lang import System
from java.nio.charset import StandardCharsets
from java.util import HashMap
from com.google.common.io import Files
from com.torrotro.overthere.local import LocalFile
from com.torrotro.xltest.api.v1.dto import ProjectRequest, TestSpecificationRequest
from com.torrotro.xltest.configuration import SpringContextHolder
from com.torrotro.xltest.domain import Dashboard, DashboardTile
from com.torrotro.xltest.repository import DashboardRepository
from com.torrotro.xltest.service import ImportService, ProjectService, TestSpecificationService
from org.springframework.util import FileSystemUtils

DAY = 24 * 60 * 60 * 1000
SUITES = [('Login', ['login', 'logout', 'wrongPassword']), ('Search', ['simple', 'advanced', 'paging'])]


def junit_report(suite, cases, day, tested_at):
    xml = "<testsuite name='%s' timestamp='%d'>" % (suite, tested_at)
    for index, case in enumerate(cases):
        failure = "<failure message='expected true'/>" if (index + day) % 4 == 0 else ''
        xml += "<testcase classname='com.acme.demo.%sTest' name='%s' time='%.1f'>%s</testcase>" % (suite, case, 0.2 * (index + 1), failure)
    return xml + '</testsuite>'


project_request = ProjectRequest()
project_request.setTitle('Demo project')
project = SpringContextHolder.getBean(ProjectService).createProject(project_request)

spec_request = TestSpecificationRequest()
spec_request.setTitle('Demo functional tests')
spec_request.setTestToolName('xlt.JUnit')
spec_request.setQualificationType('xlt.DefaultFunctionalTestsQualifier')
spec = SpringContextHolder.getBean(TestSpecificationService).createPassiveTestSpecification(project.getName(), spec_request)

import_service = SpringContextHolder.getBean(ImportService)
for day in range(4, -1, -1):
    folder = Files.createTempDir()
    tested_at = System.currentTimeMillis() - day * DAY
    try:
        for suite, cases in SUITES:
            result_file = File(folder, 'TEST-%s.xml' % suite)
            Files.write(junit_report(suite, cases, day, tested_at), result_file, StandardCharsets.UTF_8)
            result_file.setLastModified(tested_at)
        logger.info('Imported demo run %s' % import_service.importTestResults(spec.getName(), LocalFile.valueOf(folder), HashMap()))
    finally:
        FileSystemUtils.deleteRecursively(folder)

tile = DashboardTile()
tile.setTitle('Demo functional tests')
tile.setReportType('xlt.FunctionalTestsReport')
tile.setTestSpecification(spec)
dashboard = Dashboard()
dashboard.setTitle('Demo dashboard')
dashboard.setAutoReloadInterval(60)
dashboard.getDashboardTiles().add(tile)
SpringContextHolder.getBean(DashboardRepository).create(dashboard)
logger.info('Demo data loaded: %s and %s' % (project.getId(), dashboard.getId()))
