/*
 * Drives the upgrade utility's interactive console the way a user would. The nested Console starts
 * CommonBoot.startUtility on its own thread, feeds System.in from a pipe and captures System.out
 * and System.err. Its type method sends a line and returns what was printed between the prompt it
 * was typed at and the next prompt. One test checks the command parser, FxList report choice and
 * Automatic's seconds without a run; the others build stub homes and state files from STATE and
 * type commands while jobs wait, fail or run. Job state is read through the static
 * AutoUpgradeMain.jobsTable, and because the System streams and the Automatic singleton are
 * global, the tests rely on running one at a time.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commons.boot.CommonBoot;
import oracle.commons.config.Settings;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.Nothing;
import oracle.upgrade.autoupgrade.console.cmds.fxlist.AlterFx;
import oracle.upgrade.autoupgrade.console.cmds.fxlist.FxAllContainersReport;
import oracle.upgrade.autoupgrade.console.cmds.fxlist.FxContainerReport;
import oracle.upgrade.autoupgrade.console.cmds.fxlist.FxList;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;

/**
 * The interactive console of the upgrade utility, typed into as a user would while the jobs of a run
 * wait for their start time or fail, through the program's own start.
 */
class ConsoleCommandsTest {

    /**
     * Printed by the console when it is ready for a line; Console counts these prompts to know an
     * answer has ended.
     */
    private static final String PROMPT = "upg> ";
    /**
     * Assertions compare against the same Language texts the console prints, so no wording is
     * hardcoded.
     */
    private static final Language LANG = Language.getInstance();

    /** The answers the start of a job asks of its database before the job waits for its start time. */
    private static final String STATE = String.join("\n",
            "{\"state\": {\"status\": \"OPEN\", \"open_mode\": \"READ WRITE\", \"db_name\": \"%s\",",
            "  \"version\": \"%s\", \"pdbs\": {}, \"edition\": \"EE\"},",
            " \"answers\": [",
            StubHome.NONCDB_ANSWERS,
            "  {\"match\": \"select banner from sys\\\\.v_\\\\$version\", \"rows\": [\"Oracle Database Enterprise Edition Release ${version}\"]},",
            "  {\"match\": \"from sys\\\\.v\\\\$parameter where name = 'plsql_warnings'\", \"rows\": [\"DISABLE:ALL\"]},",
            "  {\"match\": \"select database_role from sys\\\\.v_\\\\$database\", \"rows\": [\"PRIMARY\"]},",
            "  {\"match\": \"from sys\\\\.v_\\\\$parameter where name='compatible'\", \"rows\": [\"%s\"]},",
            "  {\"match\": \"count\\\\(1\\\\) from v\\\\$dataguard_config\", \"rows\": [\"0\"]},",
            "  {\"match\": \"count\\\\(\\\\*\\\\) from v\\\\$restore_point\", \"rows\": [\"${restore_point_count}\"]}",
            " ]%s}");

    /**
     * Per-test folder for homes, state files, configs and logs.
     */
    @TempDir
    Path dir;

    @Test
    void eachLineIsParsedIntoItsCommandAndItsForm() {
        // Command words match regardless of case, and abort maps to STOP.
        assertEquals(Optional.of(ConsoleCommand.LSJ), ConsoleCommand.find("LSJ -n 2"));
        assertEquals(Optional.of(ConsoleCommand.STATUS), ConsoleCommand.find("status -job 100 -c PDB1"));
        assertEquals(Optional.of(ConsoleCommand.STOP), ConsoleCommand.find("abort -job 100"));
        assertEquals(Optional.of(ConsoleCommand.RESUME),
                ConsoleCommand.find("resume -job 100 -ignore_errors=ORA-00001,ORA-00942 -phase 5"));
        assertEquals(Optional.of(ConsoleCommand.PROCEED), ConsoleCommand.find("proceed -job 100 -newStartTime +1h30m"));
        assertEquals(Optional.of(ConsoleCommand.SHOW_HISTORY), ConsoleCommand.find("hist"));
        // Each is refused: a non-numeric job, a missing -job, -job without a number, a number
        // without -job, an unknown word, and a command word with extra letters.
        for (String wrong : new String[] {"abort -job x", "abort", "restore -job", "resume 100", "foo", "lsjx"}) {
            assertEquals(Optional.empty(), ConsoleCommand.find(wrong), wrong);
        }

        // reportType picks by form: -job alone gives all containers, -c one container, alter a
        // fixup change, and no -job gives Nothing; PDB$1 shows $ is accepted in a container name.
        assertInstanceOf(FxAllContainersReport.class, new FxList("", null).reportType("fxlist -job 100", null));
        assertInstanceOf(FxContainerReport.class, new FxList("", null).reportType("fxlist -job 100 -c PDB$1", null));
        assertInstanceOf(AlterFx.class,
                new FxList("", null).reportType("fxlist -job 100 -c PDB1 alter dictionary_stats run NO", null));
        assertInstanceOf(Nothing.class, new FxList("", null).reportType("fxlist -c PDB1", null));

        Automatic automatic = Automatic.getInstance();
        // -a with no number gives 7 seconds and -a 30 gives 30, while 5 or a non-number gives 0.
        assertEquals(7, automatic.validateSeconds("lsj -a"));
        assertEquals(30, automatic.validateSeconds("status -a 30"));
        assertEquals(0, automatic.validateSeconds("lsj -a 5"));
        assertEquals(0, automatic.validateSeconds("lsj -a x"));
    }

    @Test
    void eachCommandAnswersFromTwoJobsWaitingForTheirStartTime() throws Exception {
        Path source = StubHome.home(dir, "src", "19.18.0.0.0");
        Path target = StubHome.home(dir, "tgt", "23.6.0.0.0");
        for (String sid : new String[] {"DB1", "DB2"}) {
            StubHome.state(sid, String.format(STATE, sid, "19.18.0.0.0", "19.0.0", ""), source);
        }
        // Start times one and two hours ahead keep both jobs waiting while the commands run.
        Path config = StubHome.write(dir.resolve("wait.cfg"),
                "global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=DB1", "upg1.source_home=" + source, "upg1.target_home=" + target,
                "upg1.log_dir=" + dir.resolve("logs/db1"), "upg1.start_time=+1h",
                "upg2.sid=DB2", "upg2.source_home=" + source, "upg2.target_home=" + target,
                "upg2.log_dir=" + dir.resolve("logs/db2"), "upg2.start_time=+2h");

        // The constructor returns at the first prompt; try-with-resources closes it even when an
        // assertion fails, ending the run and restoring the System streams.
        try (Console console = new Console("-config", config.toString(), "-mode", "analyze")) {
            // While both jobs wait, lsj and lsj -p count 2 jobs, and -r and -e count 0.
            assertTrue(console.type("lsj").contains(LANG.txt("LSJ_3", 2)));
            assertTrue(console.type("lsj -p").contains(LANG.txt("LSJ_3", 2)));
            assertTrue(console.type("lsj -r").contains(LANG.txt("LSJ_3", 0)));
            assertTrue(console.type("lsj -e").contains(LANG.txt("LSJ_3", 0)));
            // -n 1 keeps the listing to the first job, DB1.
            String one = console.type("lsj -n 1");
            assertTrue(one.contains(LANG.txt("LSJ_3", 1)) && one.contains("DB1") && !one.contains("DB2"), one);

            String status = console.type("status");
            assertTrue(status.contains(config.toString()) && status.contains("ANALYZE"), status);
            String job = console.type("status -job 100");
            assertTrue(job.contains(dir.resolve("logs/db1/DB1/100").toString()), job);
            // Job 999 does not exist; each command answers that case with its own message.
            assertTrue(console.type("status -job 999").contains(LANG.txt("CSJS_M1", 999)));
            String logs = console.type("logs");
            assertTrue(logs.contains(LANG.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS", "DB2", dir.resolve("logs/db2"))), logs);

            // proceed moves the start time of a waiting job
            console.type("proceed -job 100 -newStartTime +30m");
            // +30m moves job 100 from about an hour ahead to about 30 minutes; until truncates to
            // whole minutes, so 28 to 30 allows for time passing.
            long minutes = LocalDateTime.now().until(AutoUpgradeMain.jobsTable.get(100).getStartTime(), ChronoUnit.MINUTES);
            assertTrue(minutes >= 28 && minutes <= 30, String.valueOf(minutes));
            assertTrue(console.type("proceed -job 999").contains(LANG.txt("PROCEED_JOBNO_ERROR", 999)));

            // abort stops a job, lsa lists the abort, resume schedules the job again
            assertTrue(console.type("abort -job 101").contains(LANG.txt("JOB_ABORT_REQUEST", 101, "DB2")));
            // Abort marks the waiting job STOPPED in jobsTable right away.
            assertEquals(Status.STOPPED, AutoUpgradeMain.jobsTable.get(101).getStatus());
            assertTrue(console.type("abort -job 101").contains(LANG.txt("JF_ALREADY_STOPPED", 101)));
            assertTrue(console.type("abort -job 999").contains(LANG.txt("RJ_JOB_NOT_EXIST", 999)));
            assertTrue(console.type("lsa").contains("|101|FINISHED|"));
            assertTrue(console.type("lsj -e").contains(LANG.txt("LSJ_3", 0)));
            // resume takes back the stopped job 101 and refuses job 100, which was never stopped.
            assertTrue(console.type("resume -job 101").contains(LANG.txt("JM_JOB_RESUMED", "DB2", 101)));
            assertTrue(console.type("resume -job 100").contains(LANG.txt("JF_NOT_STOPPED", 100)));

            // restore takes back jobs of deploy mode only
            assertTrue(console.type("restore -job 100").contains(LANG.txt("RJ_INV_DEP")));
            assertTrue(console.type("restore -job 999").contains(LANG.txt("RJ_JOB_NOT_EXIST", 999)));
            assertTrue(console.type("lsr").contains(LANG.txt("RQ_NOTHING")));
            assertTrue(console.type("fxlist -job 100").contains(LANG.txt("FX_M1", 100)));
            assertTrue(console.type("fxlist -job 100 -c DB1 alter dictionary_stats run NO").contains(LANG.txt("FX_M8")));
            assertTrue(console.type("fxlist -job 999").contains(LANG.txt("CSJS_M1", 999)));

            // -a 7 turns on automatic repeat, and typing an empty line turns it off, as the
            // singleton shows.
            console.type("lsj -a 7");
            assertTrue(Automatic.getInstance().isActive());
            console.type("");
            assertFalse(Automatic.getInstance().isActive());

            String tasks = console.type("tasks");
            assertTrue(tasks.contains("ConsoleReader") && tasks.contains("QueueReader"), tasks);
            // History numbers commands from 1, and lsj was the first one typed.
            assertTrue(console.type("hist").contains(" 1  -> lsj"));
            assertTrue(console.type("hwinfo").contains(Settings.getInstance().getHostname()));
            String meta = console.type("meta");
            // Job 101 DB2 is expected on the line right after the META_M3 header.
            assertTrue(meta.contains(LANG.txt("META_M3") + System.lineSeparator() + "101 DB2"), meta);
            assertTrue(console.type("help").contains(LANG.txt("CONSOLE_HELP_TEXT", "exit")));
            // clear prints the ANSI sequence for cursor home and erase screen.
            assertTrue(console.type("clear").contains("\033[H\033[2J"));
            assertTrue(console.type("foo -job 1").contains(LANG.txt("CONSOLE_CMD_UNKNOWN", "foo -job 1")));

            // exit is sent with no answers; the run ends with ERROR and prints the EXIT text.
            Console.End end = console.exit();
            assertEquals(ExitCode.ERROR, end.code);
            assertTrue(end.screen.contains(LANG.txt("EXIT")), end.screen);
        }
    }

    @Test
    void restoreTakesAFailedDeployJobBackToItsRestorePointWhileTheOtherJobWaits() throws Exception {
        // Deploy from 12.2 to 19.18: DB1's upgrade section fails at phase 3 of 10, while DB2
        // starts one hour later.
        Path source = StubHome.home(dir, "src", "12.2.0.1.0");
        Path target = StubHome.home(dir, "tgt", "19.18.0.0.0");
        Path state = StubHome.state("DB1", String.format(STATE, "DB1", "12.2.0.1.0", "12.2.0",
                ", \"upgrade\": {\"phases\": 10, \"fail_phase\": 3, \"set\": {\"version\": \"19.18.0.0.0\"}}"),
                source, target);
        StubHome.state("DB2", String.format(STATE, "DB2", "12.2.0.1.0", "12.2.0", ""), source, target);
        // prefixes of their own: the values of a prefix outlive a run in the same JVM
        Path config = StubHome.write(dir.resolve("deploy.cfg"),
                "global.global_log_dir=" + dir.resolve("logs"),
                "dep1.sid=DB1", "dep1.source_home=" + source, "dep1.target_home=" + target,
                "dep1.log_dir=" + dir.resolve("logs/db1"),
                "dep2.sid=DB2", "dep2.source_home=" + source, "dep2.target_home=" + target,
                "dep2.log_dir=" + dir.resolve("logs/db2"), "dep2.start_time=+1h");

        try (Console console = new Console("-config", config.toString(), "-mode", "deploy")) {
            // Waits for job 100 to fail; job 101 is still waiting, so restore refuses it as not
            // stopped.
            console.await(() -> AutoUpgradeMain.jobsTable.get(100).getStatus() == Status.ERROR);
            assertTrue(console.type("restore -job 101").contains(LANG.txt("JF_NOT_STOPPED", 101)));
            // The restore is queued, and lsr later lists it as FINISHED.
            assertTrue(console.type("restore -job 100").contains(LANG.txt("RESTORE_REQUEST", 100, "DB1")));
            console.await(() -> console.type("lsr").contains("|100|FINISHED|"));

            // After the restore the version is back at 12.2.0.1.0, and flashback_to names a
            // restore point starting with GRP_100, tied to job 100.
            JsonObject db = Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
            assertEquals("12.2.0.1.0", db.getString("version"));
            assertTrue(db.getString("flashback_to").startsWith("GRP_100"), db.toString());

            // exit is answered y to its question.
            Console.End end = console.exit("y");
            assertEquals(ExitCode.ERROR, end.code);
        }
    }

    @Test
    void abortStopsARunningUpgradeBetweenTwoPhasesAndResumeTakesItToTheEnd() throws Exception {
        Path source = StubHome.home(dir, "src", "12.2.0.1.0");
        Path target = StubHome.home(dir, "tgt", "19.18.0.0.0");
        // Five phases of four seconds each, with status OPEN MIGRATE, give abort time to land
        // while the upgrade runs.
        Path state = StubHome.state("DB1", String.format(STATE, "DB1", "12.2.0.1.0", "12.2.0",
                ", \"upgrade\": {\"phases\": 5, \"phase_seconds\": 4, \"set\": {\"version\": \"19.18.0.0.0\"}}")
                .replace("\"OPEN\"", "\"OPEN MIGRATE\""), source, target);
        Path config = StubHome.write(dir.resolve("upgrade.cfg"), "global.global_log_dir=" + dir.resolve("logs"),
                "abt1.sid=DB1", "abt1.source_home=" + source, "abt1.target_home=" + target,
                "abt1.log_dir=" + dir.resolve("logs/db1"));

        try (Console console = new Console("-config", config.toString(), "-mode", "upgrade")) {
            // upg_phase in the state file shows the upgrade has started.
            console.await(() -> StubHome.read(state).contains("\"upg_phase\""));
            assertTrue(console.type("abort -job 100").contains(LANG.txt("JOB_ABORT_REQUEST", 100, "DB1")));
            assertEquals(Status.STOPPED, AutoUpgradeMain.jobsTable.get(100).getStatus());
            // the driver stopped between two phases, before its last, keeping the phase to resume from
            JsonObject db = Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
            assertTrue(db.getInt("upg_completed_phase") < 4, db.toString());
            assertEquals(db.getInt("upg_completed_phase") + 1, db.getInt("upg_resume_phase"), db.toString());

            // Phase time is set to 0 in the state file so the resumed upgrade finishes quickly.
            StubHome.write(state, StubHome.read(state).replace("\"phase_seconds\": 4", "\"phase_seconds\": 0"));
            assertTrue(console.type("resume -job 100").contains(LANG.txt("JM_JOB_RESUMED", "DB1", 100)));
            console.await(() -> AutoUpgradeMain.jobsTable.get(100).getStatus() == Status.FINISHED);
            db = Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
            // Five phases end with completed phase 4, so phases count from 0.
            assertEquals(4, db.getInt("upg_completed_phase"));
            assertEquals("19.18.0.0.0", db.getString("version"));
        }
    }

    /**
     * A run of the upgrade utility whose console is typed into: each line waits for the prompt that follows
     * its answer.
     */
    private static final class Console implements AutoCloseable {
        /**
         * The streams as they were before the run, put back in close.
         */
        private final InputStream in = System.in;
        private final PrintStream out = System.out;
        private final PrintStream err = System.err;
        private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
        /**
         * Write end of the pipe that System.in reads from; send writes each line here.
         */
        private final PipedOutputStream keys = new PipedOutputStream();
        private final FutureTask<ExitCode> run;
        /**
         * Prompts seen so far; waitForPrompt waits until the screen shows one more.
         */
        private int prompts;

        /** What a run printed and how it ended. */
        private static final class End {
            private final ExitCode code;
            private final String screen;

            private End(ExitCode code, String screen) {
                this.code = code;
                this.screen = screen;
            }
        }

        Console(String... args) throws IOException {
            // A 64 KiB pipe buffer holds several lines before the console reads them; a full
            // PipedInputStream blocks the writer.
            System.setIn(new PipedInputStream(keys, 1 << 16));
            PrintStream shown = new PrintStream(screen, true, StandardCharsets.UTF_8);
            System.setOut(shown);
            System.setErr(shown);
            // Runs on its own thread so the test thread stays free to type; run.isDone lets await
            // notice that the utility ended.
            run = new FutureTask<>(() -> CommonBoot.startUtility(() -> AutoUpgradeMain.newInstance(args)));
            new Thread(run, "ConsoleTestRun").start();
            waitForPrompt();
        }

        private String screen() {
            return screen.toString(StandardCharsets.UTF_8);
        }

        private void waitForPrompt() {
            // split with limit -1 keeps trailing empty parts, so a prompt at the very end still
            // counts: "a upg> b upg> " gives 3 parts, 2 prompts.
            await(() -> screen().split(PROMPT, -1).length - 1 > prompts);
            prompts++;
        }

        /** Waits up to two minutes for a condition of the run. */
        void await(java.util.function.BooleanSupplier condition) {
            // Polls every 50 ms for up to two minutes; it fails with the screen text if the run
            // ends or the deadline passes first.
            long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            while (!condition.getAsBoolean()) {
                if (run.isDone() || System.nanoTime() > end) {
                    fail("the console did not get there:" + System.lineSeparator() + screen());
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void send(String line) {
            try {
                // The newline ends the line for the console's reader, and flush pushes it into the
                // pipe at once.
                keys.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                keys.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Types a line and returns what the console answered before its next prompt. */
        synchronized String type(String line) {
            // The answer starts just after the last prompt shown before typing and ends at the
            // last prompt after it; synchronized keeps two typed lines from interleaving.
            int from = screen().lastIndexOf(PROMPT) + PROMPT.length();
            send(line);
            waitForPrompt();
            String shown = screen();
            return shown.substring(from, shown.lastIndexOf(PROMPT));
        }

        /** Types exit, and the answers to its question if any, and waits for the end of the run. */
        End exit(String... answers) throws Exception {
            // The answers follow exit straight away in the pipe, ready for any question exit asks.
            send("exit");
            for (String answer : answers) {
                send(answer);
            }
            // run.get waits up to two minutes for the exit code and throws TimeoutException if the
            // run has not ended.
            return new End(run.get(2, TimeUnit.MINUTES), screen());
        }

        @Override
        public void close() throws IOException {
            try {
                // Only if the test ended early: exit and y are sent to end the run, and if that
                // fails or takes over a minute the thread is cancelled.
                if (!run.isDone()) {
                    send("exit");
                    send("y");
                    run.get(1, TimeUnit.MINUTES);
                }
            } catch (Exception e) {
                run.cancel(true);
            }
            // Closing the write end ends the pipe for readers of System.in, and then the saved
            // streams are restored.
            keys.close();
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
    }
}
