/*
 * Contract for a test tool: its name, category and default search pattern, and lookups that find
 * result paths under a search root, the importables inside one result path, and the latest of
 * those.
 */
package com.torrotro.xltest.domain;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.List;
import java.util.SortedSet;

/**
 * Provides access to test tools.
 */
public interface TestTool {

    public String getName();

    public String getCategory();

    public String getDefaultSearchPattern();

    public SortedSet<OverthereFile> findTestResultPaths(OverthereFile searchRoot, FileMatcher fileMatcher);

    public List<Importable> findImportables(OverthereFile testResultPath, FileMatcher fileMatcher) throws ImportException;

    /**
     * `BaseTestTool` implements this by sorting `findImportables` by timestamp and returning null
     * when there are none.
     */
    public Importable findLatestImportable(OverthereFile testResultPath, FileMatcher fileMatcher) throws ImportException;
}
