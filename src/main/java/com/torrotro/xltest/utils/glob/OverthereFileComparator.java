/*
 * Orders remote files by path and breaks ties by last-modified time; the glob search's sorted set
 * uses this order and drops entries that compare equal.
 */
package com.torrotro.xltest.utils.glob;

import com.google.common.collect.ComparisonChain;
import com.torrotro.overthere.OverthereFile;

import java.util.Comparator;

public class OverthereFileComparator implements Comparator<OverthereFile> {
    @Override
    public int compare(OverthereFile o1, OverthereFile o2) {
        return ComparisonChain.start()
                .compare(o1.getPath(), o2.getPath())
                .compare(o1.lastModified(),o2.lastModified() )
                .result();

    }
}
