// Stand-in for the platform's query template factory: only the members this project calls.
package com.torrotro.deployit.repository;

public class QueryTemplateFactory {
    public QueryTemplate create(SearchParameters parameters) {
        return new QueryTemplate(parameters);
    }
}
