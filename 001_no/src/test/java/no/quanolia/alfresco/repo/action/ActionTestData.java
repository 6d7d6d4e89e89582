package no.quanolia.alfresco.repo.action;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;

/** Input for the action tests: an item created through the form API in the site's list of the item type. */
final class ActionTestData {

    private static final QName ITEM_TYPE = QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataListItemType");

    private ActionTestData() {
    }

    static String item(String site, String type) {
        String list = AuthenticationUtil.runAsSystem(() -> {
            NodeService nodeService = (NodeService) context().getBean("NodeService");
            NamespaceService namespaceService = (NamespaceService) context().getBean("NamespaceService");
            SiteService siteService = (SiteService) context().getBean("SiteService");
            for (ChildAssociationRef child : nodeService.getChildAssocs(siteService.getContainer(site, "dataLists"))) {
                Object itemType = nodeService.getProperty(child.getChildRef(), ITEM_TYPE);
                if (type.equals(itemType) || QName.createQName(type, namespaceService).toString().equals(String.valueOf(itemType))) {
                    return child.getChildRef().toString();
                }
            }
            throw new AssertionError("No " + type + " list in " + site);
        });
        JSONObject data = new JSONObject().put("alf_destination", list).put("prop_cm_name", unique("item"));
        return formProcessor(ADMIN, "type", type, data).expect(200).json().getString("persistedObject");
    }
}
