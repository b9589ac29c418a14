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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * A non-CDB of a 19 home to be plugged into the CDB of a 23 home (the {@code target_cdb} entry), run as
 * {@code Boot} runs it against the database home stand-in: the analysis runs the plug-in compatibility
 * check in the target CDB and reports its violation; a deploy whose target CDB is down stops at the
 * configuration with the code's own error.
 */
class NonCdbToPdbTest {

    @TempDir
    Path dir;

    private Path config;

    /** Source home with the non-CDB DB1, target home with the CDB CDB1 in the given status. */
    private void setUp(String targetStatus) throws IOException {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        Path base = dir.resolve("base");
        Files.createDirectories(base.resolve("fra"));
        Files.createDirectories(base.resolve("diag/rdbms/db1/DB1/trace"));
        StubHome.state("DB1", resource("noncdbtopdb_DB1.json", base), source);
        StubHome.state("CDB1", resource("noncdbtopdb_CDB1.json", base)
                .replace("\"status\": \"OPEN\"", "\"status\": \"" + targetStatus + "\""), target);
        config = StubHome.write(dir.resolve("n2p.cfg"),
                "global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=DB1",
                "upg1.source_home=" + source,
                "upg1.target_home=" + target,
                "upg1.target_cdb=CDB1",
                "upg1.log_dir=" + dir.resolve("logs/db1"));
    }

    private static String resource(String name, Path base) throws IOException {
        try (InputStream in = NonCdbToPdbTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@BASE@", base.toString());
        }
    }

    private Run run(String mode) {
        return TestKit.upgrade("-config", config.toString(), "-mode", mode, "-noconsole");
    }

    @Test
    void analyzeChecksThePlugInCompatibilityInTheTargetCdbAndReportsItsViolation() throws IOException {
        setUp("OPEN");

        Run run = run("analyze");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        Path report = dir.resolve("logs/db1/DB1/100/prechecks/db1_checklist.json");
        JsonObject checklist = Json.createReader(new StringReader(StubHome.read(report))).readObject();
        JsonObject check = checklist.getJsonArray("containers").getJsonObject(0).getJsonArray("checks")
                .getValuesAs(JsonObject.class).stream()
                .filter(c -> c.getString("checkname").equals("TARGET_CDB_COMPATIBILITY"))
                .findFirst().orElseThrow(() -> new AssertionError(checklist.toString()));
        assertEquals("ERROR", check.getString("severity"));
        // the violation the target CDB recorded for the description of DB1
        assertTrue(check.getString("broken_rule").contains("Character set mismatch"), check.toString());
        assertTrue(check.getString("broken_rule").contains("CDB1"), check.toString());
    }

    @Test
    void deployWhoseTargetCdbIsDownStopsAtTheConfigurationAndStartsNoJob() throws IOException {
        setUp("DOWN");

        Run run = run("deploy");

        assertEquals(ExitCode.ERROR, run.exitCode(), run.output());
        assertTrue(run.output().contains("CDB1"), run.output());
        assertFalse(Files.exists(dir.resolve("logs/db1/DB1/100")), "a job was started");
    }
}
