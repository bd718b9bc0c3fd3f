package support;

import functions.Transform;

import java.util.List;

public final class ListFormatter {
    /** The items, through transform when one is given, between prefix and postfix (null = none). */
    public static String join(List items, String separator, CharSequence prefix, CharSequence postfix,
                              Transform transform) {
        StringBuilder out = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.append(separator);
            out.append(transform == null ? items.get(i) : transform.invoke(items.get(i)));
        }
        return out.append(postfix == null ? "" : postfix).toString();
    }
}
