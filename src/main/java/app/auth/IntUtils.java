package app.auth;

public abstract class IntUtils {
    // Zero is rejected as a code by both helpers
    public static int toZeroBased(int i) {
        if (i != 0) {
            // Example: 3 gives 2.
            return i - 1;
        }
        // Raises NullPointerException.
        throw null;
    }

    public static boolean codeMatches(int i, int expected) {
        if (i != 0) {
            return i == expected;
        }
        throw null;
    }
}
