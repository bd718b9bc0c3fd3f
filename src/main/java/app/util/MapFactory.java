/*
 * Builds insertion-ordered maps from key-value pairs, sized up front so the pairs fit without a
 * rehash at LinkedHashMap's default load factor of 0.75.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

import app.collect.MapSupport;
import app.lang.ValuePair;

public abstract class MapFactory extends MapSupport {
    public static int initialCapacity(int valuesSize) {
        if (valuesSize < 0) return valuesSize;
        if (valuesSize < 3) return valuesSize + 1;
        // For example, 6 pairs give 6 / 0.75 + 1 = 9. Negative sizes pass through unchanged, and
        // sizes from 2^30 up are clamped to Integer.MAX_VALUE.
        if (valuesSize < (1 << 30)) return (int) (valuesSize / 0.75F + 1.0F);
        return Integer.MAX_VALUE;
    }

    public static Map pairsToMap(ValuePair... pairs) {
        if (pairs.length > 0) {
            Map destination = new LinkedHashMap(initialCapacity(pairs.length));
            // A repeated key keeps its first position but takes the last value.
            for (ValuePair pair : pairs) {
                destination.put(pair.first, pair.second);
            }
            return destination;
        }
        return EmptyMap.INSTANCE;
    }
}
