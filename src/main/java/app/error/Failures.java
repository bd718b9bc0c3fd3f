/*
 * Helpers that always throw IllegalArgumentException; failFor appends the value's string form to
 * the message.
 */
package app.error;

public final class Failures {
    public static void failFor(Object value, String message) {
        throw new IllegalArgumentException(message + value);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
