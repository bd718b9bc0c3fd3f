// Stand-in for the library's string join helpers that the app calls.
package androidx.datastore.preferences.protobuf;

public final class e_2 {
    public static String e(String text, int value) {
        return text + value;
    }

    public static String g(String first, String second) {
        return first + second;
    }
}
