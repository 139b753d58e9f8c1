package com.ds.apollo.er.crawler.dfs;

import com.ds.apollo.er.crawler.ext.datamodel.api.CompoundAnnotation;
import com.ds.apollo.er.crawler.ext.datamodel.api.DefaultValue;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Annotation;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.AttributeDefinition;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.ClassDefinition;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Converts the crawler's data model ({@link com.ds.apollo.er.crawler.ext.datamodel.api}) to the Data Factory's data
 * model ({@link ClassDefinition} and the like).
 */
public final class DataModelConverter {

    /**
     * Converts a class definition of the crawler's data model.
     * <p>
     * The Data Factory class is named by the class external id, the fully qualified name that the items of the class
     * and {@code DeleteClass} events use; an attribute's type is the attribute definition's parent, its structure the
     * name of its {@link com.ds.apollo.er.crawler.ext.datamodel.api.Structure}; an annotation is named by its class'
     * simple name, but a {@link CompoundAnnotation} by its own name, and a {@link DefaultValue} carries its value.
     * @param classExternalId the fully qualified name of the class
     * @param classDefinition the class definition of the crawler's data model
     * @return the Data Factory class definition
     */
    public static ClassDefinition transformClassDefinitionToDataModelClassDefinition(final String classExternalId,
        final com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition classDefinition) {
        Strings.requireNotNullOrEmpty(classExternalId, "classExternalId");
        Objects.requireNonNull(classDefinition, "classDefinition");
        final ClassDefinition dfsClassDefinition = new ClassDefinition();
        dfsClassDefinition.setName(classExternalId);
        dfsClassDefinition.setDescription(classDefinition.getDescription());
        dfsClassDefinition.setAbstract(classDefinition.getAbstractClass());
        if (classDefinition.getParents() != null) {
            dfsClassDefinition.setParents(new ArrayList<>(classDefinition.getParents()));
        }
        dfsClassDefinition.setAnnotations(transformAnnotations(classDefinition.getAnnotations()));
        if (classDefinition.getAttributeDefinitions() != null) {
            final List<AttributeDefinition> dfsAttributeDefinitions = new ArrayList<>();
            for (final com.ds.apollo.er.crawler.ext.datamodel.api.AttributeDefinition attributeDefinition : classDefinition.getAttributeDefinitions()) {
                dfsAttributeDefinitions.add(transformAttributeDefinition(attributeDefinition));
            }
            dfsClassDefinition.setAttributes(dfsAttributeDefinitions);
        }
        return dfsClassDefinition;
    }

    private static AttributeDefinition transformAttributeDefinition(final com.ds.apollo.er.crawler.ext.datamodel.api.AttributeDefinition attributeDefinition) {
        final AttributeDefinition dfsAttributeDefinition = new AttributeDefinition();
        dfsAttributeDefinition.setName(attributeDefinition.getName());
        dfsAttributeDefinition.setDescription(attributeDefinition.getDescription());
        dfsAttributeDefinition.setType(attributeDefinition.getParent());
        dfsAttributeDefinition.setStructure((attributeDefinition.getStructure() != null) ? attributeDefinition.getStructure().name() : null);
        dfsAttributeDefinition.setTypeParameter(attributeDefinition.getTypeParameter());
        dfsAttributeDefinition.setAnnotations(transformAnnotations(attributeDefinition.getAnnotations()));
        return dfsAttributeDefinition;
    }

    private static List<Annotation> transformAnnotations(final List<com.ds.apollo.er.crawler.ext.datamodel.api.Annotation> annotations) {
        if (annotations == null) {
            return null;
        }
        final List<Annotation> dfsAnnotations = new ArrayList<>();
        for (final com.ds.apollo.er.crawler.ext.datamodel.api.Annotation annotation : annotations) {
            final Annotation dfsAnnotation = new Annotation();
            if (annotation instanceof CompoundAnnotation) {
                dfsAnnotation.setName(((CompoundAnnotation) annotation).getName());
            } else {
                dfsAnnotation.setName(annotation.getClass().getSimpleName());
                if (annotation instanceof DefaultValue) {
                    dfsAnnotation.setValue(((DefaultValue) annotation).getValue());
                }
            }
            dfsAnnotations.add(dfsAnnotation);
        }
        return dfsAnnotations;
    }

    private DataModelConverter() {
        // utility class
    }

}
