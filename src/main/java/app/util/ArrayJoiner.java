package app.util;

import functions.Transform;
import support.ListFormatter;

import java.util.Arrays;

public final class ArrayJoiner {
    /** The items through transform, with ", " between them. */
    public static String joinToString(Object[] items, Transform transform) {
        return ListFormatter.join(Arrays.asList(items), ", ", null, null, transform);
    }
}
