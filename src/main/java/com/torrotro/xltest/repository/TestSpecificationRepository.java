/*
 * Reads, validates, deletes and scores test specifications kept in the repository service. Name
 * lookups go through listOneResult, which demands exactly one match, and the typed getters then
 * reject other subtypes. Deletion removes dashboard tiles, can strip references from every set
 * (recursing into nested sets), deletes the item and then its events in the event store. validate
 * may rewrite a spec's test tool name to the registered spelling before it checks the
 * qualification type and title. Qualification results are stored as children of a spec, and for
 * sets one merged verdict is built from each child's latest result.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.domain.TestToolFactory;
import com.torrotro.xltest.domain.TestToolNameAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose four collaborators are injected through the constructor and held for the
 * bean's lifetime.
 */
@Component
public class TestSpecificationRepository {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationRepository.class);

    private final DashboardRepository dashboardRepository;

    private final RepositoryService repository;

    private final TestToolRepository testToolRepository;

    private final EventRepository eventRepository;


    @Autowired
    public TestSpecificationRepository(RepositoryService repositoryService, DashboardRepository dashboardRepository,
            TestToolRepository testToolRepository, EventRepository eventRepository) {
        this.repository = repositoryService;
        this.dashboardRepository = dashboardRepository;
        this.testToolRepository = testToolRepository;
        // Only the event repository is null-checked, so a null one fails here with
        // NullPointerException rather than at the first deletion.
        this.eventRepository = Preconditions.checkNotNull(eventRepository);
    }


    /**
     * Reads by the id built from project and spec name. A repository NotFoundException is rethrown
     * as XltTestSpecificationNotFoundException carrying the spec id, so callers deal with one
     * not-found type.
     */
    public BaseTestSpecification getSpecificationForProject(String projectId, String testSpecificationId) {
        try {
            return repository.read(Synthetic.createSpecificationForProjectId(projectId, testSpecificationId));

        } catch (NotFoundException ex) {
            throw new XltTestSpecificationNotFoundException(testSpecificationId);
        }
    }

    public List<BaseTestSpecification> getAll() {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setType(Type.valueOf(BaseTestSpecification.class));
        searchParams.setDepth(2);
        return repository.listEntities(searchParams);
    }

    public List<TestSpecificationSet> getAllSets() {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setType(Type.valueOf(TestSpecificationSet.class));
        searchParams.setDepth(1);
        return repository.listEntities(searchParams);
    }


    /**
     * Fetches by name through getById, then throws IllegalArgumentException for any type that is
     * not TestSpecificationSet or a subtype of it, so the cast below cannot fail.
     */
    public TestSpecificationSet getTestSpecificationSetById(String testSpecificationId) {
        BaseTestSpecification baseTestSpecification = getById(testSpecificationId);


        if (!baseTestSpecification.getType().instanceOf(Type.valueOf(TestSpecificationSet.class))) {
            throw new IllegalArgumentException(String.format("Test Specification with id [%s] is not a subtype of xlt.TestSpecificationSet", testSpecificationId));
        }

        return (TestSpecificationSet) baseTestSpecification;
    }

    /**
     * Same narrowing as the set getter, here for ActiveTestSpecification and its subtypes.
     */
    public ActiveTestSpecification getActiveTestSpecificationById(String testSpecificationId) {
        BaseTestSpecification baseTestSpecification = getById(testSpecificationId);


        if (!baseTestSpecification.getType().instanceOf(Type.valueOf(ActiveTestSpecification.class))) {
            throw new IllegalArgumentException(String.format("Test Specification with id [%s] is not a subtype of xlt.ActiveTestSpecification", testSpecificationId));
        }

        return (ActiveTestSpecification) baseTestSpecification;
    }

    /**
     * Searches by name across BaseTestSpecification and its subtypes; listOneResult handles the
     * not-found and ambiguous cases.
     */
    public BaseTestSpecification getById(String testSpecificationId) {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setName(testSpecificationId);
        searchParams.setType(Type.valueOf(BaseTestSpecification.class));
        searchParams.setDepth(2);

        return listOneResult(searchParams, testSpecificationId);
    }

    /**
     * Builds the same query as getById; the recursive reference remover uses this method to
     * re-read sets.
     */
    public BaseTestSpecification get(String testSpecificationName) {
        SearchParameters searchParameters = new SearchParameters();
        searchParameters.setName(testSpecificationName);
        searchParameters.setType(Type.valueOf(BaseTestSpecification.class));
        searchParameters.setDepth(2);
        return listOneResult(searchParameters, testSpecificationName);
    }



    public List<Descriptor> findReportsForTestSpecification(String testSpecificationId) {
        BaseTestSpecification testSpecification = getById(testSpecificationId);
        return findReportsForTestSpecification(testSpecification);
    }

    /**
     * Specs that carry a test tool name take their report category from that tool's configuration.
     * Every other spec, sets included, uses the fixed category "set".
     */
    public List<Descriptor> findReportsForTestSpecification(BaseTestSpecification testSpecification) {
        String category = "set";
        if (testSpecification instanceof TestToolNameAware) {
            TestToolFactory testTool = testToolRepository.findTestToolConfigurationByName(((TestToolNameAware) testSpecification).getTestToolName());
            category = testTool.getCategory();
        }

        return findReportsForCategory(category);
    }

    /**
     * Scans every registered subtype of Report and keeps the non-virtual ones whose default
     * applicableCategories contains the category and whose default visibleOnTestSpecificationLevel
     * is true. The values come from descriptor defaults, not from stored report items.
     */
    private static List<Descriptor> findReportsForCategory(String category) {
        Collection<Type> children = DescriptorRegistry.getSubtypes(Type.valueOf(Report.class));
        List<Descriptor> result = children.stream().
                map(child -> DescriptorRegistry.getDescriptor(child)).
                filter(descriptor -> !descriptor.isVirtual()).
                filter(descriptor -> {
                    Set<String> reportCategories = (Set<String>) descriptor.getPropertyDescriptor("applicableCategories").getDefaultValue();
                    return reportCategories.contains(category);
                }).
                filter(descriptor -> (Boolean) descriptor.getPropertyDescriptor("visibleOnTestSpecificationLevel").getDefaultValue()).
                collect(Collectors.toList());
        // Sorting by label gives a stable display order; for example, labels "Trend" and "Summary"
        // come back as Summary, then Trend.
        result.sort((o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));
        return result;
    }


    /**
     * Force defaults to true, so set references are stripped before the delete.
     */
    public void deleteTestSpecification(String projectName, String testSpecificationName) {
        deleteTestSpecification(projectName, testSpecificationName, true);
    }


    public void deleteTestSpecification(String projectName, String testSpecificationName, boolean force) {
        LOG.info("removing test specification:" + testSpecificationName);

        // Runs before the lookup below, so the tiles are removed even if the spec then turns out
        // not to exist.
        dashboardRepository.deleteDashboardTilesBySpecificationName(testSpecificationName);

        BaseTestSpecification testSpecification = getSpecificationForProject(projectName, testSpecificationName);

        // Without force, no set is rewritten.
        if (force) {
            removeReferences(testSpecification, getAll());
        }

        // Deletes the stored item first and its events after.
        deleteTestSpecification(testSpecification);

        LOG.info("removed test specification:" + testSpecificationName);
    }



    /**
     * Removes one child reference, matched by id, from one named parent set; the child itself
     * stays stored. The parent is cast to TestSpecificationSet, so a parent that is not a set
     * raises ClassCastException.
     */
    public void deleteTestSpecificationReferenceFromParent(String projectName, String testSpecificationNameToRemove, String testSpecificationNameOfParent) {
        ConfigurationItem testSpecificationToRemove = getSpecificationForProject(projectName, testSpecificationNameToRemove);
        TestSpecificationSet testSpecificationParent = (TestSpecificationSet) getSpecificationForProject(projectName, testSpecificationNameOfParent);
        List<BaseTestSpecification> newListOfChildren = new ArrayList<>();

        boolean foundReferenceToRemove = false;
        for (BaseTestSpecification testSpec : testSpecificationParent.getTestSpecifications()) {
            if (testSpec.getId().equals(testSpecificationToRemove.getId())) {
                foundReferenceToRemove = true;
            } else {
                newListOfChildren.add(testSpec);
            }
        }

        // The parent is written only when the child was found; otherwise nothing is written and
        // IllegalArgumentException is thrown.
        if (foundReferenceToRemove) {
            testSpecificationParent.setTestSpecifications(newListOfChildren);
            try {
                repository.createOrUpdate(testSpecificationParent);
            } catch (Exception e) {
                LOG.error("Error removing reference of specification with name {} for specification with parent name {}",
                        testSpecificationNameToRemove, testSpecificationNameOfParent);
                // The try body throws only unchecked exceptions, so rethrowing e needs no throws
                // clause; the log line records both names first.
                throw e;
            }

        } else {
            throw new IllegalArgumentException("Specification " + testSpecificationNameToRemove + " cannot be found, " +
                    "and thus not be removed from parent " + testSpecificationNameOfParent);
        }
    }

    /**
     * Hands each set among all specs to the recursive remover, then deletes every dashboard tile
     * still found under the spec's name.
     */
    private void removeReferences(BaseTestSpecification testSpecificationToRemove, List<BaseTestSpecification> allTestSpecifications) {



        for (BaseTestSpecification testSpec : allTestSpecifications) {
            if (testSpec instanceof TestSpecificationSet) {
                removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationToRemove, (TestSpecificationSet) testSpec);
            }
        }
        List<DashboardTile> dashboardTiles = dashboardRepository.findDashboardTilesBySpecificationName(testSpecificationToRemove.getName());
        for (DashboardTile dashboardTile : dashboardTiles) {
            dashboardRepository.deleteTile(dashboardTile);
        }
    }

    /**
     * If the repository delete throws, the event deletion never runs and the events remain.
     */
    private void deleteTestSpecification(BaseTestSpecification testSpecificationToRemove) {

        repository.delete(testSpecificationToRemove.getId());

        deleteAssociatedEvents(testSpecificationToRemove);
    }

    private void deleteAssociatedEvents(BaseTestSpecification testSpecification) {
        LOG.info("About to remove the events from elastic search");
        // Events are matched by an exact term on the @testSpecification field against the spec's
        // name, not its id.
        FilterBuilder filterBuilder = FilterBuilders.termFilter("@testSpecification", testSpecification.getName());
        eventRepository.delete(filterBuilder);
    }

    /**
     * Rebuilds a set's child list without the target and recurses into child sets, so nested
     * references go too. The set is re-read by name first, so a save made earlier in the same walk
     * is seen. Example: A holds [X, B] and B holds [X]; removing X saves B as [] and then A as
     * [B].
     */
    private void removeTestSpecificationReferenceFromSuperSetsRecursively(BaseTestSpecification testSpecificationToRemove,
                                                                          TestSpecificationSet testSetSpec) {
        List<BaseTestSpecification> newListOfChildren = new ArrayList<>();
        boolean referencePresent = false;

        testSetSpec = (TestSpecificationSet) get(testSetSpec.getName());
        for (BaseTestSpecification child : testSetSpec.getTestSpecifications()) {
            if (child.getId().equals(testSpecificationToRemove.getId())) {
                referencePresent = true;
                // The continue skips both the recursion and the copy, so the removed child is
                // never descended into.
                continue;
            }


            if (child instanceof TestSpecificationSet) {
                removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationToRemove, (TestSpecificationSet) child);
            }

            newListOfChildren.add(child);
        }

        // A set that held no reference is not written back.
        if (referencePresent) {
            testSetSpec.setTestSpecifications(newListOfChildren);
            repository.createOrUpdate(testSetSpec);
        }
    }

    /**
     * Zero matches raise XltTestSpecificationNotFoundException and two or more raise
     * IllegalStateException, for example "Expected one TestSpecification but got 2 results for
     * [smoke]". Only a single match is returned.
     */
    private BaseTestSpecification listOneResult(SearchParameters searchParameters, String testSpecificationName) {
        List<BaseTestSpecification> results = repository.listEntities(searchParameters);

        if (results.isEmpty()) {
            throw new XltTestSpecificationNotFoundException(testSpecificationName);
        }
        if (results.size() > 1) {
            throw new IllegalStateException(String.format("Expected one TestSpecification but got %d results for [%s]", results.size(), testSpecificationName));
        }

        return results.get(0);

    }

    /**
     * Checks only the direct children of each set, by exact name. A set that lists two children
     * with that name is added twice.
     */
    public List<TestSpecificationSet> findTestSpecificationSetsForSpecification(String testSpecificationName) {
        List<TestSpecificationSet> found = new ArrayList<>();

        List<TestSpecificationSet> testSpecificationSets = getAllSets();

        for (TestSpecificationSet testSpecificationSet : testSpecificationSets) {
            for (BaseTestSpecification testSpecification : testSpecificationSet.getTestSpecifications()) {

                if (testSpecification.getName().equals(testSpecificationName)) {
                    found.add(testSpecificationSet);
                }
            }
        }

        return found;
    }

    /**
     * Order matters: the test tool check can rewrite the tool name before the others run. The
     * first failing check throws, so the later checks are skipped.
     */
    public void validate(BaseTestSpecification testSpecification) {
        checkAndCorrectTestTool(testSpecification);
        checkQualification(testSpecification);
        checkTitle(testSpecification);
    }

    private void checkTitle(BaseTestSpecification testSpecification) {
        if (Strings.isNullOrEmpty(testSpecification.getTitle())) {
            throw new XltValidationException("The title cannot be null or empty");
        }
    }

    /**
     * Specs without a test tool pass unchanged, and a null or empty name fails with
     * IllegalArgumentException. Otherwise the name is matched case-insensitively against the
     * registered tool types and rewritten to the registered spelling: input "xlt.junit" against
     * type "xlt.JUnit" stores "xlt.JUnit".
     */
    private void checkAndCorrectTestTool(BaseTestSpecification testSpecification) {
        if (!(testSpecification instanceof TestToolNameAware)) {
            return;
        }

        TestToolNameAware testToolTestSpec = (TestToolNameAware) testSpecification;

        String testTool = testToolTestSpec.getTestToolName();

        Preconditions.checkArgument(!Strings.isNullOrEmpty(testTool));

        Collection<Descriptor> testTools = testToolRepository.getTestToolConfigurations();

        for (Descriptor tool : testTools) {
            if (tool.getType().toString().equalsIgnoreCase(testTool)) {
                testToolTestSpec.setTestToolName(tool.getType().toString());
                return;
            }
        }

        // The list of tool names is built only when debug logging is on.
        if (LOG.isDebugEnabled()) {
            List<String> toolNames = getTestToolNames(testTools);
            LOG.debug("Testtool {} is not included in the list of testtools available: {}", testTool, toolNames);
        }

        ValidationMessage validationMessage = ValidationMessage.error(testSpecification.getId(),
                "testToolName", String.format("TestTool %s is not supported. Please select one from the dropdown menu.", testTool));

        // Attaches the error to the spec itself, replacing any earlier messages, so a caller
        // holding the object can report it against the testToolName field.
        testSpecification.set$validationMessages(Collections.singletonList(validationMessage));

        throw new XltValidationException(String.format("TestTool name: %s is not supported", testTool));
    }

    private List<String> getTestToolNames(Collection<Descriptor> testTools) {
        return testTools.stream().map(tool -> tool.getType().toString()).collect(Collectors.toList());
    }

    /**
     * Specs without a qualification type pass. Any exception from resolving the type string, and
     * an unregistered type, both become XltValidationException.
     */
    private void checkQualification(BaseTestSpecification testSpecification) {

        if (!testSpecification.hasQualificationType()) {
            return;
        }

        String qualificationType = testSpecification.getQualificationType();

        boolean exists;

        try {
            exists = DescriptorRegistry.exists(Type.valueOf(qualificationType));
        } catch (Exception e) {
            throw new XltValidationException(e.getMessage());
        }

        if (!exists) {
            throw new XltValidationException("Qualification type: %s does not exist", qualificationType);
        }

    }

    /**
     * Finds results stored under the spec by ancestor id and sorts them by QualificationResult's
     * natural order. Callers take the last element as the latest.
     */
    public List<QualificationResult> getQualificationResults(BaseTestSpecification testSpecification) {
        SearchParameters parameters = new SearchParameters();
        parameters.setType(Type.valueOf(QualificationResult.class));
        parameters.setAncestor(testSpecification.getId());
        parameters.setDepth(1);

        List<QualificationResult> qualificationResults = repository.listEntities(parameters);
        Collections.sort(qualificationResults);
        return qualificationResults;
    }

    /**
     * Starts from a PASSED result and merges in each child's last result in turn. A child with no
     * results ends the scan at once with a lone FAILED result giving the reason. The returned list
     * always holds exactly one element.
     */
    private List<QualificationResult> getSuperSetQualificationResult(TestSpecificationSet testSpecificationSet) {
        QualificationResult result = QualificationResult.newInstance(testSpecificationSet, UUID.randomUUID().toString());
        result.setResult(QualificationResult.Result.PASSED);

        for (BaseTestSpecification testSpec : testSpecificationSet.getAllChildren()) {
            List<QualificationResult> childResults = getQualificationResults(testSpec);
            if (childResults.isEmpty()) {
                result = new QualificationResult();
                result.setResult(QualificationResult.Result.FAILED);
                result.addFailureReason("Not all children have a result");
                return Collections.singletonList(result);
            } else {
                // get the last one from this list. they are sorted
                result = QualificationResult.merge(result, childResults.get(childResults.size() - 1));
            }
        }
        return Collections.singletonList(result);

    }


    /**
     * A set always yields one merged result, so absent is returned only for a non-set spec with no
     * stored results.
     */
    public Optional<QualificationResult> getLatestQualificationResult(BaseTestSpecification testSpec) {

        List<QualificationResult> qualificationResults = (testSpec instanceof TestSpecificationSet) ? getSuperSetQualificationResult((TestSpecificationSet) testSpec) :
                getQualificationResults(testSpec);

        return qualificationResults.isEmpty() ? Optional.absent() : Optional.of(qualificationResults.get(qualificationResults.size() - 1));
    }


    /**
     * Plain create, with no extra checks in this method.
     */
    public void addQualificationResult(QualificationResult qualificationResult) {
        repository.create(qualificationResult);
    }
}
