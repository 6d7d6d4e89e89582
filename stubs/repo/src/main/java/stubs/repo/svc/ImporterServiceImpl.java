// Stand-in for the repository host: imports the XML view format (nodes named by type, view:properties, view:aspects,
// view:associations with child nodes or view:reference, view:childName) below a location. A content property given as
// contentUrl=classpath:<path>|mimetype=<type>|encoding=<encoding> gets that classpath file as its content.
package stubs.repo.svc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterException;
import org.alfresco.service.cmr.view.ImporterProgress;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImporterServiceImpl implements ImporterService {

    private static final Log LOGGER = LogFactory.getLog(ImporterServiceImpl.class);

    public static final String VIEW_URI = "http://www.alfresco.org/view/repository/1.0";

    private static final String CONTENT_URL = "contentUrl=";
    private static final String CLASSPATH = "classpath:";

    private static final Pattern BINDING_KEY = Pattern.compile("\\$\\{([^}]+)\\}");

    private NodeService nodeService;
    private NamespaceService namespaceService;
    private DictionaryService dictionaryService;
    private ContentService contentService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    @Override
    public void importView(Reader viewReader, Location location, ImporterBinding binding, ImporterProgress progress) {
        Document document = parse(viewReader);
        NodeRef parent = location.getNodeRef() != null
                ? RepoPaths.resolve(nodeService, namespaceService, location.getNodeRef(), location.getPath())
                : RepoPaths.resolve(nodeService, namespaceService, location.getStoreRef(), location.getPath());
        if (parent == null) {
            throw new ImporterException("Import location not found: " + location.getStoreRef() + " " + location.getPath());
        }
        Element root = document.getDocumentElement();
        if (!VIEW_URI.equals(root.getNamespaceURI()) || !"view".equals(root.getLocalName())) {
            throw new ImporterException("Not an XML view: root element " + root.getTagName());
        }
        Importer importer = new Importer(binding, progress);
        for (Element element : children(root)) {
            if (VIEW_URI.equals(element.getNamespaceURI())) {
                continue;
            }
            QName assocType = location.getChildAssocType() != null ? location.getChildAssocType() : defaultAssocType(parent);
            importer.importNode(parent, assocType, element);
        }
    }

    private QName defaultAssocType(NodeRef parent) {
        return dictionaryService.isSubClass(nodeService.getType(parent), ContentModel.TYPE_CATEGORY)
                ? ContentModel.ASSOC_SUBCATEGORIES : ContentModel.ASSOC_CONTAINS;
    }

    private static Document parse(Reader viewReader) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(viewReader));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ImporterException("Failed to read XML view: " + e.getMessage(), e);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static QName qname(Element element) {
        return QName.createQName(element.getNamespaceURI(), element.getLocalName());
    }

    private static boolean isView(Element element, String localName) {
        return VIEW_URI.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
    }

    private class Importer {

        private final ImporterBinding binding;
        private final ImporterProgress progress;

        Importer(ImporterBinding binding, ImporterProgress progress) {
            this.binding = binding;
            this.progress = progress;
        }

        void importNode(NodeRef parent, QName assocType, Element element) {
            QName type = qname(element);
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            Map<QName, String> contents = new HashMap<QName, String>();
            List<QName> aspects = new ArrayList<QName>();
            List<Element> associations = new ArrayList<Element>();
            for (Element part : children(element)) {
                if (isView(part, "properties")) {
                    for (Element property : children(part)) {
                        QName name = qname(property);
                        Serializable value = propertyValue(name, property);
                        if (isContent(name) && value instanceof String && ((String) value).startsWith(CONTENT_URL)) {
                            contents.put(name, (String) value);
                        } else {
                            props.put(name, value);
                        }
                    }
                } else if (isView(part, "aspects")) {
                    for (Element aspect : children(part)) {
                        aspects.add(qname(aspect));
                    }
                } else if (isView(part, "associations")) {
                    associations.addAll(children(part));
                }
            }
            String name = (String) props.get(ContentModel.PROP_NAME);
            String childName = element.getAttributeNS(VIEW_URI, "childName");
            QName assocQName;
            if (childName != null && !childName.isEmpty()) {
                assocQName = QName.createQName(bind(childName), namespaceService);
            } else if (name != null) {
                assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name));
            } else {
                assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, type.getLocalName());
            }

            NodeRef nodeRef = existing(parent, assocType, assocQName, name);
            if (nodeRef != null && replaces()) {
                nodeService.addProperties(nodeRef, props);
            } else {
                nodeRef = nodeService.createNode(parent, assocType, assocQName, type, props).getChildRef();
                if (progress != null) {
                    progress.nodeCreated(nodeRef);
                }
            }
            for (Map.Entry<QName, String> content : contents.entrySet()) {
                writeContent(nodeRef, content.getKey(), content.getValue());
            }
            for (QName aspect : aspects) {
                if (!nodeService.hasAspect(nodeRef, aspect)) {
                    nodeService.addAspect(nodeRef, aspect, null);
                }
            }
            for (Element association : associations) {
                QName associationType = qname(association);
                for (Element target : children(association)) {
                    if (isView(target, "reference")) {
                        importReference(nodeRef, associationType, target);
                    } else {
                        importNode(nodeRef, associationType, target);
                    }
                }
            }
        }

        private boolean isContent(QName name) {
            PropertyDefinition definition = dictionaryService.getProperty(name);
            return definition != null && "content".equals(definition.getDataType().getName().getLocalName());
        }

        /** Writes the classpath file named by contentUrl=classpath:...|mimetype=...|encoding=... */
        private void writeContent(NodeRef nodeRef, QName name, String value) {
            Map<String, String> parts = new HashMap<String, String>();
            for (String part : value.trim().split("\\|")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    parts.put(part.substring(0, equals), part.substring(equals + 1));
                }
            }
            String url = parts.get("contentUrl");
            if (!url.startsWith(CLASSPATH)) {
                throw new ImporterException("Only classpath content can be imported: " + url);
            }
            String path = url.substring(CLASSPATH.length());
            InputStream in = ImporterServiceImpl.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                throw new ImporterException("Content not found on the classpath: " + path);
            }
            ContentWriter writer = contentService.getWriter(nodeRef, name, true);
            if (parts.containsKey("mimetype")) {
                writer.setMimetype(parts.get("mimetype"));
            }
            if (parts.containsKey("encoding")) {
                writer.setEncoding(parts.get("encoding"));
            }
            writer.putContent(in);
        }

        private void importReference(NodeRef source, QName assocType, Element reference) {
            String pathRef = reference.getAttributeNS(VIEW_URI, "pathref");
            String idRef = reference.getAttributeNS(VIEW_URI, "idref");
            NodeRef target = null;
            if (pathRef != null && !pathRef.isEmpty()) {
                target = NodeRef.isNodeRef(pathRef) ? new NodeRef(pathRef)
                        : RepoPaths.resolve(nodeService, namespaceService, source.getStoreRef(), bind(pathRef));
            } else if (idRef != null && !idRef.isEmpty()) {
                target = new NodeRef(source.getStoreRef(), idRef);
            }
            if (target == null || !nodeService.exists(target)) {
                throw new ImporterException("Reference target not found: " + (pathRef != null && !pathRef.isEmpty() ? pathRef : idRef));
            }
            nodeService.createAssociation(source, target, assocType);
        }

        private boolean replaces() {
            ImporterBinding.UUID_BINDING uuidBinding = binding == null ? null : binding.getUUIDBinding();
            return uuidBinding == null || uuidBinding == ImporterBinding.UUID_BINDING.REPLACE_EXISTING
                    || uuidBinding == ImporterBinding.UUID_BINDING.UPDATE_EXISTING;
        }

        private NodeRef existing(NodeRef parent, QName assocType, QName assocQName, String name) {
            if (name != null && ContentModel.ASSOC_CONTAINS.equals(assocType)) {
                return nodeService.getChildByName(parent, assocType, name);
            }
            for (ChildAssociationRef child : nodeService.getChildAssocs(parent)) {
                if (assocType.equals(child.getTypeQName()) && assocQName.equals(child.getQName())) {
                    return child.getChildRef();
                }
            }
            return null;
        }

        private Serializable propertyValue(QName name, Element property) {
            List<Element> values = new ArrayList<Element>();
            for (Element child : children(property)) {
                if (isView(child, "values")) {
                    values.addAll(children(child));
                } else if (isView(child, "value")) {
                    values.add(child);
                }
            }
            if (values.isEmpty()) {
                return convert(name, bind(property.getTextContent()));
            }
            ArrayList<Serializable> list = new ArrayList<Serializable>();
            for (Element value : values) {
                list.add(convert(name, bind(value.getTextContent())));
            }
            return list;
        }

        private String bind(String text) {
            if (text == null || binding == null) {
                return text;
            }
            Matcher matcher = BINDING_KEY.matcher(text);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                String value = binding.getValue(matcher.group(1));
                matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
            }
            matcher.appendTail(out);
            return out.toString();
        }

        private Serializable convert(QName name, String text) {
            PropertyDefinition definition = dictionaryService.getProperty(name);
            if (definition == null || text == null) {
                return text;
            }
            String dataType = definition.getDataType().getName().getLocalName();
            String value = text.trim();
            try {
                switch (dataType) {
                case "boolean":
                    return Boolean.valueOf(value);
                case "int":
                    return Integer.valueOf(value);
                case "long":
                    return Long.valueOf(value);
                case "float":
                    return Float.valueOf(value);
                case "double":
                    return Double.valueOf(value);
                case "date":
                case "datetime":
                    return value.isEmpty() ? null : ISO8601DateFormat.parse(value);
                case "qname":
                    return QName.createQName(value, namespaceService);
                case "noderef":
                    return value.isEmpty() ? null : new NodeRef(value);
                default:
                    return text;
                }
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Property " + name + " value " + text + " is not a " + dataType + "; kept as text");
                return text;
            }
        }
    }
}
