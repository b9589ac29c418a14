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
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import oracle.StubHome;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * The upgrade of one database from a 12.2 home to a 19 home, run as {@code Boot} runs it against the
 * database home stand-in: {@code -mode upgrade} through the home's upgrade driver, an upgrade whose log
 * reports an error and its resume by a second run, a deploy job taken back to its restore point while the
 * other job of its run stays upgraded, and a target home that is no home.
 */
class UpgradeDeployTest {

    /** The answers the jobs' queries need; {@code %s} is the status of the instance. */
    private static final String STATE = String.join("\n",
            "{\"state\": {\"status\": \"%s\", \"open_mode\": \"READ WRITE\", \"db_name\": \"DB1\",",
            "  \"version\": \"12.2.0.1.0\", \"log_mode\": \"ARCHIVELOG\", \"pdbs\": {}, \"edition\": \"EE\"},",
            " \"answers\": [",
            StubHome.NONCDB_ANSWERS,
            "  {\"match\": \"select banner from sys\\\\.v_\\\\$version\",",
            "   \"rows\": [\"Oracle Database 12c Enterprise Edition Release 12.2.0.1.0 - 64bit Production\"]},",
            "  {\"match\": \"select database_role from sys\\\\.v_\\\\$database\", \"rows\": [\"PRIMARY\"]},",
            "  {\"match\": \"from sys\\\\.v_\\\\$parameter where name='compatible'\", \"rows\": [\"12.2.0\"]},",
            "  {\"match\": \"from sys\\\\.v\\\\$parameter where name = 'plsql_warnings'\", \"rows\": [\"DISABLE:ALL\"]},",
            "  {\"match\": \"count\\\\(1\\\\) from v\\\\$dataguard_config\", \"rows\": [\"0\"]},",
            "  {\"match\": \"count\\\\(\\\\*\\\\) from v\\\\$restore_point\", \"rows\": [\"${restore_point_count}\"]}",
            " ],",
            " \"upgrade\": {\"phases\": 10, \"set\": {\"version\": \"19.18.0.0.0\"}%s}}");

    private Path dir;

    private Path config;
    private Path state;

    @BeforeEach
    void makeFolder() throws IOException {
        dir = Files.createTempDirectory("deploy");
    }

    @AfterEach
    void deleteFolder() {
        StubHome.delete(dir);
    }

    /** Source home 12.2 and target home 19 sharing the state of DB1, and a config naming them. */
    private void setUp(String status, String upgradeFailure) {
        Path source = StubHome.home(dir, "src", "12.2.0.1.0");
        Path target = StubHome.home(dir, "tgt", "19.18.0.0.0");
        state = StubHome.state("DB1", String.format(STATE, status, upgradeFailure), source, target);
        config = StubHome.config(dir, "upg1", source, target);
    }

    private JsonObject db() {
        return Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
    }

    private Run run(String... args) {
        String[] all = Stream.concat(Stream.of("-config", config.toString()), Stream.of(args)).toArray(String[]::new);
        return TestKit.upgrade(all);
    }

    /** The upgrade driver's worker logs of job 100, one per run of the driver. */
    private List<String> driverLogs() throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("logs/db1/DB1/100/dbupgrade"))) {
            return files.filter(f -> f.getFileName().toString().matches("catupgrd.*0\\.log"))
                    .map(StubHome::read).collect(Collectors.toList());
        }
    }

    @Test
    void upgradeModeUpgradesTheDatabaseOpenedForUpgradeInTheTargetHome() throws IOException {
        setUp("OPEN MIGRATE", "");

        Run run = run("-mode", "upgrade", "-noconsole");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        JsonObject db = db();
        assertEquals("19.18.0.0.0", db.getString("version"));
        assertEquals("OPEN", db.getString("status"));
        assertEquals(9, db.getInt("upg_completed_phase"));
        assertTrue(StubHome.read(dir.resolve("logs/db1/DB1/100/dbupgrade/upg_summary.log")).contains("Phases:      10"));
        // the upgrade's pfile is copied into the target home's dbs folder under its own name
        try (Stream<Path> logs = Files.walk(dir.resolve("logs/db1/DB1/100")).filter(Files::isRegularFile)) {
            assertTrue(logs.map(StubHome::read).anyMatch(l -> l.contains("tgt/dbs/during_upgrade_pfile_catctl.ora")));
        }
    }

    @Test
    void aTargetHomeThatIsNoHomeIsRefusedWithTheTargetVersionMessages() {
        setUp("OPEN", "");
        config = StubHome.config(dir, "nohome", dir.resolve("src"), dir);

        Run run = run("-mode", "analyze", "-noconsole");

        assertEquals(ExitCode.ERROR, run.exitCode(), run.output());
        assertTrue(run.output().contains("The target version of DB1 could not be found"), run.output());
        assertFalse(run.output().contains("{0}"), run.output());
    }

    @Test
    void anUpgradeWhoseLogReportsAnErrorStopsAndTheNextRunResumesItFromTheFailedPhase() throws IOException {
        setUp("OPEN MIGRATE", ", \"fail_phase\": 5, \"fail_times\": 1,"
                + " \"fail_error\": \"ORA-00001: unique constraint (SYS.I_OBJ1) violated\"");

        Run failed = run("-mode", "upgrade", "-noconsole");

        assertEquals(ExitCode.ERROR, failed.exitCode(), failed.output());
        assertTrue(failed.output().contains("UPG-1400"), failed.output());
        assertEquals("12.2.0.1.0", db().getString("version"));
        assertEquals(5, db().getInt("upg_resume_phase"));

        Run resumed = run("-mode", "upgrade", "-noconsole");

        assertEquals(ExitCode.SUCCESS, resumed.exitCode(), resumed.output());
        assertEquals("19.18.0.0.0", db().getString("version"));
        // the driver's log names carry the time to the second: two quick runs may share one file
        List<String> logs = driverLogs();
        assertTrue(logs.stream().anyMatch(l -> l.contains("[phase 5]") && !l.contains("[phase 0]")), logs.toString());
    }

    @Test
    @Timeout(120)
    void aFailedDeployJobIsFlashedBackToItsRestorePointAndItsRecoveryDataCleared() throws IOException {
        setUp("OPEN", "");
        // the deploy's checks ask more than the upgrade: the answers of state_12c_deploy.json
        String answers;
        try (InputStream in = getClass().getResourceAsStream("state_12c_deploy.json")) {
            answers = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@BASE@", dir.resolve("base").toString());
        }
        StubHome.write(state, Json.createObjectBuilder(Json.createReader(new StringReader(answers)).readObject())
                .add("upgrade", Json.createObjectBuilder().add("phases", 10).add("fail_phase", 3)
                        .add("set", Json.createObjectBuilder().add("version", "19.18.0.0.0"))).build().toString());
        Files.createDirectories(dir.resolve("base/fra"));
        Files.createDirectories(dir.resolve("base/diag/rdbms/db1/DB1/trace"));
        // DB2 deploys without a failure and ends last: its final state must be saved for the restore of DB1
        Path db2 = StubHome.state("DB2", StubHome.read(state).replace("DB1", "DB2").replace("db1", "db2")
                .replace(",\"fail_phase\":3", ""), dir.resolve("src"), dir.resolve("tgt"));
        Files.createDirectories(dir.resolve("base/diag/rdbms/db2/DB2/trace"));
        Files.writeString(config, String.join("\n", "upg2.sid=DB2", "upg2.source_home=" + dir.resolve("src"),
                "upg2.target_home=" + dir.resolve("tgt"), "upg2.log_dir=" + dir.resolve("logs/db2"), ""),
                StandardOpenOption.APPEND);

        Run deploy = run("-mode", "deploy", "-noconsole");

        assertEquals(ExitCode.ERROR, deploy.exitCode(), deploy.output());
        // it failed in the upgrade, at the failing phase
        JsonObject job = Json.createReader(new StringReader(StubHome.read(
                dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.json")))).readObject()
                .getJsonArray("jobs").getJsonObject(0);
        List<String> stages = job.getJsonArray("modules").getValuesAs(JsonObject.class).stream()
                .map(m -> m.getString("moduleName")).collect(Collectors.toList());
        assertEquals("DBUPGRADE", stages.get(stages.size() - 1), stages.toString());
        assertTrue(deploy.output().contains("UPG-1400"), deploy.output());
        assertEquals(3, db().getInt("upg_resume_phase"));
        assertTrue(driverLogs().stream().anyMatch(l -> l.contains("[phase 3]")), driverLogs().toString());
        String restorePoint = db().getJsonArray("restore_points").getJsonObject(0).getString("name");

        Run restore = run("-restore", "-jobs", "100", "-noconsole");

        assertEquals(ExitCode.SUCCESS, restore.exitCode(), restore.output());
        JsonObject db = db();
        assertEquals(restorePoint, db.getString("flashback_to"));
        assertEquals("12.2.0.1.0", db.getString("version"));
        assertEquals("OPEN", db.getString("status"));
        assertEquals(2, db.getInt("incarnation"));
        // the run ends with its summary, DB2 left upgraded
        assertTrue(restore.output().contains(Language.getInstance().txt("FINAL_SUMMARY_INFO_RESTORE", 2, 1, 0)),
                restore.output());
        JsonObject other = Json.createReader(new StringReader(StubHome.read(db2))).readObject().getJsonObject("state");
        assertEquals("19.18.0.0.0", other.getString("version"));
        assertFalse(other.containsKey("flashback_to"), other.toString());

        Path recovery = dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files/jobs_table.bin");
        assertTrue(Files.exists(recovery));
        Run clear = run("-clear_recovery_data");
        assertEquals(ExitCode.SUCCESS, clear.exitCode(), clear.output());
        assertFalse(Files.exists(recovery));
    }
}
