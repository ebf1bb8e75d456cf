package app.boot;

class Boot$3
implements RuleChecker {
    final Object[] results;
    final Boot owner;

    Boot$3(Boot boot, Object[] results) {
        this.owner = boot;
        this.results = results;
    }

    /**
     * Returning true asks for the next function. A null result counts as a miss.
     */
    public boolean matches(String name, int functionIndex, Object result, Object request) {
        if (result == null) {
            Boot.logDetail("Tried function " + functionIndex + " on " + name + " (will try more)");
            return true;
        }
        // Only the first two parts of a hit are kept.
        this.results[0] = ((Object[])result)[0];
        this.results[1] = ((Object[])result)[1];
        return false;
    }
}
