// Stand-in for the repository host: names of the data list model (dl).
package org.alfresco.model;

import org.alfresco.service.namespace.QName;

public interface DataListModel {

    String DATALIST_MODEL_URL = "http://www.alfresco.org/model/datalist/1.0";
    String DATALIST_MODEL_PREFIX = "dl";

    QName TYPE_DATALIST = QName.createQName(DATALIST_MODEL_URL, "dataList");
    QName TYPE_DATALIST_ITEM = QName.createQName(DATALIST_MODEL_URL, "dataListItem");
    QName PROP_DATALIST_ITEM_TYPE = QName.createQName(DATALIST_MODEL_URL, "dataListItemType");
}
