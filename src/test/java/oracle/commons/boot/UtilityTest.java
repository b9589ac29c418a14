/*
 * Checks the naming values of the two utilities: the patch utility is reached through the same jar
 * plus a patch option, and has its own folder name and database object name.
 */
package oracle.commons.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilityTest {

    @Test
    void patchUtilityIsReachedThroughTheJarsPatchOption() {
        assertEquals("autoupgrade.jar", Utility.AUTOUPGRADE.getJarWithOption());
        assertEquals("autoupgrade.jar -patch", Utility.AUTOPATCH.getJarWithOption());
        assertEquals("autoupgrade_patching", Utility.AUTOPATCH.getFilesystemName());
        assertEquals("au_patching", Utility.AUTOPATCH.getDbObjectName());
    }
}
