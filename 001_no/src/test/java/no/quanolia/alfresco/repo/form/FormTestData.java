package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;

import java.io.Serializable;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;

/** Input for the form tests: lists and items made through the form API, read back through the node service. */
final class FormTestData {

    private FormTestData() {
    }

    static NodeService nodeService() {
        return (NodeService) context().getBean("NodeService");
    }

    static QName qname(String prefixed) {
        return QName.createQName(prefixed, (NamespaceService) context().getBean("NamespaceService"));
    }

    static String companyHome() {
        Repository repository = (Repository) context().getBean("repositoryHelper");
        return AuthenticationUtil.runAsSystem(() -> repository.getCompanyHome().toString());
    }

    /** Creates a node of the type through the type form processor; answers its nodeRef. */
    static String create(String user, String type, String destination, JSONObject data) {
        data.put("alf_destination", destination);
        if (!data.has("prop_cm_name")) {
            data.put("prop_cm_name", unique("item"));
        }
        return formProcessor(user, "type", type, data).expect(200).json().getString("persistedObject");
    }

    /** A data list (dl:dataList) of items of the type, in company home. */
    static String list(String itemType) {
        return create(ADMIN, "dl:dataList", companyHome(), new JSONObject().put("prop_dl_dataListItemType", itemType));
    }

    static Serializable property(String nodeRef, String property) {
        return AuthenticationUtil.runAsSystem(() -> nodeService().getProperty(new NodeRef(nodeRef), qname(property)));
    }

    static void setProperty(String nodeRef, String property, Serializable value) {
        AuthenticationUtil.runAsSystem(() -> {
            nodeService().setProperty(new NodeRef(nodeRef), qname(property), value);
            return null;
        });
    }
}
