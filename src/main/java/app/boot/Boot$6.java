package app.boot;

import java.util.Comparator;

final class Boot$6
implements Comparator {
    Boot$6() {
    }

    /**
     * Both arguments must be Strings. Ordering is Boot.compareJazPaths.
     */
    public int compare(Object first, Object second) {
        return this.compareNames((String)first, (String)second);
    }

    public int compareNames(String first, String second) {
        return Boot.compareJazPaths(first, second);
    }
}
