package app.boot;

import java.security.Permission;

/**
 * The security manager Boot installs. It permits everything except starting a program whose
 * command line is ambiguous (a path with spaces that is not quoted), unless ambiguous commands
 * were allowed by switch.
 */
public final class AppSecurityManager extends SecurityManager {
    private final boolean allowAmbiguousCommands;

    public AppSecurityManager(boolean allowAmbiguousCommands) {
        this.allowAmbiguousCommands = allowAmbiguousCommands;
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExec(String cmd) {
        if (!allowAmbiguousCommands && cmd.indexOf(' ') >= 0 && !cmd.startsWith("\"")) {
            throw new SecurityException("Ambiguous command refused: " + cmd);
        }
    }
}
