/*
 * Script extension that gives repository scripts helpers for site lock checks, version checks,
 * renaming without clashes, comment folders, activity posting and building search clauses. Several
 * methods run as the system user so that site, lock and naming lookups do not depend on the
 * caller's permissions. Every service is injected through a setter, and the methods that use a
 * service assume its setter has been called. getTextFields(NodeRef, String) reads the item type of
 * a data list and hands it to getTextFields(String, String). That method collects the text
 * properties of the type and its default aspects and joins them into one required OR clause.
 */
package no.quanolia.alfresco.repo.script;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseLockService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.site.SiteServiceImpl;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.UrlUtil;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class ScriptHelper extends BaseScopableProcessorExtension {

    private LyseActivityService lyseActivityService;
    private NodeService nodeService;
    private LyseCommentService lyseCommentService;
    private ServiceRegistry serviceRegistry;
    private LyseLockService lyseLockService;
    private ProjectService projectService;
    private LockService lockService;
    /**
     * Kept as the implementation class; the setter casts whatever SiteService it receives, so a
     * different implementation fails with a ClassCastException at injection.
     */
    private SiteServiceImpl siteService;

    public void setLyseLockService(LyseLockService lyseLockService){
        this.lyseLockService = lyseLockService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = (SiteServiceImpl) siteService;
    }

    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    public String getShareUrl(){
        // The Share base URL is built from the system admin parameters, not from the current
        // request.
        final String shareUrl = UrlUtil.getShareUrl(serviceRegistry.getSysAdminParams());
        return shareUrl;
    }

    public boolean isSiteLocked(final ScriptNode node){
        // Runs as system so the site and its lock status can be read even when the caller cannot
        // see the site node.
        return AuthenticationUtil.runAsSystem(new RunAsWork<Boolean>() {
            @Override
            public Boolean doWork() {
                SiteInfo site = siteService.getSite(node.getNodeRef());

                // Returns false only when the node lies in a site and that site's node has no
                // lock; a node outside any site, or any lock status other than NO_LOCK, gives
                // true.
                if (site != null){
                    if (lockService.getLockStatus(site.getNodeRef()) == LockStatus.NO_LOCK){
                        return false;
                    }
                }

                return true;
            }
        });
    }

    public boolean canLock(ScriptNode node){
        return lyseLockService.canLock(node.getNodeRef());
    }

    /**
     * A null node or a node with no current version gives false; only a current version of type
     * MAJOR gives true.
     */
    public boolean isMajorVersion(ScriptNode node) {
        if (node != null) {
            Version currentVersion = serviceRegistry.getVersionService().getCurrentVersion(node.getNodeRef());
            if (currentVersion != null && currentVersion.getVersionType() == VersionType.MAJOR) {
                return true;
            }
        }
        return false;
    }

    public void setNameSafe(final ScriptNode node, final String filename) {
        // Runs as system so the parent and its children can be read regardless of the caller's
        // rights.
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // The project service works out a name from filename among the children of the
                // node's primary parent under cm:contains, and that result, not filename itself,
                // is set on the node.
                String newName = projectService.getUniqueChildName(
                        nodeService.getPrimaryParent(node.getNodeRef()).getParentRef(),
                        ContentModel.ASSOC_CONTAINS,
                        filename);
                node.setName(newName);
                return null;
            }
        });
    }

    public boolean canUnlock(ScriptNode node){
        return lyseLockService.canUnlock(node.getNodeRef());
    }

    public ScriptNode createCommentsFolder(ScriptNode node, String commentTopic){
        NodeRef createCommentsFolder = lyseCommentService.createCommentsFolder(node.getNodeRef(), commentTopic);
        // The new folder is wrapped with this extension's scope so it can be returned straight to
        // the calling script.
        return new ScriptNode(createCommentsFolder, this.serviceRegistry, getScope());
    }

    /**
     * Expects a working copy: it follows cm:original to the source document, then the CDL document
     * association back to the data list item, and posts a new-revision activity on that item.
     * Nothing is posted if either association is missing.
     */
    public void postUploadNewRevisionActivity(final ScriptNode node){
        final NodeRef attachmentWorkingCopyNodeRef = node.getNodeRef();
        if(attachmentWorkingCopyNodeRef != null){
            // Find original node
            List<AssociationRef> originalTargetAssocs = nodeService.getTargetAssocs(attachmentWorkingCopyNodeRef, ContentModel.ASSOC_ORIGINAL);
            NodeRef originalNodeRef = null;
            // If more than one association exists, the loop keeps the last target returned.
            for (AssociationRef originalTargetAssoc : originalTargetAssocs) {
                originalNodeRef = originalTargetAssoc.getTargetRef();
            }
            if(originalNodeRef != null){
                // Find corresponding cdl document
                List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(originalNodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
                NodeRef cdlNodeRef = null;
                for (AssociationRef sourceAssoc : sourceAssocs) {
                    cdlNodeRef = sourceAssoc.getSourceRef();
                }
                if(cdlNodeRef != null){
                    // Post activity
                    int id = (Integer) nodeService.getProperty(cdlNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
                    lyseActivityService.addDatalistItemActivity(cdlNodeRef, id, "no.quanolia.datalist.cdl-new-revision", false);
                }
            }
        }
    }

    public void setNodeService(NodeService nodeService){
        this.nodeService = nodeService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService){
        this.lyseActivityService = lyseActivityService;
    }

    public void setLyseCommentService(LyseCommentService lyseCommentService) {
        this.lyseCommentService = lyseCommentService;
    }

    /**
     * Builds a required search clause that matches searchText against every text property of the
     * given data list type. Example: for type property cm:title and search text a&b it yields
     * +(cm\:title:"*a&amp;b*" OR cm\:title:"*a&b*"). A blank type, blank text, unknown type or a
     * type with no text properties gives an empty string.
     */
    public String getTextFields(String datalistType, String searchText) {
        String result = "";
        // Both the HTML-escaped and the raw text are searched, so values stored either way match.
        String escapedText = HtmlUtils.htmlEscape(searchText);
        if (StringUtils.isNotBlank(datalistType) && StringUtils.isNotBlank(escapedText)) {
            Set<QName> properties = new HashSet<QName>();
            DictionaryService dictionaryService = this.serviceRegistry.getDictionaryService();
            // datalistType is a prefixed name such as prefix:localName, resolved through the
            // namespace service.
            TypeDefinition datalistTypeDef = dictionaryService.getType(
                    QName.createQName(
                            datalistType,
                            this.serviceRegistry.getNamespaceService()
                            )
                    );
            if (datalistTypeDef != null) {
                properties = getProperties(datalistTypeDef);
            }
            if (properties.size() > 0){
                Set<QName> textProperties = new HashSet<QName>();
                for (QName property : properties) {
                    // Only properties whose data type is d:text are kept, so dates, numbers and
                    // other types never get a wildcard term.
                    if (this.serviceRegistry.getDictionaryService().getProperty(property).getDataType().getName().equals(DataTypeDefinition.TEXT)) {
                        textProperties.add(property);
                    }
                }
                if(textProperties.size() > 0){
                    StringBuilder sb = new StringBuilder();
                    Iterator<QName> iterator = textProperties.iterator();
                    while(iterator.hasNext()){
                        QName property = iterator.next();
                        // Properties from the system model namespace are skipped.
                        if(!property.getNamespaceURI().equals("http://www.alfresco.org/model/system/1.0")){
                            // Add lowercase HTML-escaped search text
                            String lowercaseSearchText = escapedText.toLowerCase();
                            // The OR separator is written before each further term, so a skipped
                            // property leaves no trailing " OR " behind the previous term.
                            if(sb.length() > 0){
                                sb.append(" OR ");
                            }
                            // The colon in the prefixed name is backslash-escaped so the query
                            // parser reads prefix:name as one field name, not as a field
                            // separator.
                            sb.append(property.toPrefixString().replace(":", "\\:"));
                            // Backslashes and double quotes in the search text are backslash-escaped
                            // so they stay inside the quoted term.
                            sb.append(String.format(":\"*%s*\"", lowercaseSearchText.replace("\\", "\\\\").replace("\"", "\\\"")));
                            sb.append(" OR ");
                            // Add lowercase unescaped search text
                            lowercaseSearchText = searchText.toLowerCase();
                            sb.append(property.toPrefixString().replace(":", "\\:"));
                            sb.append(String.format(":\"*%s*\"", lowercaseSearchText.replace("\\", "\\\\").replace("\"", "\\\"")));
                        }
                    }
                    result = sb.toString();
                }
            }
        }

        // Wrapping in +( ... ) makes at least one of the OR terms mandatory when the string is
        // appended to a larger query; the spaces on each side let it be concatenated directly.
        if(result.trim().length() > 0) result = " +(" + result + ") ";

        return result;
    }

    /**
     * Returns an empty string for blank text, a null or missing node, or a data list with no item
     * type set; otherwise it delegates with the list's item type.
     */
    public String getTextFields(NodeRef datalist, String searchText) {
        String result = "";

        if (StringUtils.isNotBlank(searchText) && datalist != null && nodeService.exists(datalist)) {
            String datalistType = (String) nodeService.getProperty(datalist, DataListModel.PROP_DATALIST_ITEM_TYPE);
            if (StringUtils.isNotBlank(datalistType)) {
                result = getTextFields(datalistType, searchText);
            }
        }

        return result;
    }

    /**
     * Collects the properties of the class and, recursively, of its default aspects and their
     * default aspects; the set removes duplicates that several aspects share.
     */
    private Set<QName> getProperties(ClassDefinition classDefinition) {
        HashSet<QName> properties = new HashSet<QName>();
        properties.addAll(classDefinition.getProperties().keySet());
        for (AspectDefinition aspectDefinition : classDefinition.getDefaultAspects()) {
            properties.addAll(getProperties(aspectDefinition));
        }
        return properties;
    }
}
