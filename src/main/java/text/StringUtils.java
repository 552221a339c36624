package text;

/**
 * Reads of text that comes from push data and shared preferences.
 */
public final class StringUtils {
    /** The decimal int that text holds, or null for anything else, out-of-range numbers included. */
    public static Integer toIntOrNull(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** True when text is empty or holds only white space. */
    public static boolean isBlank(String text) {
        return text.chars().allMatch(Character::isWhitespace);
    }
}
