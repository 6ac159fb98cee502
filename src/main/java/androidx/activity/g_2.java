package androidx.activity;

import java.util.List;

/** Small string and null helpers shared by several classes. */
public final class g_2 {
    /** Lines joined with "\n". */
    public static String h(List<String> lines) {
        return String.join("\n", lines);
    }

    /** Throws NullPointerException for null. */
    public static void k(Object obj) {
        if (obj == null) throw new NullPointerException();
    }

    public static String g(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
}
