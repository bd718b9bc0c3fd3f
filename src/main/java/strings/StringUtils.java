package strings;

public final class StringUtils {
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}
