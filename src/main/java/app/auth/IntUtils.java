package app.auth;

public abstract class IntUtils {
    // Zero is rejected as a code by both helpers
    public static int toZeroBased(int code) {
        if (code != 0) {
            // Example: 3 gives 2.
            return code - 1;
        }
        // Raises NullPointerException.
        throw null;
    }

    public static boolean codeMatches(int code, int expected) {
        if (code != 0) {
            return code == expected;
        }
        throw null;
    }
}
