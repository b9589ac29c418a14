package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.security.pki.OracleWallet;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * A non-CDB of a 19 home to be plugged into the CDB of a 23 home (the {@code target_cdb} entry), run as
 * {@code Boot} runs it against the database home stand-in: the analysis runs the plug-in compatibility
 * check in the target CDB and reports its violation; a deploy describes the non-CDB, plugs it into the
 * target CDB, upgrades and converts the new PDB; a deploy whose target CDB is down stops at the
 * configuration with the code's own error.
 */
class NonCdbToPdbTest {

    private Path dir;

    private Path config;
    private Path cdbState;
    private Path dbState;
    /** Whether both databases use TDE keystores, opened with {@link #TDE_PASSWORD}. */
    private boolean tde;

    private static final String TDE_PASSWORD = "tdepw12345";
    private static final String KEYSTORE_PASSWORD = "ksPassw0rd1";

    @BeforeEach
    void makeFolder() throws IOException {
        dir = Files.createTempDirectory("noncdbtopdb");
    }

    @AfterEach
    void deleteFolder() {
        StubHome.delete(dir);
    }

    /**
     * Source home with the non-CDB DB1, target home with the CDB CDB1 in the given status; CDB1 records a
     * plug-in violation for DB1 or none.
     */
    private void setUp(String targetStatus, boolean violation) throws IOException {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        Path base = dir.resolve("base");
        Files.createDirectories(base.resolve("fra"));
        Files.createDirectories(base.resolve("diag/rdbms/db1/DB1/trace"));
        dbState = StubHome.state("DB1", tde(resource("noncdbtopdb_DB1.json", base), base, "DB1"), source);
        cdbState = StubHome.state("CDB1", tde(resource("noncdbtopdb_CDB1.json", base), base, "CDB1")
                .replace("\"status\": \"OPEN\"", "\"status\": \"" + targetStatus + "\"")
                .replace("\"plug_in_violations\": 1", "\"plug_in_violations\": " + (violation ? 1 : 0)), target);
        config = StubHome.write(dir.resolve("n2p.cfg"),
                "global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=DB1",
                "upg1.source_home=" + source,
                "upg1.target_home=" + target,
                "upg1.target_cdb=CDB1",
                "upg1.log_dir=" + dir.resolve("logs/db1"),
                "upg1.export_rman_backup_for_noncdb_to_pdb=YES",
                tde ? "global.keystore=" + dir.resolve("ks") : "");
    }

    /** With {@link #tde}: the database has TDE keys in its open password keystore in the base folder. */
    private String tde(String state, Path base, String sid) throws IOException {
        if (!tde) {
            return state;
        }
        new OracleWallet().saveAs(base.resolve("wallet/" + sid).toString(), TDE_PASSWORD.toCharArray());
        return state.replace("\"tde_keys\": 0", "\"tde_keys\": 1")
                .replace("\"wallet_status\": \"NOT_AVAILABLE\"", "\"wallet_status\": \"OPEN\"")
                .replace("\"wallet_type\": \"UNKNOWN\"", "\"wallet_type\": \"PASSWORD\"");
    }

    /** A state file of the test resources, with the base folder in place of {@code @BASE@}. */
    static String resource(String name, Path base) throws IOException {
        try (InputStream in = NonCdbToPdbTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@BASE@", base.toString());
        }
    }

    private Run run(String mode) {
        return TestKit.upgrade("-config", config.toString(), "-mode", mode, "-noconsole");
    }

    @Test
    void analyzeChecksThePlugInCompatibilityInTheTargetCdbAndReportsItsViolation() throws IOException {
        setUp("OPEN", true);

        Run run = run("analyze");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        JsonObject check = check("TARGET_CDB_COMPATIBILITY");
        assertEquals("ERROR", check.getString("severity"));
        // the violation the target CDB recorded for the description of DB1
        assertTrue(check.getString("broken_rule").contains("Character set mismatch"), check.toString());
        assertTrue(check.getString("broken_rule").contains("CDB1"), check.toString());
    }

    /** @return the check of that name in the analysis of DB1 */
    private JsonObject check(String name) {
        Path report = dir.resolve("logs/db1/DB1/100/prechecks/db1_checklist.json");
        JsonObject checklist = Json.createReader(new StringReader(StubHome.read(report))).readObject();
        return checklist.getJsonArray("containers").getJsonObject(0).getJsonArray("checks")
                .getValuesAs(JsonObject.class).stream().filter(c -> c.getString("checkname").equals(name))
                .findFirst().orElseThrow(() -> new AssertionError(checklist.toString()));
    }

    @Test
    void analyzeWithoutATargetCdbChecksTheNonCdbAndReportsTheTargetCdbUnavailable() throws IOException {
        setUp("OPEN", false);
        config = StubHome.config(dir, "n20", dir.resolve("src"), dir.resolve("tgt"));

        Run run = run("analyze");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        assertEquals("ERROR", check("TARGET_CDB_AVAILABILITY").getString("severity"));
    }

    /** @return the database part of a state file */
    static JsonObject db(Path state) {
        return Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
    }

    @Test
    void deployPlugsTheDescribedNonCdbIntoTheTargetCdbAndUpgradesItThere() throws IOException {
        setUp("OPEN", false);

        Run run = run("deploy");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        // its backups exported, then described read only and shut down in its own home
        assertEquals("[\"DB1\"]", db(dbState).getJsonArray("rman_backups_exported").toString());
        String description = StubHome.read(dir.resolve("logs/db1/DB1/100/noncdbtopdb/db1_db1.xml"));
        assertTrue(description.contains("<pdbname>DB1</pdbname>") && description.contains("<ncdb2pdb>1<"), description);
        assertEquals("DOWN", db(dbState).getString("status"));
        // plugged in, upgraded and open in the target CDB
        JsonObject cdb = db(cdbState);
        assertEquals("READ WRITE", cdb.getJsonObject("pdbs").getString("DB1"));
        assertEquals("[\"DB1\"]", cdb.getJsonArray("upgraded_containers").toString());
    }

    @Test
    void deployOfATdeNonCdbExportsItsKeysAndImportsThemIntoTheTargetCdb() throws IOException {
        tde = true;
        setUp("OPEN", false);
        String typed = String.join("\n", KEYSTORE_PASSWORD, KEYSTORE_PASSWORD,
                "add tde DB1", TDE_PASSWORD, TDE_PASSWORD, "add tde CDB1", TDE_PASSWORD, TDE_PASSWORD,
                "save", "y", "exit") + "\n";
        Run load = StubHome.withInput(typed, () -> TestKit.upgrade("-config", config.toString(), "-load_password"));
        assertEquals(ExitCode.SUCCESS, load.exitCode(), load.output());

        Run run = run("deploy");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        assertTrue(Files.exists(dir.resolve("logs/db1/DB1/100/noncdbtopdb/db1_db1_tde_keys.exp")));
        // imported with the secret they were exported with
        assertEquals("[\"DB1\"]", db(cdbState).getJsonArray("tde_keys_imported").toString());
        assertEquals("READ WRITE", db(cdbState).getJsonObject("pdbs").getString("DB1"));
    }

    @Test
    void deployWhoseTargetCdbIsDownStopsAtTheConfigurationAndStartsNoJob() throws IOException {
        setUp("DOWN", true);

        Run run = run("deploy");

        assertEquals(ExitCode.ERROR, run.exitCode(), run.output());
        assertTrue(run.output().contains("CDB1"), run.output());
        assertFalse(Files.exists(dir.resolve("logs/db1/DB1/100")), "a job was started");
    }
}
