package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    /** A new list with the collection's elements, so the collection may change while it is walked. */
    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }

    public static Set setOf(Object[] elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }
}
