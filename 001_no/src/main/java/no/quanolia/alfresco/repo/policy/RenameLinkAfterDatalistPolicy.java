/*
 * When a data list's title changes, finds links in the same site whose URL ends in that list's
 * name and copies the new title into those links. It runs at commit as the system user. It looks
 * up the site's links container by name and matches each link by the text after the last equals
 * sign in its URL.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class RenameLinkAfterDatalistPolicy extends AbstractPolicy implements InitializingBean, NodeServicePolicies.OnUpdatePropertiesPolicy {

    SiteService siteService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs the parent initialization before checking siteService and binding the handler.
        super.afterPropertiesSet();
        Assert.notNull(siteService, "You must provide an instance of siteService.");
        policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, DataListModel.TYPE_DATALIST,
                new JavaBehaviour(this, "onUpdateProperties", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

    @Override
    public void onUpdateProperties(final NodeRef nodeRef, final Map<QName, Serializable> before, final Map<QName, Serializable> after) {
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
        {
            @Override
            public Void doWork() throws Exception
            {
                String name = (String) RenameLinkAfterDatalistPolicy.this.nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
                // The item type is read from the new property values, so a list whose type is
                // empty after the update is skipped.
                String datalistType = (String) after.get(DataListModel.PROP_DATALIST_ITEM_TYPE);
                // Proceeds only if the title changed, the node is not the one named DataLists, and
                // it has an item type.
                if (RenameLinkAfterDatalistPolicy.this.propertyChanged(ContentModel.PROP_TITLE, before, after) && !StringUtils.equals(name, "DataLists") && StringUtils.isNotEmpty(datalistType)) {
                    String title = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE);
                    // This assumes the list is in a site; otherwise site is null and the call
                    // throws. A site with no "links" child is skipped.
                    SiteInfo site = siteService.getSite(nodeRef);
                    // Looks for a child named links under the site node through a contains
                    // association.
                    NodeRef links = nodeService.getChildByName(site.getNodeRef(), ContentModel.ASSOC_CONTAINS, "links");
                    if (links == null) {
                        return null;
                    }
                    for (ChildAssociationRef link : nodeService.getChildAssocs(links)) {
                        String lnkTitle = (String) nodeService.getProperty(link.getChildRef(), LinksModel.PROP_URL);
                        // For example, a URL ending in list=abc123 yields abc123. With no equals
                        // sign, lastIndexOf returns -1, the substring starts at 0, and the whole
                        // trimmed URL is compared. Each link must have a URL, since a null value
                        // cannot be searched.
                        lnkTitle = lnkTitle.substring(lnkTitle.lastIndexOf("=") + 1).trim();
                        if (StringUtils.equals(lnkTitle, name)) {
                            // Only links whose extracted text equals the list's cm:name are
                            // retitled; the others keep their titles.
                            nodeService.setProperty(link.getChildRef(), LinksModel.PROP_TITLE, title);
                        }
                    }
                }
                return null;
            }

        }, AuthenticationUtil.getSystemUserName());

    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
}
