package app.boot;

import java.util.ArrayList;

class Boot$5
implements RuleChecker {
    final ArrayList pending;
    final ArrayList data;
    final Boolean[] flags;
    final Boot owner;

    Boot$5(Boot boot, ArrayList pending, ArrayList data, Boolean[] flags) {
        this.owner = boot;
        this.pending = pending;
        this.data = data;
        this.flags = flags;
    }

    /**
     * Merges replies into pending and data, and removes answered names from the request so a retry
     * asks only for the rest.
     */
    public boolean matches(String name, int functionIndex, Object result, Object request) {
        if (result == null) {
            Boot.logDetail("Tried function " + functionIndex + " on " + name + " (will try more)");
            return true;
        }
        Object[] resultParts = (Object[])result;
        ArrayList names = (ArrayList)resultParts[0];
        ArrayList dataList = (ArrayList)resultParts[1];
        Object[] requestParts = (Object[])request;
        ArrayList requestedNames = (ArrayList)requestParts[0];
        ArrayList requestedData = (ArrayList)requestParts[1];
        for (int i = 0; i < names.size(); ++i) {
            String entryName = (String)names.get(i);
            byte[] entryData = (byte[])dataList.get(i);
            // New names are appended. A repeated name overwrites its earlier data, which keeps
            // pending and data aligned.
            int index = this.pending.indexOf(entryName);
            if (index == -1) {
                this.pending.add(entryName);
                this.data.add((Object)entryData);
            } else {
                this.data.set(index, (Object)entryData);
            }
            index = requestedNames.indexOf(entryName);
            // The request's name and data lists are parallel and must shrink together.
            requestedNames.remove(index);
            requestedData.remove(index);
        }
        String suffix = requestedNames.isEmpty() ? " (won't try any more)" : " (will try more)";
        Boot.logDetail("Tried function " + functionIndex + " on " + name + suffix);
        boolean tryMore = !requestedNames.isEmpty();
        // flags[0] records the same answer that is returned, for callers that read it later.
        this.flags[0] = new Boolean(tryMore);
        return tryMore;
    }
}
