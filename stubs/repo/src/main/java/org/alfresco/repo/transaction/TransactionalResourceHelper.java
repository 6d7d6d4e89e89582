// Stand-in for the repository host: collections bound to the current transaction under a key.
package org.alfresco.repo.transaction;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class TransactionalResourceHelper {

    private TransactionalResourceHelper() {
    }

    public static <V> Set<V> getSet(Object resourceKey) {
        Set<V> set = AlfrescoTransactionSupport.getResource(resourceKey);
        if (set == null) {
            set = new LinkedHashSet<V>();
            AlfrescoTransactionSupport.bindResource(resourceKey, set);
        }
        return set;
    }

    public static <K, V> Map<K, V> getMap(Object resourceKey) {
        Map<K, V> map = AlfrescoTransactionSupport.getResource(resourceKey);
        if (map == null) {
            map = new HashMap<K, V>();
            AlfrescoTransactionSupport.bindResource(resourceKey, map);
        }
        return map;
    }
}
