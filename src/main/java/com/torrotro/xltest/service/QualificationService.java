/*
 * Lists the non-virtual qualification types registered as subtypes of xlt.Qualification in the
 * descriptor registry, keeping only those whose applicableCategories default value is a
 * Collection. Each kept type is turned into a response with its type name, description, categories
 * and label.
 */
package com.torrotro.xltest.service;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xltest.api.v1.dto.QualificationResponse;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class QualificationService {

    public List<QualificationResponse> getAllQualifications() {
        String genericQualification = "xlt.Qualification";

        Descriptor genericQualificationDescriptor = DescriptorRegistry.getDescriptor(genericQualification);
        Collection<Type> subtypes = DescriptorRegistry.getSubtypes(genericQualificationDescriptor.getType());

        // Keeping only types whose applicableCategories default is a Collection means the cast in
        // generateResponse holds for every name produced here.
        List<String> qualificationNames = subtypes.stream()
                .filter(eachQualificationType -> !eachQualificationType.getDescriptor().isVirtual())
                .filter(filterForQualifications())
                .map((eachQualificationType) -> eachQualificationType.toString())
                .collect(Collectors.toList());

        return qualificationNames.stream()
                .map(qualName -> generateResponse(qualName))
                .collect(Collectors.toList());
    }

    /**
     * Being public, this can be called with any type name. A type whose applicableCategories
     * default is not a Collection fails the unchecked cast with ClassCastException.
     */
    public QualificationResponse generateResponse(String name) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(name);
        return new QualificationResponse(descriptor.getType().toString(), descriptor.getDescription(), (Collection<String>) descriptor.getPropertyDescriptor("applicableCategories").getDefaultValue(), descriptor.getLabel());
    }

    private Predicate<Type> filterForQualifications(){
        // Returns a test on a type's descriptor. It passes only when the default value of
        // applicableCategories is a Collection, which is false for a null default.
        return eachQualificationType -> {
            PropertyDescriptor propertyDescriptor = eachQualificationType.getDescriptor().getPropertyDescriptor("applicableCategories");
            Object defaultValue = propertyDescriptor.getDefaultValue();
            return defaultValue instanceof Collection;
        };
    }
}
