package androidx.activity;

import java.util.List;

/** Small string and null helpers shared by several classes. */
public final class g_2 {
    /** Lines joined with "\n". */
    public static String joinLines(List<String> lines) {
        return String.join("\n", lines);
    }

    /** Throws NullPointerException for null. */
    public static void requireNonNull(Object obj) {
        if (obj == null) throw new NullPointerException();
    }

    public static String concat(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}
