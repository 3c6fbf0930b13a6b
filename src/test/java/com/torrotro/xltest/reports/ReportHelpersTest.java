/*
 * Exercises the period helper and, through an embedded Jython interpreter, the Python hierarchy
 * module, which splits a semicolon prefix and walks an event's @hierarchy list one level at a
 * time.
 */
package com.torrotro.xltest.reports;

import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.utils.PeriodToDates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;
import org.python.util.PythonInterpreter;

import static org.junit.Assert.assertEquals;

public class ReportHelpersTest {

    @Test
    public void periodEndsAtEndOfDayAndCountsWholeDays() {
        PeriodToDates period = new PeriodToDates(new DateTime(2016, 7, 10, 14, 30));
        assertEquals(new DateTime(2016, 7, 10, 23, 59, 59), period.getEndDateWithTimeEndOfDay());
        // From a mid-afternoon end day, 7D and P1W both begin at midnight six days earlier, so the
        // end day counts as the seventh whole day; null falls back to fourteen whole days.
        assertEquals(new DateTime(2016, 7, 4, 0, 0), period.getBeginDateOf("7D"));
        assertEquals(new DateTime(2016, 7, 4, 0, 0), period.getBeginDateOf("P1W"));
        assertEquals(new DateTime(2016, 6, 27, 0, 0), period.getBeginDateOf(null));
    }

    @Test
    public void hierarchyHelpersDrillDownOneLevelAtATime() {
        PythonInterpreter python = new PythonInterpreter();
        python.set("event", Event.create("functionalResult", "@hierarchy", new ArrayList<>(Arrays.asList("com.acme", "A", "one"))));
        // get_prefix_array splits this into ['com.acme', 'A'], so the next node below it is 'one'
        // and the first three levels join back to 'com.acme;A;one'.
        python.set("query", Collections.singletonMap("prefix", "com.acme;A"));
        python.exec("from modules import hierarchy as h\n"
                + "p = h.get_prefix_array(query)\n"
                + "top = [h.next_node_in_hierarchy(event, []), h.get_prefix_from_hierarchy(event, 1), h.can_drill_down(event, [])]\n"
                + "down = [h.prefix_within_hierarchy(event, p), h.next_node_in_hierarchy(event, p), h.get_prefix_from_hierarchy(event, 3)]\n"
                + "other = [h.prefix_within_hierarchy(event, ['com.acme', 'B']), h.can_drill_down(event, ['com.acme', 'A', 'one'])]\n"
                + "result = str([top, down, other, h.is_functional_result(event), h.get_prefix_array({})])");
        // can_drill_down is false once the prefix covers the whole hierarchy, and an empty query
        // gives an empty prefix list.
        assertEquals("[[u'com.acme', u'com.acme', True], [True, u'one', u'com.acme;A;one'], [False, False], True, []]",
                python.get("result").toString());
    }
}
