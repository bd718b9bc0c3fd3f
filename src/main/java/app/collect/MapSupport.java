/*
 * Keeps the shared immutable empty map from Collections in a nested holder.
 */
package app.collect;

import java.util.Collections;
import java.util.Map;

public abstract class MapSupport {
    public static final class EmptyMap {
        public static final Map INSTANCE = Collections.EMPTY_MAP;
    }
}
