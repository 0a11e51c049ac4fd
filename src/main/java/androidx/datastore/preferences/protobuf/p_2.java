package androidx.datastore.preferences.protobuf;

public final class p_2 {
    private p_2() {
    }

    public static String b(String prefix, int number) {
        return prefix + number;
    }
}
