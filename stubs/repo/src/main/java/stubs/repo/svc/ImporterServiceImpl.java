// Stand-in for the repository host: imports the XML view format (nodes named by type, view:properties, view:aspects,
// view:associations with child nodes or view:reference, view:childName, view:acl) below a location. A content property
// given as contentUrl=classpath:<path>|mimetype=<type>|encoding=<encoding> gets that classpath file as its content.
// A top-level view:reference (view:pathref from the store root) imports its view:associations below that node; a
// cm:authorityContainer is a group and a cm:person a person (made, or found by name, with their cm:member children),
// and a site node gets its site groups as the site service gives them. ACLs are set once the whole view is in.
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
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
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

import stubs.repo.site.InMemorySiteService;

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
    private AuthorityService authorityService;
    private PersonService personService;
    private PermissionService permissionService;
    private InMemorySiteService siteService;

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setSiteService(InMemorySiteService siteService) {
        this.siteService = siteService;
    }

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
            if (isView(element, "reference")) {
                importer.importBelow(element, parent.getStoreRef());
            } else if (!VIEW_URI.equals(element.getNamespaceURI())) {
                QName assocType = location.getChildAssocType() != null ? location.getChildAssocType() : defaultAssocType(parent);
                importer.importNode(parent, assocType, element);
            }
        }
        importer.applyAcls();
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
        private final List<Runnable> acls = new ArrayList<Runnable>();

        Importer(ImporterBinding binding, ImporterProgress progress) {
            this.binding = binding;
            this.progress = progress;
        }

        /** A top-level view:reference: its associations' nodes are imported below the node at view:pathref. */
        void importBelow(Element reference, StoreRef store) {
            String pathRef = bind(reference.getAttributeNS(VIEW_URI, "pathref"));
            NodeRef target = RepoPaths.resolve(nodeService, namespaceService, store, pathRef);
            if (target == null) {
                throw new ImporterException("Reference target not found: " + pathRef);
            }
            for (Element part : children(reference)) {
                if (isView(part, "associations")) {
                    for (Element association : children(part)) {
                        for (Element child : children(association)) {
                            importNode(target, qname(association), child);
                        }
                    }
                }
            }
        }

        void applyAcls() {
            acls.forEach(Runnable::run);
        }

        /** Makes the group or person, or finds it by name, and adds its cm:member children to a group; answers its name. */
        private String importAuthority(Element element) {
            boolean group = dictionaryService.isSubClass(qname(element), ContentModel.TYPE_AUTHORITY_CONTAINER);
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            List<Element> members = new ArrayList<Element>();
            for (Element part : children(element)) {
                if (isView(part, "properties")) {
                    for (Element property : children(part)) {
                        props.put(qname(property), propertyValue(qname(property), property));
                    }
                } else if (isView(part, "associations")) {
                    for (Element association : children(part)) {
                        if (ContentModel.ASSOC_MEMBER.equals(qname(association))) {
                            members.addAll(children(association));
                        }
                    }
                }
            }
            String name = (String) props.get(group ? ContentModel.PROP_AUTHORITY_NAME : ContentModel.PROP_USERNAME);
            if (name == null) {
                throw new ImporterException((group ? "A group needs cm:authorityName" : "A person needs cm:userName"));
            }
            if (!group) {
                if (!personService.personExists(name)) {
                    personService.createPerson(props);
                }
                return name;
            }
            if (!authorityService.authorityExists(name)) {
                String displayName = (String) props.get(ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
                authorityService.createAuthority(AuthorityType.GROUP, authorityService.getShortName(name), displayName,
                        authorityService.getDefaultZones());
            }
            for (Element member : members) {
                String memberName = importAuthority(member);
                if (!authorityService.getContainedAuthorities(null, name, true).contains(memberName)) {
                    authorityService.addAuthority(name, memberName);
                }
            }
            return name;
        }

        /** view:acl: view:inherit="false" breaks inheritance; each view:ace gives view:authority view:permission. */
        private void importAcl(NodeRef nodeRef, Element acl) {
            if ("false".equals(acl.getAttributeNS(VIEW_URI, "inherit"))) {
                permissionService.setInheritParentPermissions(nodeRef, false);
            }
            for (Element ace : children(acl)) {
                String authority = null;
                String permission = null;
                for (Element part : children(ace)) {
                    if (isView(part, "authority")) {
                        authority = bind(part.getTextContent().trim());
                    } else if (isView(part, "permission")) {
                        permission = part.getTextContent().trim();
                    }
                }
                boolean allow = !AccessStatus.DENIED.toString().equals(ace.getAttributeNS(VIEW_URI, "access"));
                String who = authority;
                String what = permission;
                acls.add(() -> permissionService.setPermission(nodeRef, who, what, allow));
            }
        }

        void importNode(NodeRef parent, QName assocType, Element element) {
            QName type = qname(element);
            if (dictionaryService.isSubClass(type, ContentModel.TYPE_AUTHORITY_CONTAINER)
                    || dictionaryService.isSubClass(type, ContentModel.TYPE_PERSON)) {
                importAuthority(element);
                return;
            }
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            Map<QName, String> contents = new HashMap<QName, String>();
            List<QName> aspects = new ArrayList<QName>();
            List<Element> associations = new ArrayList<Element>();
            Element acl = null;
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
                } else if (isView(part, "acl")) {
                    acl = part;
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

            // An existing node is found by cm:name under cm:contains, or else by association type
            // and name, and is updated in place for a null, REPLACE_EXISTING or UPDATE_EXISTING
            // binding; the real importer matches existing nodes by node UUID under the UUID
            // binding, and for REMOVE_EXISTING or THROW_ON_COLLISION it removes the node or
            // throws, where this stub creates a second node.
            NodeRef nodeRef = existing(parent, assocType, assocQName, name);
            if (nodeRef != null && replaces()) {
                nodeService.addProperties(nodeRef, props);
            } else {
                nodeRef = nodeService.createNode(parent, assocType, assocQName, type, props).getChildRef();
                if (progress != null) {
                    progress.nodeCreated(nodeRef);
                }
            }
            // Site groups are made here through the in-memory site service; the real importer
            // makes no site groups, which the real site service creates when a site is created.
            if (dictionaryService.isSubClass(type, SiteModel.TYPE_SITE)) {
                siteService.addSiteGroups(nodeRef);
            }
            if (acl != null) {
                importAcl(nodeRef, acl);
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
            // Only classpath: content URLs are accepted, while the real importer can also read
            // content from an import package such as an ACP archive.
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
            // The target must already exist when this element is reached; the real importer binds
            // references once all nodes are imported, so a reference there may point forward in
            // the view.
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
                // A value that does not parse is kept as text with a warning, unlike the real
                // importer, whose type conversion fails on such a value.
                LOGGER.warn("Property " + name + " value " + text + " is not a " + dataType + "; kept as text");
                return text;
            }
        }
    }
}
