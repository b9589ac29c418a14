/*
 * Lists directory entries by glob pattern and picks an extra command-line option from the database
 * version; setKillSwitch adds to the caller's command list in place.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

public class Utils {
    /**
     * Returns the entries of one directory level that match the glob, in the order the stream
     * yields them; try-with-resources closes the stream.
     */
    public static List<Path> searchFilesWithWildcard(Path directory, String pattern) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, pattern)) {
            for (Path entry : stream) {
                files.add(entry);
            }
        }
        return files;
    }

    public static void setKillSwitch(String oraVersion, List<String> dpCommand, boolean isKillSwitch) {
        boolean is26FeatureEnabled =
            (UpgradeUtilities.cmpVersions(oraVersion,Version.V23_26,1) >= 0) ? true : false;

        boolean is19FeatureEnabled = false;
        // The 19 check runs only when the 26 check fails; it needs major version 19 and a version
        // at or above Version.V19_30.
        if( !is26FeatureEnabled ) {
            is19FeatureEnabled =
                (Utilities.getMajorVersion(oraVersion) == 19) ?
                (UpgradeUtilities.cmpVersions(oraVersion,Version.V19_30,1) >= 0) ? true : false
                 : false;
        }

        // When neither check holds, the list is left untouched; otherwise the option is always
        // added, with "true" or "false" taken from isKillSwitch.
        if( is19FeatureEnabled || is26FeatureEnabled ) {
            if (isKillSwitch) {
                dpCommand.add("-force_terminate_blocking_sessions");
                dpCommand.add("true");
            } else {
                dpCommand.add("-force_terminate_blocking_sessions");
                dpCommand.add("false");
            }
        }
    }
}
