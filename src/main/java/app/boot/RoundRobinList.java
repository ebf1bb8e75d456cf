/*
 * List that hands out its items in turn, wrapping back to the start; nextItem returns null when
 * the list is empty.
 */
package app.boot;

import java.util.ArrayList;

class RoundRobinList extends ArrayList {
    int cursor = 0;
    String name = "";
    boolean flag = false;

    synchronized Object nextItem() {
        if (cursor >= this.size()) {
            cursor = 0;
        }
        if (cursor == this.size()) {
            return null;
        }

        Object retval = get(cursor);
        ++cursor;

        return retval;
    }
}
