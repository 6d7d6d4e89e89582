package de.torletix.alfresco.repo.datalist;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Hands out the id of a data list item: a number that counts up from 1 within each list. The last
 * id given out is kept on the list node, so an id is never handed out twice, even after the item
 * that had it was deleted.
 */
public class DatalistIDService implements InitializingBean {

    /**
     * The item's id within its list (an Integer).
     */
    public static final QName PROP_DATALISTITEM_ID = LyseDatalistModel.PROP_DATALISTITEM_ID;

    /**
     * Aspect of a list node that keeps the last id given out in that list.
     */
    public static final QName ASPECT_ITEM_ID_COUNTER = QName.createQName(LyseDatalistModel.URI, "itemIdCounter");
    /**
     * The last id given out in a list. It is written on the list node, and ASPECT_ITEM_ID_COUNTER
     * is added first if the list lacks it.
     */
    public static final QName PROP_LAST_ITEM_ID = QName.createQName(LyseDatalistModel.URI, "lastItemId");

    private NodeService nodeService;

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(nodeService, "You must provide an instance of NodeService.");
    }

    /**
     * Gives the item an id unless it has one already (an imported item keeps its id) and returns
     * the item's id. The list's counter never falls behind an id in use.
     */
    public synchronized Integer assignId(NodeRef item) {
        NodeRef list = nodeService.getPrimaryParent(item).getParentRef();
        // The counter is read before the item's own id is checked, so an imported id above the
        // counter raises it.
        int last = getLastId(list);
        Serializable current = nodeService.getProperty(item, PROP_DATALISTITEM_ID);
        int id;
        if (current != null) {
            // The stored value is parsed from its text, so both a number and a numeric string are
            // read. Other text throws NumberFormatException.
            id = Integer.parseInt(current.toString());
        } else {
            // Example: counter 7 gives the new item id 8, and the counter becomes 8.
            id = last + 1;
            nodeService.setProperty(item, PROP_DATALISTITEM_ID, id);
        }
        // Counter 7 and an imported id 12 raise the counter to 12. An imported id of 7 or below
        // leaves the counter as it is.
        if (id > last) {
            setLastId(list, id);
        }
        return id;
    }

    /**
     * The last id given out in the list. A list without a counter yet starts from the highest id
     * its items hold.
     */
    private int getLastId(NodeRef list) {
        Serializable last = nodeService.getProperty(list, PROP_LAST_ITEM_ID);
        if (last != null) {
            return Integer.parseInt(last.toString());
        }
        // A list with no items, or none holding an id, starts at 0, so its first id is 1.
        int max = 0;
        for (ChildAssociationRef child : nodeService.getChildAssocs(list)) {
            Serializable id = nodeService.getProperty(child.getChildRef(), PROP_DATALISTITEM_ID);
            if (id != null) {
                max = Math.max(max, Integer.parseInt(id.toString()));
            }
        }
        return max;
    }

    private void setLastId(NodeRef list, int id) {
        if (!nodeService.hasAspect(list, ASPECT_ITEM_ID_COUNTER)) {
            nodeService.addAspect(list, ASPECT_ITEM_ID_COUNTER, null);
        }
        nodeService.setProperty(list, PROP_LAST_ITEM_ID, id);
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

}
