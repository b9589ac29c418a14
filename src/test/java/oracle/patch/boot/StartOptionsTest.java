/*
 * Runs both utilities as a user would at the command line and checks what they print and return.
 * patch() captures PatchBoot.runAutoPatch, and TestKit.upgrade runs the upgrade utility. The first
 * test covers -version, -help, -create_sample_file and -list_checks, comparing the patch sample's
 * entry keys with its resource template. The second expects ERROR, with no exception text, for an
 * unknown option, a mode without a config and an unknown sample kind.
 */
package oracle.patch.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commons.annotations.CheckInfo;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.patch.pojo.PatchConfigTemplate;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;
import oracle.upgrade.commons.dbinspector.checks.amd_exists;

/**
 * Both programs started as a new user would, the upgrade utility as {@code Boot} starts it and the
 * patch utility through {@link PatchBoot}: the information options, the sample configuration file, and the
 * command lines they refuse.
 */
class StartOptionsTest {

    /**
     * Group 1 is the section.name key of an entry line, with or without a leading '#', e.g.
     * "#patch1.sid=DB1" gives patch1.sid; MULTILINE lets ^ match at each line start.
     */
    private static final Pattern ENTRY = Pattern.compile("^#?(\\w+\\.\\w+)=", Pattern.MULTILINE);

    @TempDir
    Path dir;

    /**
     * Captures the patch utility's output and exit code without starting a separate process.
     */
    private static Run patch(String... args) {
        return TestKit.capture(() -> PatchBoot.runAutoPatch(args, null));
    }

    @Test
    void bothUtilitiesAnswerVersionHelpChecksAndTheSampleFile() {
        for (Run version : new Run[] {TestKit.upgrade("-version"), patch("-version")}) {
            assertEquals(ExitCode.SUCCESS, version.exitCode(), version.output());
            assertTrue(version.output().contains("build.version"), version.output());
        }

        Run upgradeHelp = TestKit.upgrade("-help");
        Run patchHelp = patch("-help");
        assertEquals(ExitCode.SUCCESS, upgradeHelp.exitCode());
        assertEquals(ExitCode.SUCCESS, patchHelp.exitCode());
        assertTrue(upgradeHelp.output().contains("-load_password") && upgradeHelp.output().contains("-preupgrade"),
                upgradeHelp.output());
        assertTrue(patchHelp.output().contains("-load_password"), patchHelp.output());
        // The help texts differ: only the upgrade utility lists -preupgrade.
        assertFalse(patchHelp.output().contains("-preupgrade"), patchHelp.output());

        Path upgradeSample = dir.resolve("upgrade.cfg");
        assertEquals(ExitCode.SUCCESS, TestKit.upgrade("-create_sample_file", "config", upgradeSample.toString()).exitCode());
        assertTrue(StubHome.read(upgradeSample).contains("global.global_log_dir="), StubHome.read(upgradeSample));

        // the patch utility's sample file is its templates: the header, then every entry of the sample
        Path patchSample = dir.resolve("patch.cfg");
        assertEquals(ExitCode.SUCCESS, patch("-create_sample_file", "config", patchSample.toString()).exitCode());
        String written = StubHome.read(patchSample);
        String header = new ResourceFinder(PatchConfigTemplate.SAMPLE_USER_CONFIG_HEADER.val()).getResourceAsText();
        String sample = new ResourceFinder(PatchConfigTemplate.SAMPLE_USER_CONFIG.val()).getResourceAsText();
        // The written file must begin with the header resource exactly.
        assertTrue(written.startsWith(header), written);
        // Compares key sets, so order, values, commented-out state and duplicates of entries do
        // not matter, only which keys appear.
        assertEquals(entries(sample), entries(written));

        Run checks = TestKit.upgrade("-list_checks", "AMD_EXISTS");
        assertEquals(ExitCode.SUCCESS, checks.exitCode());
        // Expects the check's fixable() value from its @CheckInfo annotation after "Automatic : ",
        // so the test follows the annotation.
        assertTrue(checks.output().contains("Automatic : " + amd_exists.class.getAnnotation(CheckInfo.class).fixable()),
                checks.output());
    }

    @Test
    void unknownOptionsAndAModeWithoutConfigurationAreRefused() {
        for (Run unknown : new Run[] {TestKit.upgrade("-foo"), patch("-foo")}) {
            assertEquals(ExitCode.ERROR, unknown.exitCode());
            assertTrue(unknown.output().contains("-foo"), unknown.output());
            // Text containing "Exception" would mean a stack trace reached the user instead of a
            // message.
            assertFalse(unknown.output().contains("Exception"), unknown.output());
        }
        for (Run noConfig : new Run[] {TestKit.upgrade("-mode", "analyze"), patch("-mode", "analyze")}) {
            assertEquals(ExitCode.ERROR, noConfig.exitCode());
            assertFalse(noConfig.output().isBlank());
            // The refusal must print something, not exit silently.
            assertFalse(noConfig.output().contains("Exception"), noConfig.output());
        }
        Run unknownKind = patch("-create_sample_file", "bogus", dir.resolve("x.cfg").toString());
        assertEquals(ExitCode.ERROR, unknownKind.exitCode());
        // A refused sample kind must leave no file behind.
        assertFalse(Files.exists(dir.resolve("x.cfg")));
    }

    private static Set<String> entries(String content) {
        // results() visits every match, and collecting into a set drops repeated keys.
        Matcher matcher = ENTRY.matcher(content);
        return matcher.results().map(m -> m.group(1)).collect(Collectors.toSet());
    }
}
