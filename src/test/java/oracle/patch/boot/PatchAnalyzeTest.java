package oracle.patch.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.upgrade.autoupgrade.boot.Boot;

/**
 * Mode analyze, and the patch utility's console: {@code -patch -config <file> -mode analyze}
 * runs the patching checks of an open 19.17 non-CDB against the database home stand-in and writes their
 * reports; without {@code -noconsole} the console answers the commands of its {@code PatchCommandController}
 * from the jobs. The utility runs as the jar starts it ({@code Boot -patch}) in a process of its own, whose
 * {@code PATH} holds the Korn shell a database host has (the check of the operating system locale runs
 * {@code ksh}, which a test machine may lack): a folder with a {@code ksh} that hands its command to
 * {@code sh}.
 */
class PatchAnalyzeTest {

    private static final Language LANG = Language.getInstance();
    private static final String PROMPT = "pat> ";
    private static final String RU = "Database Release Update : 19.18.0.0.230117 (34765931)";

    /**
     * Only the answers the patching checks need: the configuration, the state the checks read, and the
     * PL/SQL checks: their dictionary statistics are old and the temporary tablespace of SYS, TEMP, has no
     * online temp file; every other check prints SUCCESS.
     */
    private static final String STATE = """
            {"state": {"status": "OPEN", "open_mode": "READ WRITE", "db_name": "@SID@", "log_mode": "ARCHIVELOG"},
             "answers": [
              {"match": "offline_mode varchar2", "rows": ["TEMP"]},
              {"match": "select status from sys\\\\.v\\\\$instance", "rows": ["${status}"]},
              {"match": "select version(_full)? from sys\\\\.v\\\\$instance", "rows": ["19.17.0.0.0"]},
              {"match": "^select instance_name from", "rows": ["${sid}"]},
              {"match": "EDITION\\\\)\\\\) from", "rows": ["EE"]},
              {"match": "select open_mode from", "rows": ["${open_mode}"]},
              {"match": "select db_unique_name from", "rows": ["${db_name}"]},
              {"match": "select cdb from", "rows": ["NO"]},
              {"match": "select database_role from", "rows": ["PRIMARY"]},
              {"match": "name='compatible'", "rows": ["19.0.0"]},
              {"match": "name='cpu_count'", "rows": ["4"]},
              {"match": "name='parallel_threads_per_cpu'", "rows": ["2"]},
              {"match": "name ?= ?'cluster_database'", "rows": ["FALSE"]},
              {"match": "from sys\\\\.v\\\\$diag_info", "rows": ["@DIR@/base/diag"]},
              {"match": "from sys\\\\.v\\\\$containers v, sys\\\\.container\\\\$", "rows": ["0:_:1:_:A1:_:@SID@:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:-1"]},
              {"match": "name from sys\\\\.v\\\\$containers", "rows": ["0:_:@SID@"]},
              {"match": "^select log_mode from sys\\\\.v\\\\$database$", "rows": ["${log_mode}"]},
              {"match": "from sys\\\\.v\\\\$database where flashback_on = 'no'", "rows": ["1"]},
              {"match": "put_line\\\\(ordim_type_count\\\\)", "rows": ["0"]},
              {"match": "^select version from sys\\\\.v\\\\$timezone_file$", "rows": ["32"]},
              {"match": "from sys\\\\.registry\\\\$ where cid = 'lctr'", "rows": ["0"]},
              {"match": "where (upper\\\\()?name\\\\)? ?= ?'db_block_size'$", "rows": ["8192"]},
              {"match": "^select default_tablespace from sys\\\\.dba_users where username ='sys'$", "rows": ["SYSTEM"]},
              {"match": "^with segments as .*from ts_qresult", "rows": ["SYSAUX#PERMANENT#0#1#600000#800000#33554432#34354432#0", "SYSTEM#PERMANENT#0#1#900000#1000000#33554432#34554432#0", "TEMP#TEMPORARY#1#1#0#100000#33554432#33654432#0", "UNDOTBS1#UNDO#0#1#50000#300000#33554432#33854432#0"]},
              {"match": "where name = 'undo_management'", "rows": ["AUTO"]},
              {"match": "from sys\\\\.dba_tables tb, sys\\\\.dba_queues q", "rows": ["0"]},
              {"match": "^select file_name \\\\|\\\\| '#' .* from sys\\\\.dba_(data|temp)_files", "rows": ["@DIR@/base/oradata/DB1/file01.dbf#YES"]},
              {"match": "^select platform_name from sys\\\\.v\\\\$database$", "rows": ["Linux x86 64-bit"]},
              {"match": "^select name \\\\|\\\\| ':_:' \\\\|\\\\| value .* from sys\\\\.v\\\\$parameter$", "rows": ["compatible:_:19.0.0:_:2:_:FALSE:_:FALSE", "diagnostic_dest:_:@DIR@/base:_:2:_:FALSE:_:FALSE", "background_dump_dest:_:@DIR@/base/diag/rdbms/db1/DB1/trace:_:2:_:TRUE:_:FALSE", "user_dump_dest:_:@DIR@/base/diag/rdbms/db1/DB1/trace:_:2:_:TRUE:_:FALSE", "core_dump_dest:_:@DIR@/base/diag/rdbms/db1/DB1/cdump:_:2:_:TRUE:_:FALSE"]},
              {"match": "where operation = 'gather_dictionary_stats' and start_time", "rows": ["FAILURE"]},
              {"match": "^select count\\\\(\\\\*\\\\) from sys.v\\\\$parameter where \\\\(name = 'db_recovery_file_dest' and value is not null", "rows": ["1"]},
              {"match": "^select count\\\\(\\\\*\\\\) from sys.v\\\\$parameter where \\\\(name = 'db_recovery_file_dest_size' and value <> '0'", "rows": ["1"]},
              {"match": "^select count\\\\(\\\\*\\\\) from sys.v\\\\$archive_dest where \\\\(destination = 'use_db_recovery_file_dest'", "rows": ["1"]},
              {"match": "object_name = 'dbms_qopatch' and object_type = 'package'$", "rows": ["1"]},
              {"match": "where directory_name in \\\\('opatch_inst_dir'", "rows": ["OPATCH_INST_DIR@@DIR@/src/OPatch", "OPATCH_SCRIPT_DIR@@DIR@/src/QOpatch", "OPATCH_LOG_DIR@@DIR@/src/rdbms/log"]},
              {"match": "from sys\\\\.dba_tab_privs where grantee = 'public'", "rows": ["DBMS_LOB", "DBMS_OUTPUT", "DBMS_RANDOM", "DBMS_SQL", "DBMS_UTILITY", "UTL_FILE", "UTL_RAW"]},
              {"match": "dbms_output\\\\.put_line\\\\('success'\\\\)", "rows": ["SUCCESS"]}
             ]}
            """;

    @TempDir
    Path dir;

    private Path home;

    @BeforeEach
    void homeAndPatches() throws IOException {
        home = StubHome.home(dir, "src", "19.17.0.0.0");
        StubHome.write(home.resolve("OPatch/version.txt"), "OPATCH_VERSION:12.2.0.1.36");
        String group = StubHome.group();
        StubHome.write(home.resolve("rdbms/lib/config.c"), "#define SS_DBA_GRP \"" + group + "\"",
                "#define SS_OPER_GRP \"" + group + "\"");
        StubHome.inventory(dir, home);
        // the directories of the queryable patch inventory
        Files.createDirectories(home.resolve("QOpatch"));
        Files.createDirectories(home.resolve("rdbms/log"));
        Path folder = Files.createDirectories(dir.resolve("patches"));
        StubHome.patchZip(folder.resolve("p34765931_190000_Linux-x86-64.zip"), 34765931, RU);
        // a one-off that conflicts with a patch of the home
        StubHome.patchZip(folder.resolve("p35000001_190000_Linux-x86-64.zip"), 35000001, "ONE-OFF 35000001");
        StubHome.write(home.resolve("install/stub_home.json"), "{\"version\": \"19.17.0.0.0\", \"patches\": "
                + "[{\"id\": \"34419443\"}], \"conflicts\": [[\"35000001\", \"34419443\"]]}");
        try (OutputStream out = Files.newOutputStream(folder.resolve("p6880880_190000_Linux-x86-64.zip"));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("OPatch/version.txt"));
            zip.write("OPATCH_VERSION:12.2.0.1.41\n".getBytes(StandardCharsets.UTF_8));
        }
        StubHome.write(dir.resolve("bin/ksh"), "#!/bin/sh", "exec /bin/sh \"$@\"").toFile().setExecutable(true);
    }

    @Test
    @Timeout(120)
    void analyzeRunsThePatchingChecksAndWritesWhatTheyFound() throws Exception {
        database("DB1");
        Path config = config("one.cfg", entry("patch1", "DB1", null));

        Process run = start(config, "-noconsole");
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(ExitCode.SUCCESS.getVal(), run.waitFor(), output);
        Path status = dir.resolve("logs/global/cfgtoollogs/patch/auto/status");
        assertTrue(Files.exists(status.resolve("DB1_prechecks.success")), output);

        Map<String, JsonObject> checks = checks(dir.resolve("logs/patch1/100/prechecks/db1_checklist.json"));
        assertEquals("RECOMMEND", checks.get("DICTIONARY_STATS").getString("severity"));
        assertTrue(checks.get("TEMPTS_ALLOFFLINE").getString("broken_rule").endsWith(": TEMP"), checks.toString());
        assertTrue(checks.get("AP_PATCHES_INFORMATION").getString("broken_rule").contains(RU), checks.toString());
        assertTrue(checks.get("AP_OPATCH_PREREQ").getString("broken_rule").contains("Conflict with 34419443"),
                checks.toString());
        assertEquals("ERROR", checks.get("AP_OPATCH_PREREQ").getString("severity"));
        // what the database answered as it should is not reported
        for (String passed : List.of("SC_QI_CHECKS", "SC_SYS_PUBLIC_GRANTS", "SC_CENTRAL_INVENTORY",
                "FLASH_RECOVERY_AREA_SETUP", "MANDATORY_UPGRADE_CHANGES")) {
            assertFalse(checks.containsKey(passed), passed);
        }
        String log = StubHome.read(dir.resolve("logs/patch1/100/prechecks/db1_preupgrade.log"));
        assertTrue(log.contains("DICTIONARY_STATS") && log.contains("TEMPTS_ALLOFFLINE"), log);
    }

    @Test
    @Timeout(180)
    void theConsoleAnswersFromTheJobsWhileOneWaitsForItsStartTime() throws Exception {
        database("DB1");
        database("DB2");
        List<String> entries = entry("patch1", "DB1", null);
        entries.addAll(entry("patch2", "DB2", "+1h"));
        Path config = config("two.cfg", entries);

        try (Console console = new Console(start(config))) {
            String jobs = console.type("lsj");
            assertTrue(jobs.contains("|100|DB1") && jobs.contains("|101|DB2") && jobs.contains(LANG.txt("LSJ_3", 2)),
                    jobs);
            assertTrue(console.type("status -job 101").contains(dir.resolve("logs/patch2/101").toString()));

            // job 100 runs its checks to the end while job 101 waits
            console.await(() -> console.type("lsj -f").contains("|100|DB1"));
            assertTrue(console.type("lsj -p").contains("|101|DB2"));
            String job = console.type("status -job 100");
            assertTrue(job.contains("PRECHECKS") && job.contains("COMPLETED"), job);
            assertTrue(Files.exists(dir.resolve("logs/patch1/100/prechecks/db1_checklist.json")));
            String overall = console.type("status");
            assertTrue(overall.contains(config.toString()) && overall.contains("ANALYZE"), overall);
            String logs = console.type("logs");
            assertTrue(logs.contains(LANG.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS", "DB2", dir.resolve("logs/patch2"))),
                    logs);
            // the help lists the commands this console serves
            String help = console.type("help");
            assertTrue(help.contains("proceed -job") && !help.contains("fxlist"), help);

            // a wrong job number and an unknown command get the code's own answers
            assertTrue(console.type("status -job 999").contains(LANG.txt("CSJS_M1", 999)));
            String unknown = console.type("foo -job 1");
            assertTrue(unknown.contains(LANG.txt("CONSOLE_CMD_UNKNOWN", "foo -job 1")), unknown);

            // job 101 aborted shows the code's message, not its key; the run ends with an error
            console.type("abort -job 101");
            console.await(() -> console.type("lsj").contains("Job 101 stopped"));
            assertEquals(ExitCode.ERROR.getVal(), console.exit());
            assertTrue(console.screen().contains("101"), console.screen());
        }
    }

    /** Writes the state of an open 19.17 non-CDB with the given SID. */
    private void database(String sid) {
        StubHome.state(sid, STATE.replace("@SID@", sid).replace("@DIR@", dir.toString()), home);
    }

    /** A config of the entries. */
    private Path config(String name, List<String> entries) {
        List<String> lines = new ArrayList<>(List.of("global.global_log_dir=" + dir.resolve("logs/global")));
        lines.addAll(entries);
        return StubHome.write(dir.resolve(name), lines.toArray(new String[0]));
    }

    /** The entry of a database, patched into a copy of its home (method CLONE), starting now or at the given time. */
    private List<String> entry(String prefix, String sid, String startTime) {
        List<String> lines = new ArrayList<>(List.of(
                prefix + ".log_dir=" + dir.resolve("logs/" + prefix),
                prefix + ".sid=" + sid,
                prefix + ".source_home=" + home,
                prefix + ".target_home=" + dir.resolve("new_" + prefix),
                prefix + ".folder=" + dir.resolve("patches"),
                prefix + ".patch=RU,OPATCH,35000001",
                prefix + ".download=NO",
                prefix + ".method=CLONE",
                prefix + ".inventory_location=" + dir.resolve("inventory"),
                prefix + ".inventory_group=" + StubHome.group()));
        if (startTime != null) {
            lines.add(prefix + ".start_time=" + startTime);
        }
        return lines;
    }

    /** The checks a JSON report lists for the one container of a non-CDB, by name. */
    private static Map<String, JsonObject> checks(Path report) {
        JsonObject json = Json.createReader(new StringReader(StubHome.read(report))).readObject();
        return json.getJsonArray("containers").getJsonObject(0).getJsonArray("checks")
                .getValuesAs(JsonObject.class).stream()
                .collect(Collectors.toMap(c -> c.getString("checkname"), c -> c));
    }

    /** Starts the jar's start class with {@code -patch -config <config> -mode analyze}, the Korn shell on its path. */
    private Process start(Path config, String... more) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Boot.class.getName(),
                "-patch", "-config", config.toString(), "-mode", "analyze"));
        command.addAll(List.of(more));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", dir.resolve("bin") + ":" + System.getenv("PATH"));
        return builder.start();
    }

    /** A run whose console is typed into: each line waits for the prompt that follows its answer. */
    private static final class Console implements AutoCloseable {
        private final Process process;
        private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
        private int prompts;

        Console(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (screen) {
                            screen.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the run ended
                }
            }, "PatchConsoleScreen");
            reader.setDaemon(true);
            reader.start();
            waitForPrompt();
        }

        String screen() {
            synchronized (screen) {
                return screen.toString(StandardCharsets.UTF_8);
            }
        }

        private void waitForPrompt() {
            await(() -> screen().split(PROMPT, -1).length - 1 > prompts);
            prompts++;
        }

        /** Waits up to two minutes for a condition of the run. */
        void await(BooleanSupplier condition) {
            long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            while (!condition.getAsBoolean()) {
                if (!process.isAlive() || System.nanoTime() > end) {
                    fail("the console did not get there:" + System.lineSeparator() + screen());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void send(String line) {
            try {
                process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Types a line and returns what the console answered before its next prompt. */
        String type(String line) {
            int from = screen().lastIndexOf(PROMPT) + PROMPT.length();
            send(line);
            waitForPrompt();
            String shown = screen();
            return shown.substring(from, shown.lastIndexOf(PROMPT));
        }

        /** Types exit and waits for the end of the run. */
        int exit() throws InterruptedException {
            send("exit");
            if (!process.waitFor(1, TimeUnit.MINUTES)) {
                fail("the run did not end:" + System.lineSeparator() + screen());
            }
            return process.exitValue();
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
