/*
 * Tests whether an address, a port and two opaque values match a rule.
 */
package app.boot;

interface RuleChecker {
    public boolean matches(String ip, int port, Object first, Object second);
}
