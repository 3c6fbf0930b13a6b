# Qualifier xlt.DefaultFunctionalTestsQualifier: a run passes when none of its tests failed.
# Given: events (the run's events), result_holder. Returns a map with "success" and "reason".
from java.util import HashMap

tests = [event for event in events if event.type == 'functionalResult']
failed = [event for event in tests if event.get('@result') == 'FAILED']

qualification = HashMap()
if not events:
    qualification.put('success', False)
    qualification.put('reason', 'No events have been found')
elif failed:
    names = ['.'.join(event.getHierarchy()) for event in failed[:5]]
    more = ' and %d more' % (len(failed) - 5) if len(failed) > 5 else ''
    qualification.put('success', False)
    qualification.put('reason', '%d of %d tests failed: %s%s' % (len(failed), len(tests), ', '.join(names), more))
else:
    qualification.put('success', True)
result_holder.setResult(qualification)
