/*
 * Given a document or folder node, finds the data list items that point to it and reports the
 * Share data list URL, the item's type and whether that item is in a workflow, plus whether the
 * node lies under the Help folder. The work runs as the system user. Source associations are
 * gathered from many association types on the node itself, from attachment folders found above a
 * folder, and from sibling documents of a content node. Every collected item then writes the same
 * model keys, so the values that are returned come from the last item in the list.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.UrlUtil;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetSourceAssociatedDatalistItemWebScript extends DeclarativeWebScript implements InitializingBean {

    private NodeService nodeService;
    private SiteService siteService;
    private ProjectService projectService;
    private String shareUrl;
    private SysAdminParams sysAdminParams;
    private SearchService searchService;

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    /**
     * Returns the data list URL and source type of the data list item that the given document or folder is attached to,
     * whether that item is part of a workflow, and whether the node lies in the Help folder.
     * 
     * The node is passed as the HTTP-request parameter "nodeRef".
     */
    @Override
    protected Map<String, Object> executeImpl(final WebScriptRequest req, Status status, Cache cache) {

        // Runs as the system user, so the lookups below are not limited by the caller's own
        // permissions.
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Map<String, Object>>() {

            @Override
            public Map<String, Object> doWork() throws Exception {
                // Capacity 7 with load factor 1.0 holds the four model keys without the map ever
                // resizing.
                Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
                final String nodeRefString = req.getParameter("nodeRef");

                // if blank or null, return here.
                if (StringUtils.isEmpty(nodeRefString) || "null".equals(nodeRefString)) {
                    // A blank value or the literal text "null" gives empty defaults, without any
                    // repository lookup.
                    model.put("datalistUrl", "");
                    model.put("sourceType", "");
                    model.put("partOfWorkflow", false);
                    model.put("inHelpFolder", false);
                    return model;
                }
                // Checked before the NodeRef is built, so this entry stays in the model even when
                // the item loop returns early.
                model.put("inHelpFolder", inHelpFolder(nodeRefString));

                // Building a NodeRef from text that is not in store-ref/id form throws, which ends
                // the request.
                final NodeRef nodeRef = new NodeRef(nodeRefString);

                // collect datalist items where the documents of interest are part of
                List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
                // Each association type is queried separately, and every item that points to the
                // node by any of these types is appended to a single list, in the order given.
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_GENERIC_DOCUMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_DOCUMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_ENG_IFC_ATTACHMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_ENG_REDLINED_ATTACHMENT));

                // The node type decides which extra lookup applies: folders search their
                // ancestors, content nodes search their siblings, and other types get neither.
                QName nodeType = nodeService.getType(nodeRef);

                if (ContentModel.TYPE_FOLDER.equals(nodeType)) {
                    // collect data list items whose attachment folder contains this folder
                    sourceAssocs.addAll(ancestorHasSourceAssocToType(nodeRef, LyseDatalistModel.TYPE_NEC_LIST));
                    // Each call adds items only when the attachment folder that
                    // projectService.getNecRelatedParent resolves for this folder belongs to an
                    // item of the given type.
                    sourceAssocs.addAll(ancestorHasSourceAssocToType(nodeRef, LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL));
                    sourceAssocs.addAll(ancestorHasSourceAssocToType(nodeRef, LyseDatalistModel.TYPE_MCC_PACKAGES));
                    sourceAssocs.addAll(ancestorHasSourceAssocToType(nodeRef, LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES));
                    sourceAssocs.addAll(ancestorHasSourceAssocToType(nodeRef, LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY));
                    // Generic document lists use the ancestor walk over primary parents instead of
                    // projectService.
                    sourceAssocs.addAll(ancestorGetSourceAssocToType(nodeRef, LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST));
                } else if (ContentModel.TYPE_CONTENT.equals(nodeType)) {
                    // collect the datalist items that peer documents in the same folder are associated with
                    List<ChildAssociationRef> peers = nodeService.getChildAssocs(nodeService.getPrimaryParent(nodeRef).getParentRef());
                    // The children of the node's primary parent include the node itself; for each
                    // child with a civil MQ document source, only the first such association is
                    // added.
                    for (ChildAssociationRef peerNode : peers) {
                        if (!nodeService.getSourceAssocs(peerNode.getChildRef(), LyseModel.ASSOC_CIVIL_MQ_DOCUMENT).isEmpty()) {

                            sourceAssocs.add(nodeService.getSourceAssocs(peerNode.getChildRef(), LyseModel.ASSOC_CIVIL_MQ_DOCUMENT).get(0));
                        }
                    }
                }
                // Generated PDFs and replies are collected for every node type, after the
                // type-specific lookups.
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_GENERATED_PDF));
                sourceAssocs.addAll(nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_REPLIES));

                // The keys are overwritten on each pass, so with two items the URL, type and
                // workflow flag describe the second one.
                for (AssociationRef dlItem : sourceAssocs) {
                    final NodeRef datalistItem = dlItem.getSourceRef();
                    NodeRef datalist = null;
                    try {
                        datalist = nodeService.getPrimaryParent(datalistItem).getParentRef();
                    } catch (AccessDeniedException ade) {
                        // If the parent data list of any item cannot be read, the request answers
                        // with empty defaults at once, dropping values set for earlier items.
                        model.put("datalistUrl", "");
                        model.put("sourceType", "");
                        model.put("partOfWorkflow", false);
                        return model;
                    }
                    String datalistName = (String) nodeService.getProperty(datalist, ContentModel.PROP_NAME);
                    SiteInfo site = siteService.getSite(datalist);

                    // Builds the Share page URL from the site short name and the data list name;
                    // for example, site "proj" and list "issues" give
                    // "/page/site/proj/data-lists?list=issues" after the Share base URL.
                    String datalistUrl = shareUrl + "/page/site/" + site.getShortName() + "/data-lists" + "?list=" + datalistName;

                    // The item type is reported in prefixed form, such as a namespace prefix
                    // followed by a colon and the local name.
                    String sourceType = nodeService.getType(datalistItem).toPrefixString();
                    String workflowId = (String) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_WORKFLOW_ID);
                    ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(datalistItem,
                            LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);

                    QName type = nodeService.getType(datalistItem);

                    // An item counts as in a workflow if it has a non-blank current workflow id or
                    // any historical workflow id; only when both are missing is the flag false.
                    if (!StringUtils.isNotBlank(workflowId) && CollectionUtils.isEmpty(historicalWorkflowIds)) {
                        model.put("partOfWorkflow", false);
                    } else {
                        model.put("partOfWorkflow", true);
                    }

                    // Issue and interface action items in draft status are reported as not in a
                    // workflow, even when they have workflow ids.
                    if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(type) || LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(type)) {
                        // if draft of issue or interface action
                        String reviewStatus = (String) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_STATUS);
                        if (LyseDatalistModel.IssueStatus.DRAFT.getValue().equals(reviewStatus)) {
                            model.put("partOfWorkflow", false);
                        }
                    }
                    model.put("datalistUrl", datalistUrl);
                    model.put("sourceType", sourceType);

                }
                // With no associated items the loop never ran, so the defaults are set here.
                if (sourceAssocs.isEmpty()) {
                    model.put("datalistUrl", "");
                    model.put("sourceType", "");
                    model.put("partOfWorkflow", false);
                }
                return model;
            }
        });
    }

    /**
     * Walks up primary parents until one is the target of an attachment-folder association, then
     * returns those associations only if the first source item has the given type; a type mismatch
     * stops the walk and gives an empty list.
     */
    private List<AssociationRef> ancestorGetSourceAssocToType(NodeRef nodeRef, QName type) {
        NodeRef primaryParent = this.nodeService.getPrimaryParent(nodeRef).getParentRef();
        // The repository root has no parent, which ends the recursion when no ancestor is an
        // attachment folder.
        if (primaryParent != null) {
            List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(primaryParent, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
            if (sourceAssocs.isEmpty()) {
                return ancestorGetSourceAssocToType(primaryParent, type);
            } else {
                NodeRef datalistItem = sourceAssocs.get(0).getSourceRef();
                if (type.equals(nodeService.getType(datalistItem))) {
                    return sourceAssocs;
                }
            }
        }
        return new ArrayList<AssociationRef>();
    }

    /**
     * Looks at one folder only, the one returned by projectService.getNecRelatedParent, and
     * returns its attachment-folder associations when the first source item has the requested
     * type, or else an empty list.
     */
    protected Collection<? extends AssociationRef> ancestorHasSourceAssocToType(NodeRef nodeRef, QName type) {
        NodeRef necItemAttachmentFolder = projectService.getNecRelatedParent(nodeRef);

        if (necItemAttachmentFolder != null) {
            List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(necItemAttachmentFolder, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);

            if (!CollectionUtils.isEmpty(sourceAssocs)) {
                NodeRef datalistItem = sourceAssocs.get(0).getSourceRef();

                if (type.equals(nodeService.getType(datalistItem))) {
                    return sourceAssocs;
                }
            }
        }

        return Collections.emptyList();
    }

    public boolean inHelpFolder(String nodeRefString) {
        // escape the request value so it cannot break out of the quoted ID term
        String escapedNodeRef = nodeRefString.replace("\\", "\\\\").replace("'", "\\'");
        String folderHelpQuery = "(+PATH:'/app:company_home/app:dictionary/cm:Help//*' AND ID:'" + escapedNodeRef + "')";
        SearchParameters sp = new SearchParameters();
        // At most one hit is needed for the answer, so the 100-item limit does not affect the
        // result.
        sp.setMaxItems(100);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
        sp.setQuery(folderHelpQuery);

        ResultSet rs = searchService.query(sp);
        // The result set is closed in the finally block even if reading its length throws.
        try {
        return (rs.length() > 0);
        } finally {
            rs.close();
        }
    }

    /**
     * Runs after the setters and fails startup if the node or site service or the sysAdminParams
     * are missing; the Share URL is then derived from sysAdminParams, replacing any value given
     * through setShareUrl.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(nodeService, "You have to provide an instance of NodeService");
        Assert.notNull(siteService, "You have to provide an instance of SiteService");

        Assert.notNull(this.sysAdminParams, "You have to provide sysAdminParams");
        this.shareUrl = UrlUtil.getShareUrl(sysAdminParams);
        Assert.notNull(this.shareUrl, "Share URL could not be resolved");
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setSysAdminParams(SysAdminParams sysAdminParams) {
        this.sysAdminParams = sysAdminParams;
    }

}
