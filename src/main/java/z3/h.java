package z3;

public final class h {
    private h() {
    }

    /** Throws when a non-null parameter is null. */
    public static void e(String name, Object value) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
