package c.a.a.a;

/**
 * String building helpers.
 */
public class a_2 {
    public static StringBuilder g(String text) {
        return new StringBuilder(text);
    }

    public static String c(String a, String b) {
        return a + b;
    }

    public static String d(String a, String b, String c) {
        return a + b + c;
    }
}
