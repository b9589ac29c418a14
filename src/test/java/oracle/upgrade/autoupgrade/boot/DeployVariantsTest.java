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
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.StubHome;
import oracle.commons.context.Constants;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * The deploy variants the configuration selects, run as {@code Boot} runs them against the database home
 * stand-in: a physical standby database (its role read from {@code v$database}) is deployed by the standby
 * job, which moves it to the target home without upgrading it; a primary whose entry asks to defer the log
 * shipping to its standbys ({@code defer_standby_log_shipping}), without and with the Data Guard broker (which
 * also stops the redo apply of a standby, {@code stop_redo_apply}); a CDB upgraded with proactive fixups
 * ({@code tune_setting=proactive_fixups}); a refreshable clone of a PDB over a database link
 * ({@code source_dblink.<pdb>=<link> <minutes>}), whose job starts at once and waits for its start time before
 * the upgrade. The 19c CDBs are {@code state_19c_cdb.json} and {@code noncdbtopdb_CDB1.json} with the answers
 * of {@code deploy_variants.json} the deploy adds.
 */
class DeployVariantsTest {

    /** A mounted physical standby of a 12.2 home: the answers the configuration and the standby job need. */
    private static final String STANDBY = String.join("\n",
            "{\"state\": {\"status\": \"MOUNTED\", \"open_mode\": \"MOUNTED\", \"db_name\": \"DB1\",",
            "  \"version\": \"12.2.0.1.0\", \"pdbs\": {}, \"edition\": \"EE\"},",
            " \"answers\": [",
            StubHome.NONCDB_ANSWERS,
            "  {\"match\": \"select database_role from sys\\\\.v_\\\\$database\", \"rows\": [\"PHYSICAL STANDBY\"]},",
            "  {\"match\": \"from sys\\\\.v_\\\\$parameter where name='compatible'\", \"rows\": [\"12.2.0\"]},",
            "  {\"match\": \"count\\\\(1\\\\) from v\\\\$dataguard_config\", \"rows\": [\"1\"]},",
            "  {\"match\": \"from sys\\\\.gv_\\\\$instance a, sys\\\\.gv_\\\\$parameter b\", \"rows\": [\"${sid}@localhost@N/A\"]}",
            " ]}");

    private Path dir;

    private Path state;

    @BeforeEach
    void makeFolder() throws IOException {
        dir = Files.createTempDirectory("variants");
    }

    @AfterEach
    void deleteFolder() {
        StubHome.delete(dir);
    }

    private JsonObject db() {
        return Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
    }

    /** The stages job 100 ran, from the status report. */
    private List<String> stagesRun() {
        return modules().stream().map(m -> m.getString("moduleName")).collect(Collectors.toList());
    }

    /** The stages job 100 ran, each with the time (UTC) it ended, from the status report. */
    private List<JsonObject> modules() {
        JsonObject status = Json.createReader(new StringReader(StubHome.read(
                dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.json")))).readObject();
        return status.getJsonArray("jobs").getJsonObject(0).getJsonArray("modules").getValuesAs(JsonObject.class);
    }

    /**
     * A state file of this package with the answers of the given parts of {@code deploy_variants.json} put
     * first (and their upgrade driver settings and state entries).
     */
    private String state(String resource, String... parts) throws IOException {
        JsonObject base = Json.createReader(new StringReader(resource(resource))).readObject();
        JsonObject variants = Json.createReader(new StringReader(resource("deploy_variants.json"))).readObject();
        JsonObjectBuilder result = Json.createObjectBuilder(base);
        JsonArrayBuilder answers = Json.createArrayBuilder();
        for (String part : parts) {
            JsonObject variant = variants.getJsonObject(part);
            variant.getJsonArray("answers").forEach(answers::add);
            if (variant.containsKey("upgrade")) {
                result.add("upgrade", variant.get("upgrade"));
            }
            if (variant.containsKey("state")) {
                JsonObjectBuilder merged = Json.createObjectBuilder(base.getJsonObject("state"));
                variant.getJsonObject("state").forEach(merged::add);
                result.add("state", merged);
            }
        }
        base.getJsonArray("answers").forEach(answers::add);
        return result.add("answers", answers).build().toString();
    }

    private String resource(String name) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@BASE@", dir.resolve("base").toString())
                    .replace("@SID@", "DB1").replace("@DICT@", "1");
        }
    }

    /** Source home 19 with the CDB DB1 (root, seed and PDB1), target home 23; the state of DB1. */
    private Path[] cdbHomes(String... parts) throws IOException {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        Files.createDirectories(dir.resolve("base/fra"));
        Files.createDirectories(dir.resolve("base/diag/rdbms/db1/DB1/trace"));
        state = StubHome.state("DB1", state("state_19c_cdb.json", parts), source, target);
        return new Path[] {source, target};
    }

    private static Run deploy(Path config) {
        return TestKit.upgrade("-config", config.toString(), "-mode", "deploy", "-noconsole");
    }

    @Test
    void aPhysicalStandbyIsMovedToTheTargetHomeWithItsParameterFileAndNotUpgraded() throws IOException {
        Path source = StubHome.home(dir, "src", "12.2.0.1.0");
        Path target = StubHome.home(dir, "tgt", "19.18.0.0.0");
        state = StubHome.state("DB1", STANDBY, source, target);
        StubHome.write(source.resolve("dbs/spfileDB1.ora"), "*.db_name='DB1'");

        Run run = deploy(StubHome.config(dir, "standby", source, target));

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        assertEquals(List.of("DRAIN", "POSTUPGRADE", "SYSUPDATES"), stagesRun());
        // the standby gets the upgrade from its primary's redo: drained, not upgraded, no restore point
        JsonObject db = db();
        assertEquals("DOWN", db.getString("status"));
        assertEquals("12.2.0.1.0", db.getString("version"));
        assertFalse(db.containsKey("restore_points"));
        assertEquals("*.db_name='DB1'\n", StubHome.read(target.resolve("dbs/spfileDB1.ora")));
        assertTrue(Files.exists(source.resolve("dbs/spfileDB1.ora")));
    }

    @Test
    void entriesAVariantDoesNotApplyToAreRefusedAndStartNoJob() {
        Path source = StubHome.home(dir, "src", "12.2.0.1.0");
        Path target = StubHome.home(dir, "tgt", "19.18.0.0.0");
        state = StubHome.state("DB1", STANDBY, source, target);

        // proactive fixups are for a CDB; deferring the log shipping of a standby needs its broker
        Run proactive = deploy(StubHome.config(dir, "pfnoncdb", source, target, "tune_setting=proactive_fixups=true"));
        Run defer = deploy(StubHome.config(dir, "deferstandby", source, target, "defer_standby_log_shipping=yes"));

        assertEquals(ExitCode.ERROR, proactive.exitCode(), proactive.output());
        assertEquals(ExitCode.ERROR, defer.exitCode(), defer.output());
        assertFalse(Files.exists(dir.resolve("logs/db1/DB1/100")), "a job was started");
        assertEquals("MOUNTED", db().getString("status"));
    }

    @Test
    void aPrimaryDefersTheLogShippingToItsStandbysWhileItIsUpgraded() throws IOException {
        Path[] homes = cdbHomes("deploy", "defer");

        Run run = deploy(StubHome.config(dir, "defer", homes[0], homes[1], "defer_standby_log_shipping=yes"));

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        assertTrue(stagesRun().containsAll(List.of("DRAIN", "DBUPGRADE", "POSTUPGRADE")), stagesRun().toString());
        JsonObject db = db();
        assertEquals("23.6.0.0.0", db.getString("version"));
        // the standby destination was deferred by the drain, and the statement that enables it again is kept
        assertEquals("defer", db.getJsonObject("parameters").getString("log_archive_dest_state_2"));
        String enable = StubHome.read(dir.resolve("logs/db1/DB1/temp/defer_logging_list_DB1"));
        assertTrue(enable.contains("alter system set LOG_ARCHIVE_DEST_STATE_2=enable scope=both;"), enable);
    }

    @Test
    void theBrokerOfAPrimaryTurnsTheTransportAndTheRedoApplyOfItsStandbyOffForTheUpgrade() throws IOException {
        Path[] homes = cdbHomes("deploy", "broker", "defer");
        StubHome.write(homes[0].resolve("dbs/dr1DB1.dat"), "broker configuration 1");
        StubHome.write(homes[0].resolve("dbs/dr2DB1.dat"), "broker configuration 2");

        Run run = deploy(StubHome.config(dir, "broker", homes[0], homes[1], "defer_standby_log_shipping=yes",
                "stop_redo_apply=STBY1"));

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        JsonObject db = db();
        assertEquals("23.6.0.0.0", db.getString("version"));
        JsonObject broker = db.getJsonObject("broker").getJsonObject("databases");
        assertEquals("TRANSPORT-OFF", broker.getJsonObject("DB1").getString("state"));
        assertEquals("APPLY-OFF", broker.getJsonObject("STBY1").getString("state"));
        // the broker's configuration files went with the database to the target home
        assertEquals("broker configuration 2\n", StubHome.read(homes[1].resolve("dbs/dr2DB1.dat")));
    }

    @Test
    void proactiveFixupsUpgradeTheRootFirstAndThenEachPdbWithItsOwnPostUpgradeFixups() throws IOException {
        Path[] homes = cdbHomes("deploy");

        Run run = deploy(StubHome.config(dir, "proactive", homes[0], homes[1], "tune_setting=proactive_fixups=true"));

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        List<String> stages = stagesRun();
        assertTrue(stages.indexOf("DBUPGRADE") < stages.indexOf("PDBSUPG"), stages.toString());
        JsonObject db = db();
        assertEquals("23.6.0.0.0", db.getString("version"));
        List<String> upgraded = db.getJsonArray("upgraded_containers").getValuesAs(JsonString.class)
                .stream().map(JsonString::getString).collect(Collectors.toList());
        assertEquals("CDB$ROOT", upgraded.get(0));
        assertTrue(upgraded.containsAll(List.of("PDB$SEED", "PDB1")), upgraded.toString());
        // each PDB got its post-upgrade fixups once upgraded, and was opened again
        assertTrue(Files.exists(dir.resolve("logs/db1/DB1/100/postfixups/postfixups_pdb1.log")));
        assertEquals("READ WRITE", db.getJsonObject("pdbs").getString("PDB1"));
        assertEquals("READ ONLY", db.getJsonObject("pdbs").getString("PDB$SEED"));
    }

    @Test
    void aRefreshableCloneWaitsForTheStartTimeIsRefreshedALastTimeAndLeavesTheRefreshModeBeforeItIsUpgraded()
            throws IOException {
        Path[] homes = cdbHomes("deploy", "clone_source");
        JsonObject target = Json.createReader(new StringReader(state("noncdbtopdb_CDB1.json", "clone_target")))
                .readObject();
        JsonObject targetState = Json.createObjectBuilder(target.getJsonObject("state"))
                .add("db_links", Json.createObjectBuilder().add("CLONELINK", state.toAbsolutePath().toString()))
                .build();
        Path cdb = StubHome.state("CDB1", Json.createObjectBuilder(target).add("state", targetState).build().toString(),
                homes[1]);

        // a start time seconds after the clone is made (a date, to the second): the job starts at once and
        // REFRESHPDB waits for it; at a rate of 10 minutes the wait brings no refresh before the last one
        LocalDateTime start = LocalDateTime.now().plusSeconds(25).withNano(0);

        Run run = deploy(StubHome.config(dir, "clone", homes[0], homes[1], "target_cdb=CDB1", "source_dblink.PDB1=CLONELINK 10",
                "target_pdb_copy_option.PDB1=file_name_convert=NONE",
                "start_time=" + start.format(DateTimeFormatter.ofPattern(Constants.DATE_FORMAT_START_TIME))));

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        List<String> stages = stagesRun();
        assertEquals(stages.indexOf("CLONEPDB") + 1, stages.indexOf("REFRESHPDB"), stages.toString());
        LocalDateTime refreshed = LocalDateTime.parse(modules().get(stages.indexOf("REFRESHPDB")).getString("lastUpdateTime"),
                DateTimeFormatter.ofPattern(Constants.fullDateFormat));
        assertFalse(refreshed.isBefore(start.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                .toLocalDateTime()), refreshed + " (UTC) is before the start time " + start);
        JsonObject cdb1 = Json.createReader(new StringReader(StubHome.read(cdb))).readObject().getJsonObject("state");
        assertEquals(1, cdb1.getJsonObject("pdb_refreshes").getInt("PDB1"));
        assertTrue(cdb1.getJsonObject("refreshable_pdbs").isEmpty(), cdb1.toString());
        assertEquals("READ WRITE", cdb1.getJsonObject("pdbs").getString("PDB1"));
        assertTrue(cdb1.getJsonArray("upgraded_containers").toString().contains("PDB1"), cdb1.toString());
        // a clone leaves its source as it was
        assertEquals("READ WRITE", db().getJsonObject("pdbs").getString("PDB1"));
    }
}
