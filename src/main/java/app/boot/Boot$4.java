package app.boot;

import java.util.ArrayList;

class Boot$4
implements RuleChecker {
    final ArrayList list;
    final Boot owner;

    Boot$4(Boot boot, ArrayList list) {
        this.owner = boot;
        this.list = list;
    }

    /**
     * The result holds parallel name and data lists. Every returned name must appear in the
     * requested names, or the index is -1 and set throws.
     */
    public boolean matches(String name, int functionIndex, Object result, Object request) {
        Object[] resultParts = (Object[])result;
        ArrayList names = (ArrayList)resultParts[0];
        ArrayList dataList = (ArrayList)resultParts[1];
        ArrayList requestedNames = (ArrayList)((Object[])request)[0];
        for (int i = 0; i < names.size(); ++i) {
            String entryName = (String)names.get(i);
            byte[] data = (byte[])dataList.get(i);
            Boot.logDetail("Been given data for [" + entryName + "]");
            int index = requestedNames.indexOf(entryName);
            // Slot positions follow the order of the request, not the order of the reply.
            this.list.set(index, data);
        }
        // Always asks to keep trying.
        return true;
    }
}
