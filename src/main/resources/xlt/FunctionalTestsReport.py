# Report xlt.FunctionalTestsReport: the results of a run, one row per node of the test hierarchy
# just below the "prefix" query parameter ("a;b" drills down into a, then into b), and the counts
# of every run of the specification in the period. Only result events carrying all tags count.
# Given: test_run, test_runs, query_parameters, start_date, end_date, tags.
from java.util import ArrayList, LinkedHashMap
from modules import hierarchy
from com.torrotro.xlt.plugin.api.testrun import Event

prefix = [node for node in hierarchy.get_prefix_array(query_parameters) if node]


def results(run):
    return [event for event in test_runs.getEventsForTestRun(run, Event.props('@type', 'functionalResult', '@tags', tags))
            if hierarchy.prefix_within_hierarchy(event, prefix)]


def counts(events, values):
    row = LinkedHashMap()
    for key, value in values:
        row.put(key, value)
    for result in ('PASSED', 'FAILED', 'SKIPPED'):
        row.put(result.lower(), len([event for event in events if event.get('@result') == result]))
    row.put('total', len(events))
    row.put('duration', sum([max(0, event.getDuration()) for event in events]))
    return row


nodes = []
groups = {}
for event in results(test_run):
    node = hierarchy.next_node_in_hierarchy(event, prefix)
    if node not in groups:
        nodes.append(node)
        groups[node] = []
    groups[node].append(event)

rows = ArrayList()
for node in nodes:
    first = groups[node][0]
    drill_down = hierarchy.get_prefix_from_hierarchy(first, len(prefix) + 1) if hierarchy.can_drill_down(first, prefix) else None
    rows.add(counts(groups[node], [('name', node), ('prefix', drill_down)]))

runs = ArrayList()
for run in test_runs.getTestRunsBetween(test_run.getTestSpecificationName(), start_date.getTime(), end_date.getTime()):
    runs.add(counts(results(run), [('testRunId', run.getId()), ('startTime', run.getStartTime().getTime()),
                                   ('qualification', run.getQualificationResult())]))

report = counts(sum(groups.values(), []), [('testRunId', test_run.getId()), ('prefix', ';'.join(prefix)),
                                            ('parentPrefix', ';'.join(prefix[:-1]) if prefix else None)])
report.put('rows', rows)
report.put('runs', runs)
result_holder.setResult(report)
