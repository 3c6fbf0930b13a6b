/*
 * Keeps its own copy of the given events, so later changes to the caller's collection are not seen
 * during iteration.
 */
package com.torrotro.xltest.view;

import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListOfEvents implements Iterable<Event> {

	private Collection list;

    public ListOfEvents(Collection<Event> events) {
        list = new ArrayList<Event>(events);
    }

	@Override
	public Iterator<Event> iterator() {
		return list.iterator();
	}
}
