// Stand-in for the repository host: paging model for web script views.
package org.alfresco.util;

import java.util.HashMap;
import java.util.Map;

public final class ModelUtil {

    private ModelUtil() {
    }

    public static Map<String, Object> buildPaging(int totalItems, int maxItems, int skipCount) {
        Map<String, Object> paging = new HashMap<String, Object>();
        paging.put("totalItems", totalItems);
        paging.put("maxItems", maxItems);
        paging.put("skipCount", skipCount);
        return paging;
    }
}
