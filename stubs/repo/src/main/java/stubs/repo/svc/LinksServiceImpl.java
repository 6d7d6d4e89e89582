// Stand-in for the repository host: site links as lnk:link nodes in the site's "links" container.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Creates site links as nodes of the link type in the site's links container, creating that
 * container on first use. It lists links by reading those nodes back through toLinkInfo.
 */
public class LinksServiceImpl implements LinksService {

    public static final String LINKS_COMPONENT = "links";

    public static final QName ASPECT_INTERNAL_LINK = QName.createQName(LinksModel.LINKS_MODEL_URL, "internal");

    private NodeService nodeService;
    private SiteService siteService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }


    @Override
    public synchronized LinkInfo createLink(String siteShortName, String title, String description, String url, boolean internal) {
        NodeRef container = siteService.hasContainer(siteShortName, LINKS_COMPONENT)
                ? siteService.getContainer(siteShortName, LINKS_COMPONENT)
                : siteService.createContainer(siteShortName, LINKS_COMPONENT, null, null);
        String name = "link-" + System.currentTimeMillis();
        while (nodeService.getChildByName(container, ContentModel.ASSOC_CONTAINS, name) != null) {
            name = name + "-1";
        }
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        props.put(LinksModel.PROP_TITLE, title);
        props.put(LinksModel.PROP_DESCRIPTION, description);
        props.put(LinksModel.PROP_URL, url);
        NodeRef link = nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), LinksModel.TYPE_LINK, props).getChildRef();
        if (internal) {
            nodeService.addAspect(link, ASPECT_INTERNAL_LINK, null);
        }
        return toLinkInfo(link);
    }

    @Override
    public PagingResults<LinkInfo> listLinks(String siteShortName, PagingRequest paging) {
        final List<LinkInfo> links = new ArrayList<LinkInfo>();
        NodeRef container = siteService.getContainer(siteShortName, LINKS_COMPONENT);
        if (container != null) {
            List<ChildAssociationRef> children = nodeService.getChildAssocs(container);
            int skip = paging.getSkipCount();
            for (ChildAssociationRef child : children) {
                if (!LinksModel.TYPE_LINK.equals(nodeService.getType(child.getChildRef()))) {
                    continue;
                }
                if (skip > 0) {
                    skip--;
                    continue;
                }
                if (links.size() >= paging.getMaxItems()) {
                    break;
                }
                links.add(toLinkInfo(child.getChildRef()));
            }
        }
        return new PagingResults<LinkInfo>() {
            @Override
            public List<LinkInfo> getPage() {
                return links;
            }
        };
    }

    private LinkInfo toLinkInfo(NodeRef link) {
        return new LinkInfoImpl(link, (String) nodeService.getProperty(link, ContentModel.PROP_NAME),
                (String) nodeService.getProperty(link, LinksModel.PROP_TITLE),
                (String) nodeService.getProperty(link, LinksModel.PROP_DESCRIPTION),
                (String) nodeService.getProperty(link, LinksModel.PROP_URL), nodeService.hasAspect(link, ASPECT_INTERNAL_LINK));
    }
}
