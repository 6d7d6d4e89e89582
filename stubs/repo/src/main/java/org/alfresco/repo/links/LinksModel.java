// Stand-in for the repository host: the links content model names.
package org.alfresco.repo.links;

import org.alfresco.service.namespace.QName;

public interface LinksModel {

    String LINKS_MODEL_URL = "http://www.alfresco.org/model/linksmodel/1.0";

    QName TYPE_LINK = QName.createQName(LINKS_MODEL_URL, "link");
    QName PROP_TITLE = QName.createQName(LINKS_MODEL_URL, "title");
    QName PROP_DESCRIPTION = QName.createQName(LINKS_MODEL_URL, "description");
    QName PROP_URL = QName.createQName(LINKS_MODEL_URL, "url");
}
