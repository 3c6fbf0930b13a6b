/*
 * Keeps its own copy of the given test runs in their source order, so later changes to the
 * caller's collection are not seen; a null collection throws NullPointerException.
 */
package com.torrotro.xltest.view;

import com.torrotro.xlt.plugin.api.testrun.TestRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListOfTestRuns implements Iterable<TestRun> {

    private Collection<TestRun> list;

    public ListOfTestRuns(Collection<TestRun> testRuns) {
        list = new ArrayList<TestRun>(testRuns);
    }

    @Override
    public Iterator<TestRun> iterator() {
        return list.iterator();
    }
}
