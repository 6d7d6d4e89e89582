// Stand-in for the repository host: names of the site model.
package org.alfresco.repo.site;

import org.alfresco.service.namespace.QName;

public interface SiteModel
{
    String SITE_MODEL_URL = "http://www.alfresco.org/model/site/1.0";

    QName TYPE_SITE = QName.createQName(SITE_MODEL_URL, "site");
    QName PROP_SITE_PRESET = QName.createQName(SITE_MODEL_URL, "sitePreset");
    QName PROP_SITE_VISIBILITY = QName.createQName(SITE_MODEL_URL, "siteVisibility");

    String SITE_MANAGER = "SiteManager";
    String SITE_COLLABORATOR = "SiteCollaborator";
    String SITE_CONTRIBUTOR = "SiteContributor";
    String SITE_CONSUMER = "SiteConsumer";
}
