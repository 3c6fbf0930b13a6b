// Stand-in for the platform's CI type registry: only the members this project calls.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Fills itself on first use from the @Metadata classes under com.torrotro and from every
 * type-definitions.json on the class path (a JSON array of type definitions).
 */
public final class DescriptorRegistry {
    public static final String TYPE_DEFINITIONS = "type-definitions.json";
    private static final Logger LOG = LoggerFactory.getLogger(DescriptorRegistry.class);
    private static volatile Map<Type, Descriptor> descriptors;

    private DescriptorRegistry() {
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = all().get(type);
        if (descriptor == null) {
            throw new NotFoundException("Unknown type [%s]", type);
        }
        return descriptor;
    }

    public static Descriptor getDescriptor(String type) {
        return getDescriptor(Type.valueOf(type));
    }

    public static boolean exists(Type type) {
        return all().containsKey(type);
    }

    public static Collection<Descriptor> getDescriptors() {
        return Collections.unmodifiableCollection(all().values());
    }

    /**
     * Every type that has the given type among its supertypes, the type itself excluded.
     */
    public static Collection<Type> getSubtypes(Type type) {
        List<Type> subtypes = new ArrayList<>();
        for (Descriptor descriptor : all().values()) {
            if (descriptor.getSuperClasses().contains(type)) {
                subtypes.add(descriptor.getType());
            }
        }
        return subtypes;
    }

    private static Map<Type, Descriptor> all() {
        if (descriptors == null) {
            synchronized (DescriptorRegistry.class) {
                if (descriptors == null) {
                    Map<Type, Descriptor> loaded = new LinkedHashMap<>();
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    scanClasses(loaded, loader);
                    readTypeDefinitions(loaded, loader);
                    LOG.info("Registered {} CI types", loaded.size());
                    descriptors = loaded;
                }
            }
        }
        return descriptors;
    }

    @SuppressWarnings("unchecked")
    private static void scanClasses(Map<Type, Descriptor> loaded, ClassLoader loader) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return true;
            }
        };
        scanner.addIncludeFilter(new AnnotationTypeFilter(Metadata.class, false));
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
            try {
                Class<?> clazz = Class.forName(candidate.getBeanClassName(), false, loader);
                if (ConfigurationItem.class.isAssignableFrom(clazz)) {
                    register(loaded, fromClass((Class<? extends ConfigurationItem>) clazz));
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.warn("Skipping CI class {}: {}", candidate.getBeanClassName(), e.toString());
            }
        }
    }

    private static Descriptor fromClass(Class<? extends ConfigurationItem> clazz) {
        Metadata metadata = clazz.getAnnotation(Metadata.class);
        Type type = Type.valueOf(clazz);
        List<PropertyDescriptor> properties = new ArrayList<>();
        Class<?> c = clazz;
        do {
            List<PropertyDescriptor> declared = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Property.class)) {
                    declared.add(PropertyDescriptor.fromField(type, field));
                }
            }
            properties.addAll(0, declared);
            c = c.getSuperclass();
        } while (c != null && !c.isAnnotationPresent(Metadata.class));
        Type superType = c == null ? null : Type.valueOf(c);
        return new Descriptor(type, superType, clazz, metadata.label(), metadata.description(), metadata.virtual(),
                metadata.root(), properties, Collections.<Map<String, Object>>emptyList());
    }

    @SuppressWarnings("unchecked")
    private static void readTypeDefinitions(Map<Type, Descriptor> loaded, ClassLoader loader) {
        try {
            Enumeration<URL> resources = loader.getResources(TYPE_DEFINITIONS);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream in = url.openStream()) {
                    for (Map<String, Object> def : (List<Map<String, Object>>) new ObjectMapper().readValue(in, List.class)) {
                        Object properties = def.get("properties");
                        register(loaded, new Descriptor(Type.valueOf((String) def.get("type")), Type.valueOf((String) def.get("extends")),
                                null, (String) def.get("label"), (String) def.get("description"), false,
                                null, Collections.<PropertyDescriptor>emptyList(),
                                properties == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) properties));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + TYPE_DEFINITIONS, e);
        }
    }

    private static void register(Map<Type, Descriptor> loaded, Descriptor descriptor) {
        if (loaded.put(descriptor.getType(), descriptor) != null) {
            LOG.warn("Type {} is defined twice; the last definition wins", descriptor.getType());
        }
    }
}
