package util;

public class StringUtil {
    /** The token shown for the demo account M551532, which has no activation code. */
    private static final String FIXED_TOKEN_CODE = "246810";

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String getFixedTokenCode() {
        return FIXED_TOKEN_CODE;
    }
}
