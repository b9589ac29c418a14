package oracle.patch.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.StubHome;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * The patch utility's parameter validation ({@code PatchConfigParameters.validationMap} as its
 * {@code ValidateConfigParameters} link runs it), through the utility's start.
 */
class PatchConfigValidationTest {

    @TempDir
    Path dir;

    @Test
    void wrongValuesAreRefusedTogetherWithEachValidatorsMessage() throws Exception {
        Path home = TestKit.stubHome(dir, "DB1", "{\"state\": {\"status\": \"OPEN\"}, \"answers\": []}");
        Path config = StubHome.write(dir.resolve("p.cfg"),
                "global.global_log_dir=" + dir.resolve("g"),
                "p1.log_dir=" + dir.resolve("j"),
                "p1.sid=DB1",
                "p1.source_home=" + home,
                "p1.target_home=" + dir.resolve("home2"),
                "p1.folder=" + Files.createDirectories(dir.resolve("patches")),
                "p1.patch=RU,NOTAPATCH",
                "p1.download=MAYBE",
                "p1.method=SIDEWAYS");

        Run run = TestKit.patch("-config", config.toString(), "-mode", "analyze", "-noconsole");

        Language lang = Language.getInstance();
        String output = run.output();
        assertEquals(ExitCode.ERROR, run.exitCode());
        assertTrue(output.contains(lang.txt("VCP_MSG1", "").trim()), output);
        assertTrue(output.contains(lang.txt("FORMAT_FAIL", "patch", "p1")), output);
        assertTrue(output.contains(lang.txt("YES_NO_FAIL", "download", "p1")), output);
        assertTrue(output.contains("method"), output);
        // values of the right form pass their validators
        assertFalse(output.contains(lang.txt("FORMAT_FAIL", "sid", "p1")), output);
    }
}
