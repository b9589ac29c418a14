/*
 * Checks how ZipUtils reads a folder of patch zips. getZipInventories should turn each readable
 * zip into a Patchable: a release update becomes an RuInventory and a one-off a plain
 * ZipInventory. A file that is not a zip is left out, while an inventory missing a required entry
 * makes the whole read throw. getCandidatePatches and getOPatchFiles are checked on the same kind
 * of folder, for which file names count as patch zips and which zips give an OPatch version. The
 * utility settings are global: the @BeforeAll method sets them once for the class and @AfterAll
 * resets them, while each test writes into its own fresh folder.
 */
package oracle.patch.patchzip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchSettingsBuilder;
import oracle.patch.utils.errors.AutoPatchException;

/**
 * How the patch utility reads the patch zips of its folder ({@link ZipUtils}).
 */
class PatchZipTest {

    @TempDir
    Path dir;

    @TempDir
    static Path globalLogs;

    /** The zip reader logs to the download log of the utility's settings, as a patch run sets them. */
    @BeforeAll
    static void patchSettings() {
        // createAndSet builds the settings and installs them as the global instance that the zip
        // reader logs through.
        new PatchSettingsBuilder().setDepMode(DeployMode.ANALYZE).setGlobalLogsDir(globalLogs.toString())
                .setUpgLogger(Utilities.getNoLoggingLogger()).createAndSet();
    }

    @AfterAll
    static void resetSettings() {
        // Clears the global settings so later test classes in the same JVM do not inherit this
        // class's log folder and ANALYZE mode.
        Settings.reset();
    }

    @Test
    void aZipIsReadAsAOneOffOrARelaseUpdateFromItsInventoryAndAnUnreadableZipIsLeftOut() throws Exception {
        StubHome.patchZip(dir.resolve("p34765931_190000_Linux-x86-64.zip"), 34765931,
                "Database Release Update : 19.18.0.0.230117 (34765931)");
        StubHome.patchZip(dir.resolve("p35000001_190000_Linux-x86-64.zip"), 35000001, "ONE-OFF FIX FOR BUG 35000001");
        // A file named like a patch zip but holding plain text; the expected size of 2 below shows
        // it is skipped rather than failing the read.
        Files.write(dir.resolve("p35000002_190000_Linux-x86-64.zip"), "not a zip".getBytes(StandardCharsets.UTF_8));

        List<Patchable> patches = ZipUtils.getZipInventories(dir);
        // sort works in place, so the returned list must be modifiable; ordering by patch id
        // (34765931 < 35000001) puts the release update at index 0 and the one-off at index 1.
        patches.sort(Comparator.comparingInt(Patchable::getPatchId));

        // The list is the failure message, so a wrong count shows which zips were actually read.
        assertEquals(2, patches.size(), patches.toString());
        RuInventory ru = assertInstanceOf(RuInventory.class, patches.get(0));
        assertEquals("19.18.0.0.230117", ru.getVersion());
        assertEquals(226, ru.getPlatformId());
        ZipInventory oneOff = (ZipInventory) patches.get(1);
        // Exact class comparison: assertInstanceOf would also pass for a subclass, so getClass
        // shows the one-off is not read as a release update.
        assertEquals(ZipInventory.class, oneOff.getClass());
        assertEquals(35000001, oneOff.getPatchId());
        assertTrue(oneOff.isOnlineRACSupported());
        // getPathToPatch points at the zip file itself, resolved against the scanned folder.
        assertEquals(dir.resolve("p35000001_190000_Linux-x86-64.zip"), oneOff.getPathToPatch());
    }

    @Test
    void anInventoryWithoutARequiredEntryIsRefused() throws Exception {
        // Written by the local zip helper with an inventory built with false; per the test name,
        // that inventory lacks an entry the reader requires.
        zip(dir.resolve("p35000003_190000_Linux-x86-64.zip"), "35000003/etc/config/inventory.xml",
                StubHome.patchInventory(35000003, "ONE-OFF FIX FOR BUG 35000003", false));

        // Unlike the unreadable file of the first test, which is skipped, a readable zip with an
        // incomplete inventory fails the whole scan.
        assertThrows(AutoPatchException.class, () -> ZipUtils.getZipInventories(dir));
    }

    @Test
    void onlyZipsNamedAfterAPatchNumberAreCandidatesAndOnlyOPatchZipsGiveAnOPatchVersion() throws Exception {
        // Names follow p<number>_..._<platform>.zip; p123 and image.zip are expected not to be
        // candidates, and the 35000004 zip qualifies by name alone even though it holds only a
        // README.
        zip(dir.resolve("p6880880_190000_Linux-x86-64.zip"),
                "OPatch/version.txt", "OPATCH_VERSION:12.2.0.1.41\n");
        zip(dir.resolve("p35000004_190000_Linux-x86-64.zip"), "README.txt", "readme");
        zip(dir.resolve("p123_190000_Linux-x86-64.zip"), "README.txt", "readme");
        zip(dir.resolve("image.zip"), "README.txt", "readme");

        Map<Integer, List<Path>> candidates = ZipUtils.getCandidatePatches(dir);
        List<OPatchZipInfo> opatches = ZipUtils.getOPatchFiles(dir);

        assertEquals(List.of(6880880, 35000004), candidates.keySet().stream().sorted().toList());
        // Only the zip holding OPatch/version.txt yields an OPatchZipInfo, whose version comes
        // from its OPATCH_VERSION line.
        assertEquals(1, opatches.size());
        assertEquals("12.2.0.1.41", opatches.get(0).getVersion());
        assertEquals("19", opatches.get(0).getDbMajorVersion());
    }

    /**
     * Writes a zip with exactly one UTF-8 entry; try-with-resources closes the ZipOutputStream
     * first, which writes the zip directory before the file stream closes.
     */
    private static void zip(Path file, String entry, String content) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
