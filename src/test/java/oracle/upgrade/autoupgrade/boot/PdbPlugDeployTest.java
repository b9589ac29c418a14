package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * The PDB PDB1 of the CDB CDB0 of a 19 home moved into the CDB CDB1 of a 23 home and upgraded there, run
 * as {@code Boot} runs it against the database home stand-in: unplugged and plugged in ({@code pdbs} with
 * {@code target_cdb}), or cloned over the database link of CDB1 that reaches CDB0 ({@code source_dblink}).
 */
class PdbPlugDeployTest {

    private Path dir;

    private Path sourceState;
    private Path targetState;

    @BeforeEach
    void makeFolder() throws IOException {
        dir = Files.createTempDirectory("pdbplug");
    }

    @AfterEach
    void deleteFolder() {
        StubHome.delete(dir);
    }

    /** CDB0 with PDB1 in the source home, CDB1 in the target home (its link CLONE_LINK reaches CDB0). */
    private Run deploy(String... entries) throws IOException {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        Path base = dir.resolve("base");
        Files.createDirectories(base.resolve("fra"));
        sourceState = StubHome.state("CDB0", NonCdbToPdbTest.resource("unplug_CDB0.json", base), source);
        targetState = StubHome.state("CDB1", NonCdbToPdbTest.resource("noncdbtopdb_CDB1.json", base)
                .replace("\"plug_in_violations\": 1", "\"plug_in_violations\": 0"), target);
        Path config = StubHome.write(dir.resolve("pdb.cfg"), Stream.concat(Stream.of(
                "global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=CDB0",
                "upg1.source_home=" + source,
                "upg1.target_home=" + target,
                "upg1.target_cdb=CDB1",
                "upg1.log_dir=" + dir.resolve("logs/cdb0")), Stream.of(entries)).toArray(String[]::new));
        return TestKit.upgrade("-config", config.toString(), "-mode", "deploy", "-noconsole");
    }

    /** Asserts PDB1 is open in CDB1 after its upgrade there. */
    private void assertUpgradedInTarget() {
        JsonObject cdb = NonCdbToPdbTest.db(targetState);
        assertEquals("READ WRITE", cdb.getJsonObject("pdbs").getString("PDB1"));
        assertEquals("[\"PDB1\"]", cdb.getJsonArray("upgraded_containers").toString());
    }

    @Test
    void unplugPlugMovesThePdbOutOfTheSourceCdbIntoTheTargetCdb() throws IOException {
        Run run = deploy("upg1.pdbs=PDB1");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        String manifest = StubHome.read(dir.resolve("logs/cdb0/CDB0/100/noncdbtopdb/cdb0_pdb1.xml"));
        assertTrue(manifest.contains("<pdbname>PDB1</pdbname>"), manifest);
        assertFalse(NonCdbToPdbTest.db(sourceState).getJsonObject("pdbs").containsKey("PDB1"));
        assertUpgradedInTarget();
    }

    @Test
    void relocateClonesThePdbOverTheDatabaseLinkAndKeepsTheSource() throws IOException {
        Run run = deploy("upg1.source_dblink.PDB1=CLONE_LINK",
                "upg1.target_pdb_copy_option.PDB1=file_name_convert=('/oradata/CDB0/', '/oradata/CDB1/')");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        String clone = StubHome.read(dir.resolve("logs/cdb0/CDB0/100/clonepdb/clone_pdb1.log"));
        assertTrue(clone.contains("from PDB1@CLONE_LINK file_name_convert=('/oradata/CDB0/', '/oradata/CDB1/')"), clone);
        assertEquals("READ WRITE", NonCdbToPdbTest.db(sourceState).getJsonObject("pdbs").getString("PDB1"));
        assertUpgradedInTarget();
    }
}
