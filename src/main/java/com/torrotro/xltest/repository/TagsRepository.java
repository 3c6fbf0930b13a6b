/*
 * Reads and writes tag configuration items through RepositoryService.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TagsRepository {

    private final RepositoryService repositoryService;

    @Autowired
    public TagsRepository(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Lists items of the tag type one level deep, with no property filter.
     */
    public List<Tag> getTags() {
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(Synthetic.TAG.name));
        query.setDepth(1);
        return repositoryService.listEntities(query);
    }

    /**
     * Unlike project lookups, the id is passed to the repository as given and is not expanded
     * through Synthetic.
     */
    public Tag getTag(String id) {
        return repositoryService.read(id);
    }

    public void update(Tag tag) {
        repositoryService.createOrUpdate(tag);
    }

    public void create(Tag tag) {
        repositoryService.create(tag);
    }
}
