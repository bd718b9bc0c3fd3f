/*
 * Wraps String.lastIndexOf for one char, giving -1 when it is absent.
 */
package app.ext;

public final class StringSearch {
    public static int lastIndexOf(String text, char c) {
        return text.lastIndexOf(c);
    }
}
