// Stand-in for the repository host: the data dictionary, filled from content model files.
package stubs.repo.dictionary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;

public class DictionaryServiceImpl implements DictionaryService {

    private final Set<QName> models = Collections.newSetFromMap(new ConcurrentHashMap<QName, Boolean>());
    private final Map<QName, ClassDef> classes = new ConcurrentHashMap<QName, ClassDef>();
    private final Map<QName, PropertyDef> properties = new ConcurrentHashMap<QName, PropertyDef>();
    private final Map<QName, AssocDef> associations = new ConcurrentHashMap<QName, AssocDef>();
    private final Map<QName, ConstraintDef> constraints = new ConcurrentHashMap<QName, ConstraintDef>();
    private final Map<QName, DataTypeDef> dataTypes = new ConcurrentHashMap<QName, DataTypeDef>();

    /**
     * Registers only fifteen built-in types, so getDataType gives null in this stub for other data
     * types that Alfresco's dictionary model defines, such as d:period, d:path, d:childassocref
     * and d:assocref.
     */
    public DictionaryServiceImpl() {
        addDataType(DataTypeDefinition.ANY, "java.lang.Object");
        addDataType(DataTypeDefinition.TEXT, "java.lang.String");
        // Maps d:mltext to java.lang.String in this stub, unlike Alfresco, whose dictionary model
        // gives it org.alfresco.service.cmr.repository.MLText as its Java class.
        addDataType(DataTypeDefinition.MLTEXT, "java.lang.String");
        addDataType(DataTypeDefinition.CONTENT, "org.alfresco.service.cmr.repository.ContentData");
        addDataType(DataTypeDefinition.INT, "java.lang.Integer");
        addDataType(DataTypeDefinition.LONG, "java.lang.Long");
        addDataType(DataTypeDefinition.FLOAT, "java.lang.Float");
        addDataType(DataTypeDefinition.DOUBLE, "java.lang.Double");
        addDataType(DataTypeDefinition.DATE, "java.util.Date");
        addDataType(DataTypeDefinition.DATETIME, "java.util.Date");
        addDataType(DataTypeDefinition.BOOLEAN, "java.lang.Boolean");
        addDataType(DataTypeDefinition.QNAME, "org.alfresco.service.namespace.QName");
        addDataType(DataTypeDefinition.NODE_REF, "org.alfresco.service.cmr.repository.NodeRef");
        addDataType(DataTypeDefinition.CATEGORY, "org.alfresco.service.cmr.repository.NodeRef");
        addDataType(DataTypeDefinition.LOCALE, "java.util.Locale");
    }

    private void addDataType(QName name, String javaClassName) {
        dataTypes.put(name, new DataTypeDef(name, javaClassName));
    }

    /** Reads a model file; a model already loaded (by name) is skipped. Returns the model name or null. */
    public QName loadModel(InputStream in) {
        try {
            return new ModelReader(this).read(in);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read model: " + e.getMessage(), e);
        }
    }

    boolean markModelLoaded(QName modelName) {
        return models.add(modelName);
    }

    public Collection<QName> getAllModels() {
        return Collections.unmodifiableSet(models);
    }

    void addClass(ClassDef classDef) {
        classes.put(classDef.getName(), classDef);
    }

    void addProperty(PropertyDef property) {
        properties.put(property.getName(), property);
    }

    void addAssociation(AssocDef assoc) {
        associations.put(assoc.getName(), assoc);
    }

    void addConstraint(ConstraintDef constraint) {
        constraints.put(constraint.getName(), constraint);
    }

    NamespacePrefixResolver getNamespaces() {
        return NamespaceServiceImpl.getShared();
    }

    ClassDef getClassDef(QName name) {
        return name == null ? null : classes.get(name);
    }

    @Override
    public ClassDefinition getClass(QName name) {
        return getClassDef(name);
    }

    @Override
    public TypeDefinition getType(QName name) {
        ClassDef c = getClassDef(name);
        return c instanceof TypeDefinition ? (TypeDefinition) c : null;
    }

    @Override
    public AspectDefinition getAspect(QName name) {
        ClassDef c = getClassDef(name);
        return c instanceof AspectDefinition ? (AspectDefinition) c : null;
    }

    @Override
    public PropertyDefinition getProperty(QName propertyName) {
        return propertyName == null ? null : properties.get(propertyName);
    }

    @Override
    public Map<QName, PropertyDefinition> getPropertyDefs(QName className) {
        ClassDef c = getClassDef(className);
        return c == null ? null : c.getProperties();
    }

    @Override
    public AssociationDefinition getAssociation(QName associationName) {
        return associationName == null ? null : associations.get(associationName);
    }

    @Override
    public ConstraintDefinition getConstraint(QName constraintName) {
        return constraintName == null ? null : constraints.get(constraintName);
    }

    @Override
    public DataTypeDefinition getDataType(QName name) {
        return name == null ? null : dataTypes.get(name);
    }

    /** True if the class is the other class or descends from it. */
    @Override
    public boolean isSubClass(QName className, QName ofClassName) {
        if (className == null || ofClassName == null) {
            return false;
        }
        Set<QName> seen = new LinkedHashSet<QName>();
        for (QName current = className; current != null && seen.add(current);) {
            if (current.equals(ofClassName)) {
                return true;
            }
            ClassDef c = classes.get(current);
            current = c == null ? null : c.getParentName();
        }
        return false;
    }

    /** With follow, every type descending from the type, the type itself included; else its direct sub-types. */
    @Override
    public Collection<QName> getSubTypes(QName superType, boolean follow) {
        return subClasses(superType, follow, false);
    }

    public Collection<QName> getSubAspects(QName superAspect, boolean follow) {
        return subClasses(superAspect, follow, true);
    }

    private Collection<QName> subClasses(QName superClass, boolean follow, boolean aspects) {
        Set<QName> result = new LinkedHashSet<QName>();
        for (ClassDef c : classes.values()) {
            if (c.isAspect() != aspects) {
                continue;
            }
            if (follow ? isSubClass(c.getName(), superClass) : superClass.equals(c.getParentName())) {
                result.add(c.getName());
            }
        }
        return result;
    }

    @Override
    public Collection<QName> getAllTypes() {
        Collection<QName> result = new ArrayList<QName>();
        for (ClassDef c : classes.values()) {
            if (!c.isAspect()) {
                result.add(c.getName());
            }
        }
        return result;
    }

    @Override
    public Collection<QName> getAllAspects() {
        Collection<QName> result = new ArrayList<QName>();
        for (ClassDef c : classes.values()) {
            if (c.isAspect()) {
                result.add(c.getName());
            }
        }
        return result;
    }

    /** The class and its mandatory aspects, followed through the aspects' own mandatory aspects. */
    public Set<QName> getMandatoryAspects(QName className) {
        Set<QName> result = new LinkedHashSet<QName>();
        collectMandatoryAspects(className, result);
        return result;
    }

    private void collectMandatoryAspects(QName className, Set<QName> result) {
        ClassDef c = getClassDef(className);
        if (c == null) {
            return;
        }
        for (AspectDefinition aspect : c.getDefaultAspects(true)) {
            if (result.add(aspect.getName())) {
                collectMandatoryAspects(aspect.getName(), result);
            }
        }
    }

    @Override
    public String getMessage(String messageKey) {
        return I18NUtil.getMessage(messageKey);
    }
}
