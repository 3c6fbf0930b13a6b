# Test tool xlt.JUnit: reads JUnit XML reports (<testsuite> or <testsuites>) into one test run.
# Given: files (the found result files), test_run_historian, result_holder, logger.
# Files that are no JUnit report are skipped; when none is, the import fails as unexpected format.
# A run whose report contents were imported before (same "@runKey") is not imported again.
import hashlib
from xml.etree import ElementTree

from java.lang import Long
from java.util import ArrayList
from org.python.core.util import FileUtil
from com.torrotro.xlt.plugin.api.resultparser import UnexpectedFormatException
from com.torrotro.xlt.plugin.api.testrun import Event
from com.torrotro.xltest.domain import TestToolUtils


def new_event(event_type, properties):
    return Event(properties).update('@type', event_type)


def read_report(result_file):
    stream = result_file.getInputStream()
    try:
        content = FileUtil.wrap(stream).read()
    finally:
        stream.close()
    try:
        root = ElementTree.fromstring(content)
    except Exception:
        return None, None
    if root.tag not in ('testsuite', 'testsuites'):
        return None, None
    return root, content


def first_error(problem):
    message = problem.get('message') or (problem.text or '').strip().split('\n')[0]
    return message or problem.tag


def functional_result(case):
    hierarchy = ArrayList()
    for name in TestToolUtils.getSplittedSuiteName(case.get('classname') or 'default'):
        hierarchy.add(name)
    hierarchy.add(case.get('name'))
    duration = int(round(float(case.get('time') or 0) * 1000))
    properties = {'@hierarchy': hierarchy, '@duration': duration, '@result': 'PASSED'}
    problems = case.findall('failure') + case.findall('error')
    if problems:
        properties['@result'] = 'FAILED'
        properties['@firstError'] = first_error(problems[0])
    elif case.find('skipped') is not None:
        properties['@result'] = 'SKIPPED'
    return new_event('functionalResult', properties), duration


def parse(result_files):
    digest = hashlib.md5()
    tested_at = 0
    reports = 0
    results = []
    total_duration = 0
    for result_file in result_files:
        root, content = read_report(result_file)
        if root is None:
            logger.info('Skipping %s: not a JUnit XML report' % result_file.getPath())
            continue
        reports += 1
        digest.update(content)
        tested_at = max(tested_at, result_file.lastModified())
        for case in root.iter('testcase'):
            event, duration = functional_result(case)
            results.append(event)
            total_duration += duration
    if reports == 0:
        paths = ArrayList()
        for result_file in result_files:
            paths.add(result_file.getPath())
        raise UnexpectedFormatException('No JUnit XML report found', paths)
    run_key = digest.hexdigest()
    if test_run_historian.isKnownKey(run_key):
        logger.info('Results with key %s were imported before' % run_key)
        return []
    run = ArrayList()
    run.add(new_event('importStarted', {'@testedAt': Long(tested_at), '@runKey': run_key}))
    for event in results:
        run.add(event)
    run.add(new_event('importFinished', {'@duration': total_duration}))
    return [run]


runs = ArrayList()
for run in parse(files):
    runs.add(run)
result_holder.setResult(runs)
