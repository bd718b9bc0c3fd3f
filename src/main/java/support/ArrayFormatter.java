package support;

import functions.Transform;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class ArrayFormatter {
    /** The values, through transform when one is given, with ", " between them. */
    public static String join(int[] values, Transform transform) {
        return ListFormatter.join(Arrays.stream(values).boxed().collect(Collectors.toList()), ", ", null, null,
                transform);
    }
}
