package androidx.activity.result;

/** String building helpers. */
public final class d_2 {
    public static String n(String a, String b) {
        return a + b;
    }

    public static String f(String a, String b, String c) {
        return a + b + c;
    }
}
