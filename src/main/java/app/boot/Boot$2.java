package app.boot;

final class Boot$2
implements RuleChecker {
    final Object[] results;

    Boot$2(Object[] results) {
        this.results = results;
    }

    /**
     * Returns true to try another function. A null result means this function gave nothing.
     */
    public boolean matches(String name, int functionIndex, Object result, Object request) {
        if (result == null) {
            Boot.logDetail("Tried function " + functionIndex + " on " + name + " (will try more)");
            return true;
        }
        // The result must be an Object[] with at least two entries.
        this.results[0] = ((Object[])result)[0];
        this.results[1] = ((Object[])result)[1];
        return false;
    }
}
