/*
 * Runs the utility's start through TestKit.upgrade with command-line arguments and checks how it
 * refuses bad input: unknown or incomplete options, a mode it lacks, an entry without a source
 * home, a setting out of range, an invalid yes/no value, and prefixes where one begins with
 * another. Each test writes its config, settings and stub homes under the per-test temporary
 * folder, then asserts an ERROR exit code and that the output holds the expected message. Expected
 * texts come from Language, so they follow the message catalogue rather than fixed strings.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.StubHome;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;

/**
 * Rules of the upgrade utility's start: its options parser and the configuration links it chains, run as
 * {@code Boot} runs them.
 */
class UpgradeStartTest {

    /** An open database (its name in place of %s) that answers what the start asks before it crafts an entry. */
    private static final String OPEN_DB = "{\"state\": {\"status\": \"OPEN\", \"db_name\": \"%s\","
            + " \"version\": \"19.0.0.0.0\"}, \"answers\": ["
            + " {\"match\": \"status from (sys\\\\.)?v\\\\$instance\", \"rows\": [\"${status}\"]},"
            + " {\"match\": \"db_unique_name from\", \"rows\": [\"${db_name}\"]},"
            + " {\"match\": \"version from sys\\\\.v_\\\\$instance\", \"rows\": [\"${version}\"]}]}";

    /**
     * JUnit gives each test a fresh folder; configs, log folders and stub homes all live under it,
     * so tests share no files.
     */
    @TempDir
    Path dir;

    @Test
    void unknownOrIncompleteOptionsAreRefusedWithTheParsersMessages() {
        // An option the parser does not know: the message is CPV_INVALID_OPTIONS formatted with an
        // empty argument, and the unknown option is checked separately in the output.
        Run unknown = TestKit.upgrade("-foo");
        assertEquals(ExitCode.ERROR, unknown.exitCode());
        assertTrue(unknown.output().contains(Language.getInstance().txt("CPV_INVALID_OPTIONS", "")), unknown.output());
        assertTrue(unknown.output().contains("-foo"), unknown.output());

        // An option whose value is missing; only the option's name in the output is checked, not a
        // particular message.
        Run noArgument = TestKit.upgrade("-mode");
        assertEquals(ExitCode.ERROR, noArgument.exitCode());
        assertTrue(noArgument.output().contains("mode"), noArgument.output());

        // A mode given without -config: the message names -config as required.
        Run modeWithoutConfig = TestKit.upgrade("-mode", "analyze");
        assertEquals(ExitCode.ERROR, modeWithoutConfig.exitCode());
        assertTrue(modeWithoutConfig.output().contains(
                Language.getInstance().txt("CPV_OPTION_REQUIRED", "-config", "AutoUpgrade")), modeWithoutConfig.output());
    }

    @Test
    void aModeTheUtilityDoesNotHaveIsRefused() {
        // A config holding only the global log folder is enough to reach the check of the -mode
        // value.
        Path config = StubHome.write(dir.resolve("a.cfg"), "global.global_log_dir=" + dir.resolve("g"));

        Run run = TestKit.upgrade("-config", config.toString(), "-mode", "bogus");

        assertEquals(ExitCode.ERROR, run.exitCode());
        assertTrue(run.output().contains(Language.getInstance().txt("INVALID_VALUE", "-mode", "bogus")), run.output());
    }

    @Test
    void anEntryWithoutSourceHomeGetsTheConfigurationErrorOfItsBaseFolder() {
        // The entry names a target home but no source home; the stub home's state answers no
        // queries.
        Path home = TestKit.stubHome(dir, "DB1", "{\"state\": {\"status\": \"OPEN\"}, \"answers\": []}");
        Path config = StubHome.write(dir.resolve("a.cfg"),
                "global.global_log_dir=" + dir.resolve("g"),
                "upg1.log_dir=" + dir.resolve("j"),
                "upg1.sid=DB1",
                "upg1.target_home=" + home);

        Run run = TestKit.upgrade("-config", config.toString(), "-mode", "analyze", "-noconsole");

        assertEquals(ExitCode.ERROR, run.exitCode());
        assertTrue(run.output().contains(Language.getInstance().txt("UCM_21_A", "upg1")), run.output());
        // No "Exception" in the output means the missing home is reported through the UCM_21_A
        // message for prefix upg1, not as an exception's text.
        assertFalse(run.output().contains("Exception"), run.output());
    }

    @Test
    void aSettingOutOfItsRangeIsRefusedBeforeAnyJobStarts() {
        Path home = TestKit.stubHome(dir, "DB1", "{\"state\": {\"status\": \"OPEN\"}, \"answers\": []}");
        Path config = StubHome.write(dir.resolve("a.cfg"),
                "global.global_log_dir=" + dir.resolve("g"),
                "upg1.log_dir=" + dir.resolve("j"),
                "upg1.sid=DB1",
                "upg1.source_home=" + home,
                "upg1.target_home=" + home);
        // The key is taken from the parameter enum; 150 is the value the test treats as out of
        // range, and the error echoes key and value through INVALID_VALUE.
        String name = UpgradeSysParameter.SYSTEM_CHECKS_MIN_CPU_IDLE_PCT.getParameterName();
        Path settings = StubHome.write(dir.resolve("bad.settings"), name + "=150");

        Run run = TestKit.upgrade("-config", config.toString(), "-mode", "analyze", "-noconsole",
                "-settings", settings.toString());

        assertEquals(ExitCode.ERROR, run.exitCode());
        assertTrue(run.output().contains(Language.getInstance().txt("INVALID_VALUE", name, "150")), run.output());
    }

    @Test
    void aYesNoEntryWithAnotherValueIsRefusedByItsValidator() {
        // the database answers what the start asks before it crafts the entry's configuration
        Path home = TestKit.stubHome(dir, "DB1", String.format(OPEN_DB, "DB1"));
        // MAYBE is neither yes nor no; UCV_INV_VAL names the full key with its prefix and the
        // value.
        Path config = StubHome.write(dir.resolve("a.cfg"),
                "global.global_log_dir=" + dir.resolve("g"),
                "upg1.log_dir=" + dir.resolve("j"),
                "upg1.sid=DB1",
                "upg1.source_home=" + home,
                "upg1.target_home=" + home,
                "upg1.remove_underscore_parameters=MAYBE");

        Run run = TestKit.upgrade("-config", config.toString(), "-mode", "analyze", "-noconsole");

        assertEquals(ExitCode.ERROR, run.exitCode());
        assertTrue(run.output().contains(Language.getInstance().txt("UCV_INV_VAL",
                "upg1.remove_underscore_parameters", "MAYBE")), run.output());
    }

    @Test
    void theNestedEntriesOfAPrefixThatBeginsWithAnotherPrefixAreCheckedOnlyForTheirOwnEntry() {
        // DB10's state is registered in the same stub home as DB1, so both entries can point at
        // one home.
        Path home = TestKit.stubHome(dir, "DB1", String.format(OPEN_DB, "DB1"));
        StubHome.state("DB10", String.format(OPEN_DB, "DB10"), home);
        // As text, "upg10." begins with "upg1", which is the case under test; only upg10 carries a
        // nested target_pdb_name key.
        Path config = StubHome.write(dir.resolve("a.cfg"),
                "global.global_log_dir=" + dir.resolve("g"),
                "upg1.log_dir=" + dir.resolve("j"),
                "upg1.sid=DB1",
                "upg1.source_home=" + home,
                "upg1.target_home=" + home,
                "upg10.log_dir=" + dir.resolve("j"),
                "upg10.sid=DB10",
                "upg10.source_home=" + home,
                "upg10.target_home=" + home,
                "upg10.target_pdb_name.pdbx=NEWX");

        Run run = TestKit.upgrade("-config", config.toString(), "-mode", "analyze", "-noconsole");

        // the error of upg10's entry is upg10's alone, not upg1's too
        String error = Language.getInstance().txt("UCF_M11", "pdbx", "upg10.target_pdb_name.pdbx=NEWX");
        assertTrue(run.output().contains(error), run.output());
        // Equal first and last positions mean the message occurs exactly once, so upg10's nested
        // key was not checked again under upg1.
        assertEquals(run.output().indexOf(error), run.output().lastIndexOf(error), run.output());
    }
}
