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
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * Release-update patching by the upgrade utility, run as {@code Boot} runs it against the database home
 * stand-in: a source home 19.17 and a target home 19.18 of the same release make the deploy a patching job,
 * whose DBUPGRADE stage runs the target home's datapatch instead of the upgrade driver; a cluster database
 * ({@code cluster_database} TRUE, registered with srvctl) is stopped, disabled, moved to the target home,
 * enabled and started again through srvctl. The state file ({@code ru_patching_DB1.json}) answers the
 * statements of the job; the config's checklist skips the checks that read this machine rather than the
 * stand-in (its {@code ksh}, the cluster's central inventory).
 */
class RacPatchingTest {

    /** The Release Update the target home holds and datapatch applies. */
    private static final String RU = "34765931";

    /** The cluster section of a state file: one instance of DB1, its spfile in a disk group. */
    private static final String CLUSTER = "\"cluster\": {\"type\": \"RAC\", \"spfile\": \"+DATA/DB1/spfiledb1.ora\","
            + " \"disk_groups\": \"DATA\", \"instances\": [{\"name\": \"DB1\", \"node\": \"node1\"}]},";

    /** The check of the operating system locale runs the host's {@code ksh}, which a test machine may lack. */
    private static final String SKIPPED = "SC_LOCALE";

    @TempDir
    Path dir;

    private Path target;
    private Path state;

    /**
     * Homes 19.17 and 19.18 registered in an inventory, sharing the state of DB1, and a config naming them
     * with a checklist.
     *
     * @param edit change of the state file
     * @return the config
     */
    private Path setUp(UnaryOperator<String> edit) throws IOException {
        skip(SKIPPED);
        Path source = StubHome.home(dir, "src", "19.17.0.0.0");
        target = StubHome.home(dir, "tgt", "19.18.0.0.0");
        StubHome.write(target.resolve("install/stub_home.json"), "{\"version\": \"19.18.0.0.0\", \"patches\": [{\"id\": \""
                + RU + "\", \"description\": \"Database Release Update : 19.18.0.0.230117 (" + RU + ")\"}]}");
        StubHome.inventory(dir, source, target);
        Files.createDirectories(dir.resolve("base/fra"));
        String template;
        try (InputStream in = getClass().getResourceAsStream("ru_patching_DB1.json")) {
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        state = StubHome.state("DB1", edit.apply(template.replace("@BASE@", dir.resolve("base").toString())),
                source, target);
        return StubHome.config(dir, "upg1", source, target, "checklist=" + dir.resolve("checklist.cfg"));
    }

    /**
     * Writes the checklist of the config, skipping the given checks of DB1.
     *
     * @param checks names of the checks
     */
    private void skip(String... checks) {
        StubHome.skip(dir.resolve("checklist.cfg"), "DB1", checks);
    }

    private JsonObject data() {
        return Json.createReader(new StringReader(StubHome.read(state))).readObject();
    }

    /** The ids of the SQL patches the database holds. */
    private List<String> sqlPatches() {
        JsonObject db = data().getJsonObject("state");
        return !db.containsKey("sql_patches") ? List.of() : db.getJsonArray("sql_patches")
                .getValuesAs(JsonObject.class).stream().map(p -> p.getString("id")).collect(Collectors.toList());
    }

    /** The stages job 100 went through, as the status report lists them, each with its status. */
    private List<String> stages() {
        JsonObject status = Json.createReader(new StringReader(StubHome.read(
                dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.json")))).readObject();
        return status.getJsonArray("jobs").getJsonObject(0).getJsonArray("modules").getValuesAs(JsonObject.class)
                .stream().map(m -> m.getString("moduleName") + ":" + m.getInt("status")).collect(Collectors.toList());
    }

    private static Run deploy(Path config) {
        return TestKit.upgrade("-config", config.toString(), "-mode", "deploy", "-noconsole");
    }

    @Test
    void aDeployToAHomeOfTheSameReleaseAppliesItsReleaseUpdateWithDatapatch() throws IOException {
        Path config = setUp(s -> s);

        Run run = deploy(config);

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        assertEquals(List.of(RU), sqlPatches());
        assertEquals("OPEN", data().getJsonObject("state").getString("status"));
        assertEquals(List.of("PRECHECKS:0", "PREFIXUPS:0", "DRAIN:0", "DBUPGRADE:0", "POSTCHECKS:0", "POSTFIXUPS:0",
                "POSTUPGRADE:0", "SYSUPDATES:0"), stages());
        // datapatch, not the upgrade driver, ran in DBUPGRADE
        try (Stream<Path> files = Files.list(dir.resolve("logs/db1/DB1/100/dbupgrade"))) {
            List<String> names = files.map(f -> f.getFileName().toString()).collect(Collectors.toList());
            assertTrue(names.contains("applydb1datapatchsummary.json"), names.toString());
            assertFalse(names.stream().anyMatch(n -> n.startsWith("catupgrd")), names.toString());
        }
        // the report of datapatch's summary, which the status report links
        String status = StubHome.read(dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.log"));
        assertTrue(status.contains("dbupgrade/datapatch_summary.log") && !status.contains("not found"), status);
    }

    @Test
    void aReleaseUpdateWhoseSqlFailsStopsTheJobInDbupgrade() throws IOException {
        Path config = setUp(s -> s.replace(" \"answers\": [",
                " \"datapatch\": {\"fail_patch\": \"" + RU + "\", \"error\": \"ORA-20001: patch failed\"},\n \"answers\": ["));

        Run run = deploy(config);

        assertEquals(ExitCode.ERROR, run.exitCode(), run.output());
        assertTrue(run.output().contains("UPG-1400"), run.output());
        assertEquals(List.of(), sqlPatches());
        // the error of the failed patch reaches the summary report and the job's error log
        Path job = dir.resolve("logs/db1/DB1/100");
        assertTrue(StubHome.read(job.resolve("dbupgrade/datapatch_summary.log")).contains("ORA-20001: patch failed"));
        try (Stream<Path> logs = Files.list(job)) {
            assertTrue(logs.filter(f -> f.toString().endsWith("_err.log")).map(StubHome::read)
                    .anyMatch(log -> log.contains("Error ORA-20001: patch failed found in container DB1")));
        }
    }

    @Test
    void aClusterDatabaseIsMovedToTheTargetHomeThroughSrvctl() throws IOException {
        Path config = setUp(s -> s.replace("\"cluster_database\": \"FALSE\"", "\"cluster_database\": \"TRUE\"")
                .replace(" \"answers\": [", " " + CLUSTER + "\n \"answers\": ["));
        // the central inventory of the cluster's nodes (/etc/oraInst.loc) is not this machine's to write
        skip(SKIPPED, "TARGET_HOME_REGISTERED_INVENTORY");

        Run run = deploy(config);

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        JsonObject cluster = data().getJsonObject("cluster");
        assertEquals(target.toString(), cluster.getString("oracle_home"));
        assertTrue(cluster.getBoolean("enabled"), cluster.toString());
        assertTrue(cluster.getJsonArray("instances").getJsonObject(0).getBoolean("running"), cluster.toString());
        assertEquals("OPEN", data().getJsonObject("state").getString("status"));
        assertEquals(List.of(RU), sqlPatches());
    }
}
