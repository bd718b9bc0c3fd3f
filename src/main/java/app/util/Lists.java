/*
 * Wraps the varargs in a fixed-size list backed by the argument array.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    public static List listOf(Object... elements) {
        return Arrays.asList(elements);
    }
}
