package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;

import java.io.Serializable;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;

/** Input for the form tests: lists and items made through the form API, read back through the node service. */
final class FormTestData {

    /**
     * Static helpers only; never instantiated.
     */
    private FormTestData() {
    }

    static NodeService nodeService() {
        return (NodeService) context().getBean("NodeService");
    }

    /**
     * Resolves a prefixed name such as "lysedl:generatedPdf" through the repository's namespace
     * service.
     */
    static QName qname(String prefixed) {
        return QName.createQName(prefixed, (NamespaceService) context().getBean("NamespaceService"));
    }

    static String companyHome() {
        Repository repository = (Repository) context().getBean("repositoryHelper");
        return AuthenticationUtil.runAsSystem(() -> repository.getCompanyHome().toString());
    }

    /** Creates a node of the type through the type form processor; answers its nodeRef. */
    static String create(String user, String type, String destination, JSONObject data) {
        // This writes into the caller's JSON object. A missing name is filled with a unique one,
        // so several items can share one destination without clashing on cm:name.
        data.put("alf_destination", destination);
        if (!data.has("prop_cm_name")) {
            data.put("prop_cm_name", unique("item"));
        }
        // persistedObject holds the new node's nodeRef as a string.
        return formProcessor(user, "type", type, data).expect(200).json().getString("persistedObject");
    }

    /** A data list (dl:dataList) of items of the type, in company home. */
    static String list(String itemType) {
        return create(ADMIN, "dl:dataList", companyHome(), new JSONObject().put("prop_dl_dataListItemType", itemType));
    }

    /** A new site of the preset, created by admin (the module sets it up); answers its short name. */
    static String site(String preset) {
        String site = unique(preset);
        createSite(ADMIN, site, site, preset, "PUBLIC");
        return site;
    }

    /** The list of the item type that the site's set-up made (e.g. Contractor's Documents), else a new one in the site. */
    static String siteList(String site, String itemType) {
        // Entries without a nodeRef are passed over. If no list of the type was made with the
        // site, a new list is created in the site's dataLists container.
        JSONArray lists = get(ADMIN, "/lyse/api/sitedatalists/" + site).expect(200).json().getJSONArray("items");
        for (int i = 0; i < lists.length(); i++) {
            JSONObject list = lists.getJSONObject(i);
            if (itemType.equals(list.optString("type")) && !list.isNull("nodeRef")) {
                return list.getString("nodeRef");
            }
        }
        SiteService siteService = (SiteService) context().getBean("SiteService");
        String container = AuthenticationUtil.runAsSystem(() -> siteService.getContainer(site, "dataLists").toString());
        return create(ADMIN, "dl:dataList", container, new JSONObject().put("prop_dl_dataListItemType", itemType));
    }

    /** The site's role group (e.g. SiteCompanyRep) as the short name the group API takes. */
    static String roleGroup(String site, String role) {
        SiteService siteService = (SiteService) context().getBean("SiteService");
        // The "GROUP_" prefix is cut off, so "GROUP_site_x_SiteCompanyRep" becomes
        // "site_x_SiteCompanyRep".
        return AuthenticationUtil.runAsSystem(() -> siteService.getSiteRoleGroup(site, role)).substring("GROUP_".length());
    }

    static Serializable property(String nodeRef, String property) {
        // Runs as system, so tests can read nodes that the acting user may not be able to see.
        return AuthenticationUtil.runAsSystem(() -> nodeService().getProperty(new NodeRef(nodeRef), qname(property)));
    }

    static void setProperty(String nodeRef, String property, Serializable value) {
        AuthenticationUtil.runAsSystem(() -> {
            nodeService().setProperty(new NodeRef(nodeRef), qname(property), value);
            return null;
        });
    }
}
