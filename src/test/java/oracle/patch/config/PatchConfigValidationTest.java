/*
 * Checks the patch utility's parameter validation by starting it through TestKit.patch. One test
 * writes a config with malformed values and expects ERROR along with each validator's message,
 * while a well-formed sid draws no message. The other defines two jobs on one source home with the
 * same target home and expects deploy to refuse with UOH_SHARED_TARGET before the target home is
 * created.
 */
package oracle.patch.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        // Only patch, download and method hold malformed values: NOTAPATCH, MAYBE and SIDEWAYS;
        // the other entries are well formed.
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

        // -noconsole is passed along with analyze mode.
        Run run = TestKit.patch("-config", config.toString(), "-mode", "analyze", "-noconsole");

        Language lang = Language.getInstance();
        String output = run.output();
        assertEquals(ExitCode.ERROR, run.exitCode());
        // VCP_MSG1 is rendered with an empty argument and trimmed, so only its fixed text must
        // appear.
        assertTrue(output.contains(lang.txt("VCP_MSG1", "").trim()), output);
        assertTrue(output.contains(lang.txt("FORMAT_FAIL", "patch", "p1")), output);
        assertTrue(output.contains(lang.txt("YES_NO_FAIL", "download", "p1")), output);
        // The method refusal is matched only by the parameter name.
        assertTrue(output.contains("method"), output);
        // values of the right form pass their validators
        assertFalse(output.contains(lang.txt("FORMAT_FAIL", "sid", "p1")), output);
    }

    @Test
    void twoEntriesThatNameOneTargetHomeAreRefusedBeforeAnyJobStarts() throws Exception {
        // One home holds both DB1 and DB2, so both jobs can share a source home.
        Path home = StubHome.home(dir, "home", "19.17.0.0.0");
        StubHome.state("DB1", StubHome.PATCH_CONFIG_STATE, home);
        StubHome.state("DB2", StubHome.PATCH_CONFIG_STATE, home);
        StubHome.write(home.resolve("OPatch/version.txt"), "OPATCH_VERSION:12.2.0.1.36");
        String group = StubHome.group();
        StubHome.write(home.resolve("rdbms/lib/config.c"), "#define SS_DBA_GRP \"" + group + "\"",
                "#define SS_OPER_GRP \"" + group + "\"");
        StubHome.inventory(dir, home);
        Path patches = Files.createDirectories(dir.resolve("patches"));
        // The release update and OPatch zips are placed locally because both jobs set download=NO.
        StubHome.patchZip(patches.resolve("p34765931_190000_Linux-x86-64.zip"), 34765931,
                "Database Release Update : 19.18.0.0.230117 (34765931)");
        try (ZipOutputStream zip = new ZipOutputStream(
                Files.newOutputStream(patches.resolve("p6880880_190000_Linux-x86-64.zip")))) {
            zip.putNextEntry(new ZipEntry("OPatch/version.txt"));
            zip.write("OPATCH_VERSION:12.2.0.1.41\n".getBytes(StandardCharsets.UTF_8));
        }
        Path target = dir.resolve("new_home");
        List<String> lines = new ArrayList<>(List.of("global.global_log_dir=" + dir.resolve("g")));
        // The sid is DB plus the prefix's digit, so p1 gets DB1 and p2 gets DB2, while target_home
        // is the same path for both.
        for (String prefix : List.of("p1", "p2")) {
            lines.addAll(List.of(prefix + ".log_dir=" + dir.resolve("j"), prefix + ".sid=DB" + prefix.charAt(1),
                    prefix + ".source_home=" + home, prefix + ".target_home=" + target, prefix + ".folder=" + patches,
                    prefix + ".patch=RU,OPATCH", prefix + ".method=CLONE", prefix + ".download=NO",
                    prefix + ".inventory_location=" + dir.resolve("inventory"), prefix + ".inventory_group=" + group));
        }
        Path config = StubHome.write(dir.resolve("d.cfg"), lines.toArray(new String[0]));

        Run run = TestKit.patch("-config", config.toString(), "-mode", "deploy", "-noconsole");

        assertEquals(ExitCode.ERROR, run.exitCode(), run.output());
        // The message names the shared target and both entry prefixes in that order.
        assertTrue(run.output().contains(Language.getInstance().txt("UOH_SHARED_TARGET", target, "p1", "p2")),
                run.output());
        // An absent target home shows that the refusal came before any job started.
        assertFalse(Files.exists(target), run.output());
    }
}
