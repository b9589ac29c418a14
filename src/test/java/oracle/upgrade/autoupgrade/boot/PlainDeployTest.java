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

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * {@code -mode deploy} of a 19c container database (root, seed and one PDB) to a 23 home, run as {@code Boot}
 * runs it against the database home stand-in: every stage of the plain deploy, the upgrade through the home's
 * {@code catctl.pl}, the network files moved to the target home, and the finished job restored; a cluster
 * database, whose registration srvctl upgrades to the target home.
 */
class PlainDeployTest {

    /** What the deploy asks beyond the analysis ({@code state_19c_cdb.json}): {match, row} pairs. */
    private static final String[][] DEPLOY_ANSWERS = {
        {"count\\(\\*\\) from v\\$restore_point", "${restore_point_count}"},
        {"from sys\\.v\\$parameter where name = 'plsql_warnings'", "DISABLE:ALL"},
        {"from sys\\.dba_invalid_objects where owner in", "0"},
        {"a\\.instance_name \\|\\| '@' \\|\\| a\\.host_name", "${sid}@localhost@N/A"},
        {"^select open_mode from v\\$pdbs where name='PDB1'", "${pdbs.PDB1}"},
        {"^select open_mode from v\\$pdbs where name='PDB\\$SEED'", "${pdbs.PDB$SEED}"},
    };

    /**
     * Root of every path a test uses (homes, base folder, logs, config), so no test sees another's
     * files.
     */
    private Path dir;

    @BeforeEach
    void makeFolder() throws IOException {
        dir = Files.createTempDirectory("deploy");
    }

    @AfterEach
    void deleteFolder() {
        StubHome.delete(dir);
    }

    /** The analysis answers with the deploy's in front, and an upgrade of 10 phases to 23.6. */
    private Path database(Path source, Path target) throws IOException {
        // The identity edit leaves the resource text exactly as it is.
        return database(source, target, UnaryOperator.identity());
    }

    /**
     * The analysis answers with the deploy's in front, and an upgrade of 10 phases to 23.6.
     *
     * @param edit change of the state file's text
     */
    private Path database(Path source, Path target, UnaryOperator<String> edit) throws IOException {
        String template;
        try (InputStream in = getClass().getResourceAsStream("state_19c_cdb.json")) {
            // The edit runs on the raw resource text, before the placeholders are replaced, so its
            // search strings must match the resource as written.
            template = edit.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // `@BASE@` becomes the base folder under `dir`, `@SID@` becomes DB1, and `@DICT@` becomes
        // 1.
        JsonObject base = Json.createReader(new StringReader(template.replace("@BASE@", dir.resolve("base").toString())
                .replace("@SID@", "DB1").replace("@DICT@", "1"))).readObject();
        JsonArrayBuilder answers = Json.createArrayBuilder();
        // Each pair becomes `{"match": <regex>, "rows": [<row>]}` with a single row, e.g. the
        // plsql_warnings query answers `DISABLE:ALL`.
        for (String[] answer : DEPLOY_ANSWERS) {
            answers.add(Json.createObjectBuilder().add("match", answer[0]).add("rows", Json.createArrayBuilder().add(answer[1])));
        }
        // The `container` key limits this answer to containers whose name matches `PDB.*`; the `$`
        // anchor keeps it off longer queries that merely start with the same text.
        answers.add(Json.createObjectBuilder().add("match", "^select open_mode from v\\$database$")
                .add("container", "PDB.*").add("rows", Json.createArrayBuilder().add("${pdb_open_mode}")));
        // The `each` key names `pdbs`; the row template uses `${name}` and `${open_mode}`,
        // followed by a fixed restricted flag of NO.
        answers.add(Json.createObjectBuilder().add("match", "open_mode \\|\\| ':_:' \\|\\| restricted from sys\\.v\\$pdbs")
                .add("each", "pdbs").add("rows", Json.createArrayBuilder().add("${name}:_:${open_mode}:_:NO")));
        // The analysis answers are appended after the deploy's, so the deploy's come first in the
        // array.
        base.getJsonArray("answers").forEach(answers::add);
        // `add` on a builder replaces an existing key, so these `answers` and `upgrade` values
        // override any the resource already had.
        String state = Json.createObjectBuilder(base).add("answers", answers)
                .add("upgrade", Json.createObjectBuilder().add("phases", 10)
                        .add("set", Json.createObjectBuilder().add("version", "23.6.0.0.0")))
                .build().toString();
        // The flash recovery and diagnostic trace folders under the base folder exist before the
        // run.
        Files.createDirectories(dir.resolve("base/fra"));
        Files.createDirectories(dir.resolve("base/diag/rdbms/db1/DB1/trace"));
        return StubHome.state("DB1", state, source, target);
    }

    private static JsonObject read(Path file) {
        // Parses the whole file; callers pick `state`, `jobs` or `cluster` from it.
        return Json.createReader(new StringReader(StubHome.read(file))).readObject();
    }

    @Test
    void deployTakesTheDatabaseThroughEveryStageAndTheRestoreTakesItBack() throws IOException {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        Path state = database(source, target);
        // The listener entry in the source home is checked later in the target home, and again
        // after the restore.
        StubHome.write(source.resolve("network/admin/tnsnames.ora"),
                "DB1 = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = 1521)))");
        Path config = StubHome.config(dir, "upg1", source, target);

        Run deploy = TestKit.upgrade("-config", config.toString(), "-mode", "deploy", "-noconsole");

        assertEquals(ExitCode.SUCCESS, deploy.exitCode(), deploy.output());
        JsonObject job = read(dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.json"))
                .getJsonArray("jobs").getJsonObject(0);
        // The exact stages, in order, of a plain deploy; any added, dropped or reordered stage
        // fails this check.
        assertEquals(List.of("PRECHECKS", "PREFIXUPS", "DRAIN", "DBUPGRADE", "POSTCHECKS", "POSTFIXUPS",
                "POSTUPGRADE", "SYSUPDATES"), job.getJsonArray("modules").getValuesAs(JsonObject.class).stream()
                .map(m -> m.getString("moduleName")).collect(Collectors.toList()));
        JsonObject db = read(state).getJsonObject("state");
        assertEquals("23.6.0.0.0", db.getString("version"));
        assertEquals("OPEN", db.getString("status"));
        assertEquals("READ WRITE", db.getJsonObject("pdbs").getString("PDB1"));
        // The first restore point's name is kept so the restore can be checked to flash back to
        // that same point.
        String restorePoint = db.getJsonArray("restore_points").getJsonObject(0).getString("name");
        assertTrue(Files.exists(dir.resolve("logs/db1/DB1/100/dbupgrade/upg_summary.log")));
        Path tnsnames = target.resolve("network/admin/tnsnames.ora");
        assertTrue(StubHome.read(tnsnames).contains("DB1 = (DESCRIPTION"), StubHome.read(tnsnames));

        // There is no job 999, so the restore fails with `ERROR`; it runs first, so job 100's
        // restore still starts from the deployed state.
        Run unknown = TestKit.upgrade("-config", config.toString(), "-restore", "-jobs", "999", "-noconsole");
        assertEquals(ExitCode.ERROR, unknown.exitCode(), unknown.output());

        Run restore = TestKit.upgrade("-config", config.toString(), "-restore", "-jobs", "100", "-noconsole");

        assertEquals(ExitCode.SUCCESS, restore.exitCode(), restore.output());
        db = read(state).getJsonObject("state");
        assertEquals("19.18.0.0.0", db.getString("version"));
        // After the restore, the version is back to 19.18 and `flashback_to` names the restore
        // point saved above.
        assertEquals(restorePoint, db.getString("flashback_to"));
        assertFalse(StubHome.read(tnsnames).contains("DB1 ="), StubHome.read(tnsnames));
    }

    @Test
    void aClusterDatabaseIsUpgradedAndItsRegistrationMovedToTheTargetHomeBySrvctl() throws IOException {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        // Sets `cluster_database` to TRUE in both its JSON and its `:_:` row form, and inserts a
        // `cluster` object just before `answers`. A string that is not found leaves the text
        // unchanged.
        Path state = database(source, target, s -> s.replace("cluster_database\": \"FALSE", "cluster_database\": \"TRUE")
                .replace("cluster_database:_:FALSE", "cluster_database:_:TRUE").replace(" \"answers\": [",
                        " \"cluster\": {\"type\": \"RAC\", \"spfile\": \"+DATA/DB1/spfiledb1.ora\", \"disk_groups\": \"DATA\","
                        + " \"instances\": [{\"name\": \"DB1\", \"node\": \"node1\"}]},\n \"answers\": ["));
        // the central inventory of the cluster's nodes (/etc/oraInst.loc) is not this machine's to read
        Path checklist = StubHome.skip(dir.resolve("checklist.cfg"), "CDB$ROOT", "TARGET_HOME_REGISTERED_INVENTORY");
        // The skip list is handed to the run through the config's `checklist` entry.
        Path config = StubHome.config(dir, "cluster", source, target, "checklist=" + checklist);

        Run deploy = TestKit.upgrade("-config", config.toString(), "-mode", "deploy", "-noconsole");

        assertEquals(ExitCode.SUCCESS, deploy.exitCode(), deploy.output());
        JsonObject data = read(state);
        assertEquals("23.6.0.0.0", data.getJsonObject("state").getString("version"));
        // The cluster registration now names the target home and is enabled, and its first
        // instance is running.
        JsonObject cluster = data.getJsonObject("cluster");
        assertEquals(target.toString(), cluster.getString("oracle_home"));
        assertTrue(cluster.getBoolean("enabled"), cluster.toString());
        assertTrue(cluster.getJsonArray("instances").getJsonObject(0).getBoolean("running"), cluster.toString());
    }
}
