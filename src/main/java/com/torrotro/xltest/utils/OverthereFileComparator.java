/*
 * Orders OverthereFile instances by path string first. Only when two paths compare equal does the
 * lastModified value decide, with the smaller (older) timestamp first.
 */
package com.torrotro.xltest.utils;

import com.google.common.collect.ComparisonChain;
import com.torrotro.overthere.OverthereFile;

import java.util.Comparator;

public class OverthereFileComparator implements Comparator<OverthereFile> {

    @Override
    public int compare(OverthereFile o1, OverthereFile o2) {
        return ComparisonChain.start()
                .compare(o1.getPath(), o2.getPath())
                .compare(o1.lastModified(), o2.lastModified())
                .result();
    }
}
