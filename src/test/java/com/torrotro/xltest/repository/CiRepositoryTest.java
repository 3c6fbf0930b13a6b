/*
 * Starts a ModeShape-backed JCR repository in a temporary folder and wires the project,
 * specification and dashboard repositories around it by hand, without an application context. It
 * then checks create, read, update, move and delete of projects and specifications, dashboard JSON
 * round trips, and that stored content outlives a restart. All repositories sit in static fields
 * built by start, so the tests share one store. Each test calls loadBasicData before its own work,
 * and the restart test calls stop and then start, which rebuilds every field over the same folder.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.jcr.ModeshapeConfiguration;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.DataLoader;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.serialize.CiDepth;
import com.torrotro.xltest.serialize.CiJsonMessageBodyReader;
import com.torrotro.xltest.serialize.CiJsonMessageBodyWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CiRepositoryTest {
    /**
     * The folder lives for the whole class, so content written before a restart is still there
     * afterwards.
     */
    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();

    private static ModeShapeRepositoryFactoryBean factory;
    private static RepositoryService repository;
    private static DataLoader dataLoader;
    private static ProjectRepository projects;
    private static TestSpecificationRepository specifications;
    private static DashboardRepository dashboards;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the repository is configured, pointing xlt.data at the class-wide folder.
        System.setProperty("xlt.data", data.getRoot().getCanonicalPath());
        XlRepositoryConfig config = new XlRepositoryConfig("xlt", () -> "admin".toCharArray(), new RepositoryConfigurationSource("repository.json"));
        factory = new ModeShapeRepositoryFactoryBean(new ModeshapeConfiguration("test", null, null), config);
        // afterPropertiesSet starts the factory; getObject below is only called after it.
        factory.afterPropertiesSet();
        // The encrypter is a process-wide singleton initialised here, so getInstance below returns
        // a ready instance.
        PasswordEncrypter.init(DeployitKeys.getPasswordEncryptionKey("keyStorePassword"));
        JcrTemplate jcrTemplate = new JcrTemplate(factory.getObject(), config.credentials().get());
        // Every repository built below works through this validating wrapper rather than the JCR
        // service directly.
        repository = new ValidatingRepository(new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance(), null), new Validator());
        // A proxy stands in for the event store and every method returns null. Calls with an
        // object result see null, and one with a primitive result would throw
        // NullPointerException.
        EventRepository events = (EventRepository) Proxy.newProxyInstance(CiRepositoryTest.class.getClassLoader(),
                new Class<?>[]{EventRepository.class}, (proxy, method, args) -> null);
        // This one accepts the tool name used below.
        TestToolRepository testTools = new TestToolRepository() {
            @Override
            public List<Descriptor> getTestToolConfigurations() {
                return Collections.singletonList(DescriptorRegistry.getDescriptor("xlt.TestToolConfiguration"));
            }
        };
        // Construction order follows constructor arguments: dashboards feed specifications, and
        // specifications feed projects.
        dataLoader = new DataLoader(repository, null, events);
        dashboards = new DashboardRepository(repository);
        specifications = new TestSpecificationRepository(repository, dashboards, testTools, events);
        projects = new ProjectRepository(repository, specifications);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The restart test relies on this shutting the store down before start reopens it.
        factory.destroy();
    }

    @Test
    public void projectWithSpecificationsAndSetIsCreatedReadUpdatedMovedAndDeleted() {
        dataLoader.loadBasicData();
        String p1 = createProject("First").getName();
        PassiveTestSpecification a = (PassiveTestSpecification) projects.createSpecificationForProject(p1, specification(p1, "a"));
        PassiveTestSpecification b = (PassiveTestSpecification) projects.createSpecificationForProject(p1, specification(p1, "b"));
        TestSpecificationSet set = TestSpecificationSet.newInstance(Synthetic.createSpecificationForProjectId(p1, "set"));
        set.setTitle("Both");
        set.setTestSpecifications(Arrays.<BaseTestSpecification>asList(a, b));
        projects.createSpecificationForProject(p1, set);
        // Stored under run name run1, which later checks find at the specification's id plus
        // /run1.
        QualificationResult result = QualificationResult.newInstance(a, "run1");
        result.setResult(QualificationResult.Result.PASSED);
        specifications.addQualificationResult(result);

        TestSpecificationSet readSet = (TestSpecificationSet) specifications.getSpecificationForProject(p1, "set");
        // The set is read back with members in insertion order and resolved to full objects, so a
        // member's title is available.
        assertEquals(Arrays.asList(a.getId(), b.getId()), ids(readSet.getTestSpecifications()));
        assertEquals("Spec a", readSet.getTestSpecifications().get(0).getTitle());
        // getById takes the short name alone.
        assertEquals("xlt.TestToolConfiguration", ((PassiveTestSpecification) specifications.getById("b")).getTestToolName());
        // Listing gives specifications in creation order, the set last.
        assertEquals(Arrays.asList(a.getId(), b.getId(), set.getId()), ids(projects.getTestSpecifications(p1)));
        assertEquals(QualificationResult.Result.PASSED, specifications.getLatestQualificationResult(a).get().getResult());
        try {
            repository.create(a);
            fail("an existing id was created again");
        } catch (ItemAlreadyExistsException expected) {
        }

        Project read = projects.getProject(p1);
        // The $token read before the update must differ after it, so the update issues a new
        // token.
        String token = read.get$token();
        read.setTitle("First, renamed");
        projects.update(read);
        Project updated = projects.getProject(p1);
        assertEquals("First, renamed", updated.getTitle());
        assertNotEquals(token, updated.get$token());

        String p2 = createProject("Second").getName();
        // Moving empties p1 and rewrites the set's member references to the new ids; the stored
        // result moves with a.
        projects.moveAllTestSpecifications(p1, p2);
        assertTrue(projects.getTestSpecifications(p1).isEmpty());
        TestSpecificationSet movedSet = (TestSpecificationSet) specifications.getSpecificationForProject(p2, "set");
        assertEquals(Arrays.asList(Synthetic.createSpecificationForProjectId(p2, "a"), Synthetic.createSpecificationForProjectId(p2, "b")),
                ids(movedSet.getTestSpecifications()));
        assertTrue(repository.exists(Synthetic.createSpecificationForProjectId(p2, "a") + "/run1"));

        // Deleting p2 also removes the result stored beneath its specification, while p1 stays
        // listed.
        projects.delete(p2, false);
        assertFalse(repository.exists(Synthetic.createProjectId(p2)));
        assertFalse(repository.exists(Synthetic.createSpecificationForProjectId(p2, "a") + "/run1"));
        List<String> left = projects.getProjects().stream().map(Project::getName).collect(Collectors.toList());
        assertTrue(left.contains(p1) && !left.contains(p2));
    }

    @Test
    public void dashboardIsReadBackWithItsTilesAndSurvivesTheJsonWriterAndReader() throws Exception {
        dataLoader.loadBasicData();
        String p = createProject("Dashboards").getName();
        PassiveTestSpecification spec = (PassiveTestSpecification) projects.createSpecificationForProject(p, specification(p, "shown"));
        Dashboard dashboard = DescriptorRegistry.getDescriptor("xlt.Dashboard").newInstance("");
        dashboard.setTitle("Overview");
        dashboard.setDashboardTiles(Arrays.asList(tile("one", spec), tile("two", spec)));
        dashboards.create(dashboard);

        Dashboard read = dashboards.getById(dashboard.getId());
        assertEquals(Arrays.asList("one", "two"), read.getDashboardTiles().stream().map(DashboardTile::getTitle).collect(Collectors.toList()));
        assertEquals("Spec shown", read.getDashboardTiles().get(1).getTestSpecification().getTitle());
        // Counts every dashboard in the shared store, so this holds only while no other test
        // creates one.
        assertEquals(1, dashboards.getAll().size());

        // The annotations of the CiDepth(1) marker method are handed to the reader and writer the
        // way JAX-RS passes method annotations.
        Annotation[] depthOne = CiRepositoryTest.class.getDeclaredMethod("depthOne").getAnnotations();
        String json = write(read, depthOne);
        // Reads through a RepositoryAdapter so the referenced specification can be resolved from
        // the store.
        ConfigurationItem back = new CiJsonMessageBodyReader(new RepositoryAdapter(repository, null, null))
                .readFrom((Class) Dashboard.class, Dashboard.class, depthOne, null, null, new ByteArrayInputStream(json.getBytes("UTF-8")));
        assertEquals(read, back);
        // Writing the read-back object again must give the same JSON, so the round trip loses
        // nothing at this depth.
        assertEquals(json, write(back, depthOne));
        assertEquals("Spec shown", ((Dashboard) back).getDashboardTiles().get(0).getTestSpecification().getTitle());
    }

    @Test
    public void contentSurvivesARestartAndBasicDataIsLoadedOnce() throws Exception {
        dataLoader.loadBasicData();
        String id = createProject("Kept").getId();
        // Closes and reopens the store over the same folder and rebuilds every repository field.
        stop();
        start();
        // The data is already there, so loading basic data reports false.
        assertFalse(dataLoader.loadBasicData());
        assertEquals("Kept", ((Project) repository.read("/" + id)).getTitle());
    }

    /**
     * Carries only the CiDepth annotation for the JSON test; nothing calls it.
     */
    @CiDepth(1)
    private void depthOne() {
    }

    private static String write(Object ci, Annotation[] annotations) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Media type and headers are null since the writer is called directly, outside a request.
        new CiJsonMessageBodyWriter().writeTo(ci, ci.getClass(), ci.getClass(), annotations, null, null, out);
        return out.toString("UTF-8");
    }

    private static Project createProject(String title) {
        Project project = Project.newProject();
        project.setTitle(title);
        // Returns the stored project, whose name serves as the project segment of later ids.
        return projects.createProject(project);
    }

    private static PassiveTestSpecification specification(String project, String name) {
        PassiveTestSpecification spec = PassiveTestSpecification.newTestSpecification(Synthetic.createSpecificationForProjectId(project, name));
        spec.setTitle("Spec " + name);
        spec.setTestToolName("xlt.TestToolConfiguration");
        return spec;
    }

    private static DashboardTile tile(String title, BaseTestSpecification spec) {
        DashboardTile tile = DescriptorRegistry.getDescriptor("xlt.DashboardTile").newInstance("");
        tile.setTitle(title);
        tile.setTestSpecification(spec);
        return tile;
    }

    /**
     * Keeps list order, so assertions compare order as well as content.
     */
    private static List<String> ids(List<? extends ConfigurationItem> items) {
        return items.stream().map(ConfigurationItem::getId).collect(Collectors.toList());
    }
}
