/*
 * Stand-in for the application's client options (the application that the launcher starts is not
 * part of this project). A developer's options are stored per initials (U01..U16) in the install
 * folder, in the properties file "<initials>.options"; the launcher's -xuser01..-xuser16 switches
 * read the central host from them (InitialsHostResolver) when the application's classes are on the
 * launcher's class path.
 */
package px.pdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class ClientOptions {
    private final Properties options;

    private ClientOptions(Properties options) {
        this.options = options;
    }

    /** The options stored for the initials, or null when there are none. */
    public static ClientOptions getOptions(String initials) throws IOException {
        File file = new File(System.getProperty("user.dir"), initials + ".options");
        if (!file.isFile()) {
            return null;
        }
        Properties options = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            options.load(in);
        } finally {
            in.close();
        }
        return new ClientOptions(options);
    }

    public String getCentralHost() {
        return options.getProperty("centralhost");
    }
}
