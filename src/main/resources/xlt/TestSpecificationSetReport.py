# Report xlt.TestSpecificationSetReport: the latest qualification of each specification of a set,
# with the counts of its latest run in the period (only result events carrying all tags count).
# Given: test_specification_set, qualification_repository, test_runs_repository, start_date,
# end_date, tags.
from java.util import ArrayList, LinkedHashMap
from com.torrotro.xlt.plugin.api.testrun import Event

rows = ArrayList()
totals = {'PASSED': 0, 'FAILED': 0, None: 0}
for child in test_specification_set.getTestSpecifications():
    qualification = qualification_repository.getLatestQualificationResult(child.getName())
    result = qualification.get('result')
    totals[result] += 1
    row = LinkedHashMap()
    row.put('name', child.getName())
    row.put('title', child.getTitle())
    row.put('result', result)
    row.put('message', qualification.get('message'))
    run = test_runs_repository.getLatestTestRun(child.getName(), start_date.getTime(), end_date.getTime())
    row.put('testRunId', run.getId() if run else None)
    events = test_runs_repository.getEventsForTestRun(run, Event.props('@type', 'functionalResult', '@tags', tags)) if run else []
    for key in ('PASSED', 'FAILED'):
        row.put(key.lower(), len([event for event in events if event.get('@result') == key]))
    rows.add(row)

report = LinkedHashMap()
report.put('passed', totals['PASSED'])
report.put('failed', totals['FAILED'])
report.put('unqualified', totals[None])
report.put('rows', rows)
result_holder.setResult(report)
