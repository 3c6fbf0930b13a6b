/*
 * Checks the type system through the domain classes, the descriptor registry, QualificationService
 * and Validator. It checks the defaults that new instances carry, the types that back virtual
 * types and types known only from definitions, and that the qualification list matches the
 * registry. The last test validates a specification whose required title is unset and then sets
 * it.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.api.v1.dto.QualificationResponse;
import com.torrotro.xltest.service.QualificationService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TypeSystemTest {

    @Test
    public void newInstanceCarriesTheDefaultsOfItsType() {
        // A new project starts with an empty title, not null.
        Project project = Project.newProject(Synthetic.createProjectId("a"));
        assertEquals("", project.getTitle());

        PassiveTestSpecification spec = PassiveTestSpecification.newTestSpecification(Synthetic.createSpecificationForProjectId("a", "s"));
        assertEquals(Type.valueOf("xlt.PassiveTestSpecification"), spec.getType());
        // The passive specification type counts as a BaseTestSpecification subtype.
        assertTrue(spec.getType().instanceOf(Type.valueOf(BaseTestSpecification.class)));
        // The project id is taken from the specification id, so "a" and "s" give back project "a".
        assertEquals(Synthetic.createProjectId("a"), spec.getProjectId());

        TestSpecificationSet set = TestSpecificationSet.newInstance("Configuration/Projects/a/set");
        // A new set starts with an empty member list and has no showCaseData property.
        assertEquals(Collections.emptyList(), set.getTestSpecifications());
        assertFalse(set.hasProperty("showCaseData"));

        // A type that only the type definitions declare is created as its nearest class.
        PassiveTestSpecification showCase = Type.valueOf("xlt.ShowCaseTestSpecification").getDescriptor().newInstance("Configuration/Projects/a/show");
        // showCaseData is TRUE by default for this type; the instance is still typed as a base
        // specification.
        assertEquals(Boolean.TRUE, showCase.getProperty("showCaseData"));
        assertTrue(showCase.getType().instanceOf(Type.valueOf("xlt.BaseTestSpecification")));
    }

    @Test
    public void qualificationsAndReportsAreDescribedAsTheirCallersExpect() {
        Type qualification = Type.valueOf("xlt.Qualification");
        // Only non-virtual qualification subtypes are expected. Both lists are sorted, so the
        // order in which the service returns them does not matter.
        List<String> expected = DescriptorRegistry.getSubtypes(qualification).stream()
                .filter(type -> !type.getDescriptor().isVirtual()).map(Type::toString).sorted().collect(Collectors.toList());
        List<QualificationResponse> responses = new QualificationService().getAllQualifications();
        // Guards against both sides being empty, which would make the equality check below pass
        // trivially.
        assertTrue(expected.contains("xlt.DefaultFunctionalTestsQualifier"));
        assertEquals(expected, responses.stream().map(QualificationResponse::getQualificationType).sorted().collect(Collectors.toList()));
        QualificationResponse functional = new QualificationService().generateResponse("xlt.DefaultFunctionalTestsQualifier");
        // The response and a fresh instance both give the single category "functional".
        assertEquals(Collections.singleton("functional"), functional.getApplicableCategories());
        Qualification instance = Qualification.getQualificationFor("xlt.DefaultFunctionalTestsQualifier");
        assertEquals(Collections.singleton("functional"), instance.getProperty("applicableCategories"));

        Descriptor report = Type.valueOf(Report.class).getDescriptor();
        // Report is virtual, yet its descriptor still supplies property defaults.
        assertTrue(report.isVirtual());
        assertEquals(Collections.singleton("functional"), (Set<?>) report.getPropertyDescriptor("applicableCategories").getDefaultValue());
        assertEquals(Boolean.TRUE, report.getPropertyDescriptor("visibleOnTestSpecificationLevel").getDefaultValue());
        // Report gets scriptLocation from ScriptedConfigurationItem, which is among its super
        // classes.
        assertTrue(report.getSuperClasses().contains(Type.valueOf(ScriptedConfigurationItem.class)));
        assertTrue(report.getPropertyDescriptor("scriptLocation") != null);
    }

    @Test
    public void validatorRefusesACiWithARequiredPropertyUnset() {
        PassiveTestSpecification spec = PassiveTestSpecification.newTestSpecification("Configuration/Projects/a/s");
        // The tool is set but the title is left unset, so title is the only missing required
        // property.
        spec.setTestToolName("xlt.JUnit");
        try {
            new Validator().validateCi(spec);
            fail();
        } catch (Validator.ValidationsFailedException e) {
            // The exception carries the checked entity, and the messages are stored on the item
            // itself; exactly one names "title".
            assertEquals(spec, e.getEntity());
            List<String> unset = spec.get$validationMessages().stream().map(ValidationMessage::getPropertyName).collect(Collectors.toList());
            assertEquals(Collections.singletonList("title"), unset);
        }
        spec.setTitle("A title");
        // With the title set, validation passes and leaves the item with no messages.
        new Validator().validateCi(spec);
        assertTrue(spec.get$validationMessages().isEmpty());
    }
}
