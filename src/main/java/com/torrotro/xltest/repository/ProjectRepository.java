/*
 * Stores projects and the test specifications under them in the configuration repository through
 * RepositoryService, and keeps project titles unique. Projects are addressed by a short id that
 * Synthetic.createProjectId expands into a repository id, and specifications are searched as
 * children of that id. Specification writes first pass TestSpecificationRepository.validate.
 * Creating a specification also stores any referenced configuration items not yet in the
 * repository, children ahead of their parent. Project deletion can cascade through
 * TestSpecificationRepository, and specifications move between projects by changing their id.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.utils.JcrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProjectRepository {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectRepository.class.getName());

    private final RepositoryService repository;

    private final TestSpecificationRepository testSpecificationRepository;

    @Autowired
    public ProjectRepository(RepositoryService repository, TestSpecificationRepository testSpecificationRepository) {
        this.repository = repository;
        this.testSpecificationRepository = testSpecificationRepository;
    }

    public List<Project> getProjects() {
        return getProjects(new HashMap<String, String>());
    }

    /**
     * Lists project items one level deep. Each map entry becomes a property filter, so the empty
     * map passed by the no-argument overload applies no filter.
     */
    public List<Project> getProjects(Map<String, String> params) {
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(Synthetic.PROJECT.name));
        query.setDepth(1);
        params.forEach((k, v) -> query.addProperty(k, v));

        return repository.listEntities(query);
    }

    /**
     * The argument is the short project id and is expanded to the repository id before reading.
     */
    public Project getProject(String projectId) {
        return repository.read(Synthetic.createProjectId(projectId));
    }

    /**
     * A missing or empty id is replaced by a generated one before the title check. A duplicate
     * title raises XltDuplicateException from checkTitleUnique, which falls into the generic catch
     * and is logged and rethrown. An id clash at create time becomes XltDuplicateException
     * instead. The finally block logs completion on success and on failure alike.
     */
    public Project createProject(Project project) {
        try {
            if (Strings.isNullOrEmpty(project.getId())) {
                project.setId(Synthetic.createNewProjectId());
            }
            checkTitleUnique(project);

            repository.create(project);
            return project;
        } catch (ItemAlreadyExistsException ex) {
            throw new XltDuplicateException("The project ID: '%s' already exists.", project.getName());
        } catch (Exception e) {
            LOG.error("Error creating project {}. Exception: {}", project, e);
            // The try body throws only unchecked exceptions, so Java's precise rethrow lets e be
            // rethrown without a throws clause.
            throw e;
        } finally {
            LOG.info("Finished creating project {}", project);
        }

    }

    /**
     * Uses the project's name as the short project id and deletes with cascade.
     */
    public void delete(Project project) {
        delete(project.getName());
    }

    public void delete(String projectId) {
        delete(projectId, true);
    }

    /**
     * With force, each specification returned by getTestSpecifications is deleted through
     * TestSpecificationRepository before the project node. Without force, only the project node is
     * deleted.
     */
    public void delete(String projectId, boolean force) {
        if (force) {
            for (BaseTestSpecification testSpecification : getTestSpecifications(projectId)) {
                testSpecificationRepository.deleteTestSpecification(projectId, testSpecification.getName());
            }
        }
        repository.delete(Synthetic.createProjectId(projectId));
    }

    public List<BaseTestSpecification> getTestSpecifications(String projectId) {
        return getTestSpecifications(projectId, BaseTestSpecification.class, new HashMap<String, String>());

    }

    /**
     * The type comes from the given class, and the search is limited to items under the project's
     * repository id, two levels deep. Query params become property filters.
     */
    public List<BaseTestSpecification> getTestSpecifications(String projectId, Class<?> testSpecClass, Map<String, String> queryParams) {
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(testSpecClass));
        query.setDepth(2);
        query.setParent(Synthetic.createProjectId(projectId));
        queryParams.forEach((k,v) -> query.addProperty(k, v));

        return repository.listEntities(query);
    }


    public BaseTestSpecification createSpecificationForProject(Project project, BaseTestSpecification item) {
        return createSpecificationForProject(project.getName(), item);
    }

    /**
     * Fails with XltProjectNotFoundException before anything is written if the project is missing.
     * Validation runs before a missing or empty id is replaced by a generated one under the
     * project.
     */
    public BaseTestSpecification createSpecificationForProject(String projectId, BaseTestSpecification item) {
        LOG.info("createSpecificationForProject project={} item={}", projectId, item);
        validateProjectExists(projectId);
        testSpecificationRepository.validate(item);
        if (Strings.emptyToNull(item.getId()) == null) {
            item.setId(Synthetic.createNewSpecificationForProjectId(projectId));
        }

        setOsIfLocalhost(item);

        // The specification goes in first, and the recursive search inserts each nested item not
        // yet stored at index 0, so children come before their parent. For a spec A that
        // references B, which references C, the list grows from [A] to [B, A] to [C, B, A], and C
        // is created first.
        List<ConfigurationItem> toBeCreatedItems = new ArrayList<>();
        toBeCreatedItems.add(item);
        searchForNestedToBeCreatedCis(item, toBeCreatedItems);

        ConfigurationItem[] entities = toBeCreatedItems.toArray(new ConfigurationItem[toBeCreatedItems.size()]);
        // Each item is checked for title and JCR id just before its own create. A failure here
        // stops the loop after the earlier items in the list have already been passed to create.
        for(ConfigurationItem entity : entities){
            JcrUtils.validateTestSpecificationTitle(entity);
            JcrUtils.validateJcrId(entity);
            repository.create(entity);
        }

        return item;
    }

    /**
     * Unlike the String overload, this uses the specification's project id directly as the
     * repository id, without expanding it.
     */
    public void validateProjectExists(BaseTestSpecification baseTestSpecification) {
        String projectId = baseTestSpecification.getProjectId();
        if(!repository.exists(projectId)) {
            throw new XltProjectNotFoundException(projectId);
        }
    }

    public void validateProjectExists(String projectId) {
        if (!repository.exists(Synthetic.createProjectId(projectId))) {
            throw new XltProjectNotFoundException(projectId);
        }
    }

    /**
     * Only active specifications carry a host. When that host is a LocalHost or a subtype of it,
     * its OS family is set to the one of the machine running this code.
     */
    private void setOsIfLocalhost(BaseTestSpecification item) {
        if (item instanceof ActiveTestSpecification) {
            ActiveTestSpecification testSpecification = (ActiveTestSpecification) item;
            Host host = testSpecification.getHost();
            if (host.getType().instanceOf(Type.valueOf("overthere.LocalHost"))) {
                host.setOs(OperatingSystemFamily.getLocalHostOperatingSystemFamily());
            }
        }
    }

    /**
     * Rejects the update with XltDuplicateException when another project already uses the title.
     */
    public void update(Project project) {
        checkTitleUnique(project);
        repository.update(project);
    }

    /**
     * The original id is rebuilt from the current project and specification name. If the
     * specification's id differs, the project named by its project id must exist, and the stored
     * item is moved to the new id, returning MOVED. Otherwise the item is written in place and
     * UPDATED is returned.
     */
    public Result updateSpecification(String currentProjectId, String currentSpecificationName, BaseTestSpecification testSpecification) {
        testSpecificationRepository.validate(testSpecification);

        String originalId = Synthetic.createSpecificationForProjectId(currentProjectId, currentSpecificationName);
        if(!originalId.equals(testSpecification.getId())) {
            validateProjectExists(testSpecification);
            repository.move(originalId, testSpecification.getId());
            return Result.MOVED;
        } else {
            repository.createOrUpdate(testSpecification);
            return Result.UPDATED;
        }
    }

    /**
     * Writes the specification in place, then returns a fresh read by name through
     * TestSpecificationRepository, so the caller sees the stored state.
     */
    public BaseTestSpecification updateSpecificationOnly(BaseTestSpecification testSpecification) {
        validateProjectExists(testSpecification);
        testSpecificationRepository.validate(testSpecification);
        repository.createOrUpdate(testSpecification);

        return testSpecificationRepository.getById(testSpecification.getName());
    }

    /**
     * Follows only properties of kind CI, which each hold a single referenced item. Null
     * references are skipped, and items that already exist are neither added nor searched further.
     */
    private void searchForNestedToBeCreatedCis(ConfigurationItem item, List<ConfigurationItem> toBeCreatedCis) {
        for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.getKind() == PropertyKind.CI) {
                ConfigurationItem child = item.getProperty(property.getName());
                if (child != null) {
                    if (!repository.exists(child.getId())) {
                        toBeCreatedCis.add(0, child);
                        searchForNestedToBeCreatedCis(child, toBeCreatedCis);
                    }
                }
            }
        }
    }

    /**
     * A null or empty title is rejected with IllegalArgumentException. Every project with the same
     * title is fetched, and the project's own id is filtered out, so saving a project with its
     * unchanged title passes. For example, if P1 is titled Smoke, updating P1 leaves an empty
     * result, while a new project titled Smoke still finds P1 and fails.
     */
    private void checkTitleUnique(final Project project) {
        String title = project.getTitle();
        if (Strings.isNullOrEmpty(title)) {
            throw new IllegalArgumentException("Project.title should be set");
        }

        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(Synthetic.PROJECT.name));
        query.addProperty("title", title);
        List<ConfigurationItem> configurationItems = repository.listEntities(query);

        Collection<ConfigurationItem> filtered = Collections2.filter(configurationItems, new Predicate<ConfigurationItem>() {
            @Override
            public boolean apply(ConfigurationItem item) {
                return !item.getId().equals(project.getId());
            }
        });

        if (!filtered.isEmpty()) {
            throw new XltDuplicateException("The title: '%s' already exists", title);
        }
    }

    /**
     * Each specification keeps its name and gets an id under the target project. Moves happen one
     * at a time, and this method does not check that the target project exists.
     */
    public void moveAllTestSpecifications(String projectId, String moveToProject) {
        List<BaseTestSpecification> testSpecifications = getTestSpecifications(projectId);
        for (BaseTestSpecification testSpecification : testSpecifications) {

            String newId = Synthetic.createSpecificationForProjectId(moveToProject, testSpecification.getName());
            repository.move(testSpecification.getId(), newId);
        }
    }

    /**
     * Tells the caller whether updateSpecification relocated the item or saved it in place.
     */
    public enum Result {
        MOVED, UPDATED
    }
}
