package androidx.emoji2.text;

import android.app.Person;

public final class b_2 {
    private b_2() {
    }

    public static Person.Builder d() {
        return new Person.Builder();
    }

    public static Person.Builder e(Person.Builder builder) {
        return builder.setImportant(true);
    }
}
