// Stand-in for the repository host: reads a content model file into the dictionary.
package stubs.repo.dictionary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.namespace.QName;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ModelReader {

    private final DictionaryServiceImpl dictionary;
    private final Map<String, String> prefixes = new HashMap<String, String>();
    private String modelKey;
    private int anonymousConstraints;

    ModelReader(DictionaryServiceImpl dictionary) {
        this.dictionary = dictionary;
    }

    /** Reads the model; returns its name, or null if a model of that name was loaded before. */
    QName read(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element model = factory.newDocumentBuilder().parse(in).getDocumentElement();
        for (Element ns : children(child(model, "namespaces"), "namespace")) {
            prefixes.put(ns.getAttribute("prefix"), ns.getAttribute("uri"));
            NamespaceServiceImpl.register(ns.getAttribute("prefix"), ns.getAttribute("uri"));
        }
        for (Element ns : children(child(model, "imports"), "import")) {
            prefixes.put(ns.getAttribute("prefix"), ns.getAttribute("uri"));
        }
        QName modelName = resolve(model.getAttribute("name"));
        if (!dictionary.markModelLoaded(modelName)) {
            return null;
        }
        modelKey = model.getAttribute("name").replace(':', '_');
        // A model's own data-types section is not read here, so types it declares stay unknown to
        // getDataType; the repository registers them.
        for (Element c : children(child(model, "constraints"), "constraint")) {
            readConstraint(c, null);
        }
        for (Element t : children(child(model, "types"), "type")) {
            readClass(new ClassDef.TypeDef(dictionary, modelKey, resolve(t.getAttribute("name"))), t);
        }
        for (Element a : children(child(model, "aspects"), "aspect")) {
            readClass(new ClassDef.AspectDef(dictionary, modelKey, resolve(a.getAttribute("name"))), a);
        }
        return modelName;
    }

    private void readClass(ClassDef classDef, Element e) {
        classDef.setTitle(text(child(e, "title")));
        classDef.setDescription(text(child(e, "description")));
        String parent = text(child(e, "parent"));
        if (parent != null) {
            classDef.setParentName(resolve(parent));
        }
        for (Element p : children(child(e, "properties"), "property")) {
            PropertyDef property = new PropertyDef(classDef, resolve(p.getAttribute("name")));
            property.title = text(child(p, "title"));
            property.description = text(child(p, "description"));
            String type = text(child(p, "type"));
            if (type != null) {
                property.dataTypeName = resolve(type);
            }
            property.mandatory = "true".equals(text(child(p, "mandatory")));
            property.multiValued = "true".equals(text(child(p, "multiple")));
            property.defaultValue = text(child(p, "default"));
            for (Element c : children(child(p, "constraints"), "constraint")) {
                property.constraintNames.add(readConstraint(c, property.getName()));
            }
            classDef.ownProperties.put(property.getName(), property);
            dictionary.addProperty(property);
        }
        Element associations = child(e, "associations");
        if (associations != null) {
            for (Element a : elements(associations)) {
                boolean isChild = "child-association".equals(localName(a));
                if (!isChild && !"association".equals(localName(a))) {
                    continue;
                }
                AssocDef assoc = new AssocDef(classDef, resolve(a.getAttribute("name")), isChild);
                assoc.title = text(child(a, "title"));
                Element target = child(a, "target");
                if (target != null) {
                    String targetClass = text(child(target, "class"));
                    assoc.targetClassName = targetClass == null ? null : resolve(targetClass);
                    assoc.targetMandatory = "true".equals(text(child(target, "mandatory")));
                    String many = text(child(target, "many"));
                    assoc.targetMany = many == null || "true".equals(many);
                }
                classDef.ownAssociations.put(assoc.getName(), assoc);
                dictionary.addAssociation(assoc);
            }
        }
        // Only default and mandatory are read from an override. Constraints inside an override are
        // ignored here, while the repository applies them to the overridden property.
        for (Element o : children(child(e, "overrides"), "property")) {
            ClassDef.PropertyOverride override = new ClassDef.PropertyOverride();
            override.defaultValue = text(child(o, "default"));
            String mandatory = text(child(o, "mandatory"));
            override.mandatory = mandatory == null ? null : Boolean.valueOf(mandatory);
            classDef.overrides.put(resolve(o.getAttribute("name")), override);
        }
        for (Element a : children(child(e, "mandatory-aspects"), "aspect")) {
            classDef.mandatoryAspectNames.add(resolve(text(a)));
        }
        dictionary.addClass(classDef);
    }

    /** Reads a named or inline constraint, or resolves a reference; returns the constraint's name. */
    private QName readConstraint(Element c, QName propertyName) {
        String ref = c.getAttribute("ref");
        if (!ref.isEmpty()) {
            return resolve(ref);
        }
        QName name;
        if (!c.getAttribute("name").isEmpty()) {
            name = resolve(c.getAttribute("name"));
        } else {
            name = QName.createQName(propertyName.getNamespaceURI(),
                    propertyName.getLocalName() + "_anon_" + anonymousConstraints++);
        }
        String shortName = name.toPrefixString(dictionary.getNamespaces());
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (Element p : children(c, "parameter")) {
            Element list = child(p, "list");
            if (list != null) {
                List<String> values = new ArrayList<String>();
                for (Element v : children(list, "value")) {
                    String value = v.getTextContent();
                    values.add(value == null ? "" : value.trim());
                }
                parameters.put(p.getAttribute("name"), values);
            } else {
                parameters.put(p.getAttribute("name"), text(child(p, "value")));
            }
        }
        String type = c.getAttribute("type");
        Constraint constraint;
        if (ListOfValuesConstraint.CONSTRAINT_TYPE.equals(type)) {
            ListOfValuesConstraint lov = new ListOfValuesConstraint();
            lov.setShortName(shortName);
            @SuppressWarnings("unchecked")
            List<String> allowed = (List<String>) parameters.get("allowedValues");
            if (allowed != null) {
                lov.setAllowedValues(allowed);
            }
            Object caseSensitive = parameters.get("caseSensitive");
            if (caseSensitive != null) {
                lov.setCaseSensitive(Boolean.parseBoolean(caseSensitive.toString()));
            }
            constraint = lov;
        } else {
            // REGEX, MINMAX and LENGTH constraints are kept only as a type and parameters. The
            // repository builds and initialises a checking constraint class for each of them.
            constraint = new ParameterConstraint(type, shortName, parameters);
        }
        dictionary.addConstraint(new ConstraintDef(name, constraint));
        return name;
    }

    private QName resolve(String prefixed) {
        String s = prefixed.trim();
        if (s.startsWith("{")) {
            return QName.createQName(s);
        }
        int colon = s.indexOf(':');
        String prefix = colon < 0 ? "" : s.substring(0, colon);
        String uri = prefixes.get(prefix);
        if (uri == null) {
            uri = dictionary.getNamespaces().getNamespaceURI(prefix);
        }
        if (uri == null) {
            throw new IllegalArgumentException("Unknown namespace prefix in model " + modelKey + ": " + prefixed);
        }
        return QName.createQName(uri, s.substring(colon + 1));
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        if (parent == null) {
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : elements(parent)) {
            if (name.equals(localName(e))) {
                list.add(e);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        if (e == null) {
            return null;
        }
        String s = e.getTextContent();
        return s == null ? null : s.trim();
    }
}
