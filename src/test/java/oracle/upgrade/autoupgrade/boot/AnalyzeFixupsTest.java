/*
 * Runs the upgrade utility end to end through TestKit.upgrade against stub source (19.18) and
 * target (23.6) homes, created fresh per test, and checks the files each job leaves under its log
 * folder. database fills a JSON state template with the base folder, the SID and a
 * dictionary-statistics flag. config writes a config file with one upgN prefix per SID, optionally
 * dropping one parameter. reportedChecks, db and jobFolders read back the JSON checklist, the
 * state file and the numbered job folders. Jobs are numbered from 100 in config order, so two
 * databases give jobs 100 and 101.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * {@code -mode analyze} and {@code -mode fixups} of 19c container databases (root, seed and one PDB) going
 * to a 23 home, run as {@code Boot} runs them against the database home stand-in. The state file
 * ({@code state_19c_cdb.json}) answers the statements the setup, the pre-upgrade and the checks send; a
 * database whose dictionary statistics are old fails the DICTIONARY_STATS check, whose fixup gathers them.
 */
class AnalyzeFixupsTest {

    private Path dir;

    private Path source;
    private Path target;

    @BeforeEach
    void homes() throws IOException {
        dir = Files.createTempDirectory("analyze");
        // Copies the stub home into dir/src and dir/tgt with the given versions, which set up a
        // 19c-to-23 upgrade.
        source = StubHome.home(dir, "src", "19.18.0.0.0");
        target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        // The base folders exist before any run, and the state template is filled with this base
        // path.
        Files.createDirectories(dir.resolve("base/fra"));
        Files.createDirectories(dir.resolve("base/diag"));
    }

    @AfterEach
    void deleteFolder() {
        StubHome.delete(dir);
    }

    /** Writes the state of a database; {@code statsGathered} says whether its dictionary statistics are recent. */
    private Path database(String sid, boolean statsGathered) throws IOException {
        String template;
        // Read from the classpath next to this class; getResourceAsStream returns null for a
        // missing resource, which would fail here with a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("state_19c_cdb.json")) {
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.createDirectories(dir.resolve("base/diag/rdbms/db1/DB1/trace"));
        // Fills the three placeholders; @DICT@ becomes 1 for recent statistics and 0 for old ones,
        // the value the fixups test later expects to turn into 1.
        return StubHome.state(sid, template.replace("@BASE@", dir.resolve("base").toString())
                .replace("@SID@", sid).replace("@DICT@", statsGathered ? "1" : "0"), source);
    }

    /** Writes a config with one entry per SID, leaving out the given local parameter of each. */
    private Path config(String leftOut, String... sids) {
        List<String> lines = new ArrayList<>();
        lines.add("global.global_log_dir=" + dir.resolve("logs"));
        for (int i = 0; i < sids.length; i++) {
            String prefix = "upg" + (i + 1);
            lines.add(prefix + ".sid=" + sids[i]);
            lines.add(prefix + ".source_home=" + source);
            lines.add(prefix + ".target_home=" + target);
            lines.add(prefix + ".log_dir=" + dir.resolve("logs/" + sids[i].toLowerCase()));
        }
        // Filters after building, so leftOut "sid" removes upg1.sid=DB1 but not source_home,
        // because ".sid=" matches only that key; null keeps every line.
        lines.removeIf(l -> leftOut != null && l.contains("." + leftOut + "="));
        return StubHome.write(dir.resolve("db.cfg"), lines.toArray(new String[0]));
    }

    private static Run run(Path config, String mode) {
        // Runs with -noconsole, unlike ConsoleCommandsTest, which types into the console of the
        // run.
        return TestKit.upgrade("-config", config.toString(), "-mode", mode, "-noconsole");
    }

    /** The names of the checks the JSON checks report of a job lists, per container. */
    private Set<String> reportedChecks(String sid, int job, String container) {
        // Path is log_dir/<SID>/<job>/prechecks/<sid>_checklist.json, e.g.
        // logs/db2/DB2/101/prechecks/db2_checklist.json for the second job.
        Path report = dir.resolve("logs/" + sid.toLowerCase() + "/" + sid + "/" + job + "/prechecks/"
                + sid.toLowerCase() + "_checklist.json");
        JsonObject json = Json.createReader(new StringReader(StubHome.read(report))).readObject();
        // Collects check names only from the container entry whose containername matches; an
        // absent container gives an empty set, so contains assertions fail rather than throw.
        return json.getJsonArray("containers").getValuesAs(JsonObject.class).stream()
                .filter(c -> c.getString("containername").equals(container))
                .flatMap(c -> c.getJsonArray("checks").getValuesAs(JsonObject.class).stream())
                .map(c -> c.getString("checkname")).collect(Collectors.toSet());
    }

    private JsonObject db(Path state) {
        // The "state" object holds what the runs changed, such as dictionary_stats and version.
        return Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
    }

    private List<String> jobFolders(String sid) throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("logs/" + sid.toLowerCase() + "/" + sid))) {
            // Keeps only all-digit names, the job folders, sorted as strings, which matches
            // numeric order while job numbers have the same number of digits.
            return files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+")).sorted()
                    .collect(Collectors.toList());
        }
    }

    @Test
    void analyzeChecksBothDatabasesAndReportsTheCheckThatFails() throws IOException {
        // DB1 with recent statistics becomes job 100 and DB2 with old ones job 101; only DB2's
        // reports should name DICTIONARY_STATS, in every container.
        database("DB1", true);
        database("DB2", false);

        Run run = run(config(null, "DB1", "DB2"), "analyze");

        // The utility's output is the failure message, so an unexpected exit code shows what it
        // printed.
        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        for (String container : List.of("CDB$ROOT", "PDB$SEED", "PDB1")) {
            assertFalse(reportedChecks("DB1", 100, container).contains("DICTIONARY_STATS"), container);
            assertTrue(reportedChecks("DB2", 101, container).contains("DICTIONARY_STATS"), container);
            assertTrue(reportedChecks("DB1", 100, container).contains("COMPONENT_INFO"), container);
        }
        Path checks = dir.resolve("logs/db2/DB2/101/prechecks");
        // The failing check must appear in the HTML and text reports as well as in the JSON
        // checklist.
        assertTrue(StubHome.read(checks.resolve("db2_preupgrade.html")).contains("DICTIONARY_STATS"));
        assertTrue(StubHome.read(checks.resolve("db2_preupgrade.log")).contains("DICTIONARY_STATS"));
        assertFalse(StubHome.read(dir.resolve("logs/db1/DB1/100/prechecks/db1_preupgrade.log"))
                .contains("DICTIONARY_STATS"));
    }

    @Test
    void fixupsGatherTheDictionaryStatisticsTheCheckAskedFor() throws IOException {
        Path state = database("DB2", false);

        // Only DB2 is configured, so its job is 100.
        Run run = run(config(null, "DB2"), "fixups");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        // dictionary_stats went from 0 to 1, showing the fixup's statements reached the database
        // state.
        assertEquals(1, db(state).getInt("dictionary_stats"));
        assertTrue(reportedChecks("DB2", 100, "CDB$ROOT").contains("DICTIONARY_STATS"));
        String fixups = StubHome.read(dir.resolve("logs/db2/DB2/100/prefixups/prefixups.xml"));
        int at = fixups.indexOf("<Name>DICTIONARY_STATS</Name>");
        assertTrue(at >= 0, fixups);
        // (?s) lets .* cross line ends; the Status must follow this Name with only whitespace
        // between, so it is this fixup's status and not a later one's.
        assertTrue(fixups.substring(at).matches("(?s)<Name>DICTIONARY_STATS</Name>\\s*<Status>SUCCESSFUL</Status>.*"), fixups);
    }

    @Test
    void configErrorsFailedJobsAndReRuns() throws IOException {
        Path state = database("DB1", true);

        // a missing required entry: the code's configuration error, no job
        Run noSid = run(config("sid", "DB1"), "analyze");
        // The missing key is named in the output without any stack trace.
        assertEquals(ExitCode.ERROR, noSid.exitCode(), noSid.output());
        assertTrue(noSid.output().contains("upg1.sid"), noSid.output());
        assertFalse(noSid.output().contains("Exception"), noSid.output());
        Run noTarget = run(config("target_home", "DB1"), "analyze");
        assertEquals(ExitCode.ERROR, noTarget.exitCode(), noTarget.output());
        // No folder for job 100 shows the missing target_home was refused before any job started.
        assertFalse(Files.exists(dir.resolve("logs/db1/DB1/100")));

        // a database whose time zone file cannot be read: the job fails in its prechecks
        String good = StubHome.read(state);
        JsonObject broken = Json.createReader(new StringReader(good)).readObject();
        // Replaces "answers" with a new array whose first answer gives ORA-00942 for the time zone
        // query, followed by the template's own answers.
        String brokenState = Json.createObjectBuilder(broken).add("answers", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("match", "^select version from sys\\.v\\$timezone_file$")
                        .add("error", "ORA-00942: table or view does not exist"))
                .addAll(Json.createArrayBuilder(broken.getJsonArray("answers")))).build().toString();
        StubHome.write(state, brokenState);
        Path config = config(null, "DB1");
        Run failed = run(config, "analyze");
        assertEquals(ExitCode.ERROR, failed.exitCode(), failed.output());
        // The failed job ends before writing its checklist.
        assertFalse(Files.exists(dir.resolve("logs/db1/DB1/100/prechecks/db1_checklist.json")));

        // analyze keeps no recovery data: the re-run of the same config starts a new job
        StubHome.write(state, good);
        Run again = run(config, "analyze");
        assertEquals(ExitCode.SUCCESS, again.exitCode(), again.output());
        // Both the failed job 100 and the new job 101 are listed.
        assertEquals(List.of("100", "101"), jobFolders("DB1"));
        assertTrue(reportedChecks("DB1", 101, "CDB$ROOT").contains("COMPONENT_INFO"));
    }
}
