// Stand-in for the repository host: collection helpers.
package org.alfresco.util.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <T> Set<T> asSet(Class<T> type, T... values) {
        Set<T> set = new HashSet<T>();
        for (T value : values) {
            set.add(value);
        }
        return set;
    }
}
