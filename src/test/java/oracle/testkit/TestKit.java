package oracle.testkit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Supplier;

import oracle.StubHome;
import oracle.commons.boot.CommonBoot;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.patch.boot.AutoPatchMain;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;

/**
 * Shared helpers of the rule tests: runs a utility through its own start, capturing what it prints, and
 * makes a copy of the database home stand-in ({@code stubs/oracle_home}) with a state file.
 */
public final class TestKit {

    private TestKit() {
    }

    /** How a utility run ended and what it printed on stdout and stderr. */
    public record Run(ExitCode exitCode, String output) {
    }

    /**
     * Runs the upgrade utility as {@code Boot} starts it, without leaving the JVM.
     *
     * @param args command line
     * @return exit code and output
     */
    public static Run upgrade(String... args) {
        return capture(() -> CommonBoot.startUtility(() -> AutoUpgradeMain.newInstance(args)));
    }

    /**
     * Runs the patch utility as {@code PatchBoot} starts it, without leaving the JVM.
     *
     * @param args command line (after the jar's {@code -patch})
     * @return exit code and output
     */
    public static Run patch(String... args) {
        return capture(() -> CommonBoot.startUtility(() -> AutoPatchMain.newInstance(null, args)));
    }

    /**
     * Runs a start of a utility, capturing what it prints.
     *
     * @param run the start
     * @return exit code and output
     */
    public static synchronized Run capture(Supplier<ExitCode> run) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            ExitCode code = run.get();
            return new Run(code, buffer.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * Copies the database home stand-in into {@code dir/home}, with its home file, its base table and a state
     * file for the SID.
     *
     * @param dir   temporary folder of the test
     * @param sid   SID of the database
     * @param state content of {@code dbs/state_<SID>.json}
     * @return the new home
     */
    public static Path stubHome(Path dir, String sid, String state) {
        Path home = StubHome.home(dir, "home", "19.18.0.0.0");
        StubHome.state(sid, state, home);
        return home;
    }
}
