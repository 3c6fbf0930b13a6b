// Stand-in for the platform's reusable CI query: only the members this project calls.
package com.torrotro.deployit.repository;

/** A search prepared once and run as often as needed. */
public class QueryTemplate {
    private final SearchParameters parameters;

    public QueryTemplate(SearchParameters parameters) {
        this.parameters = parameters;
    }

    public SearchParameters getParameters() {
        return parameters;
    }
}
