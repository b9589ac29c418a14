package oracle.patch.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.upgrade.autoupgrade.boot.Boot;

/**
 * Modes create_home and deploy: {@code -patch -config <file> -mode create_home|deploy} with the
 * patch method CLONE. The new home is installed from a gold image of the source home (its
 * {@code runInstaller}), gets the OPatch, the release update and the extra patch of the download folder
 * ({@code opatch}); deploy then moves the database to it through the upgrade utility run as a child process
 * ({@code <new home>/jdk/bin/java -jar <new home>/rdbms/admin/autoupgrade.jar -mode deploy}), which applies
 * the patches to the database with {@code datapatch}. The saved settings of a deploy are read back by
 * {@code -restore -jobs <n>} and by a deploy run again after it failed.
 */
class PatchCreateHomeTest {

    private static final String SID = "DB1";
    private static final String RU = "34765931";
    private static final String ONE_OFF = "35000001";

    /**
     * An open 19.17 non-CDB: the answers the patch utility's checks and the upgrade utility's deploy need
     * (configuration, database state, recovery area, the checks that print SUCCESS).
     */
    private static final String STATE = """
            {"state": {"status": "OPEN", "open_mode": "READ WRITE", "db_name": "DB1"},
             "answers": [
              {"match": "^select status from (sys\\\\.)?v\\\\$instance$", "rows": ["${status}"]},
              {"match": "select version(_full)? from sys\\\\.v_?\\\\$instance", "rows": ["19.17.0.0.0"]},
              {"match": "select instance_name from", "rows": ["${sid}"]},
              {"match": "EDITION\\\\)\\\\) from", "rows": ["EE"]},
              {"match": "select banner from sys\\\\.v_\\\\$version", "rows": ["Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production"]},
              {"match": "select open_mode from", "rows": ["${open_mode}"]},
              {"match": "select db_unique_name from", "rows": ["${db_name}"]},
              {"match": "select cdb from", "rows": ["NO"]},
              {"match": "select database_role from", "rows": ["PRIMARY"]},
              {"match": "count\\\\(1\\\\) from v\\\\$dataguard_config", "rows": ["0"]},
              {"match": "name='compatible'", "rows": ["19.0.0"]},
              {"match": "name='cpu_count'", "rows": ["4"]},
              {"match": "name='parallel_threads_per_cpu'", "rows": ["2"]},
              {"match": "name ?= ?'cluster_database'", "rows": ["FALSE"]},
              {"match": "name='dg_broker_start'", "rows": ["FALSE"]},
              {"match": "from sys\\\\.v\\\\$diag_info", "rows": ["@DIR@/diag"]},
              {"match": "from sys\\\\.v\\\\$containers v, sys\\\\.container\\\\$", "rows": ["0:_:1:_:A1:_:DB1:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:-1"]},
              {"match": "name from sys\\\\.v\\\\$containers", "rows": ["0:_:DB1"]},
              {"match": "from v\\\\$restore_point where name", "rows": ["${restore_point_count}"]},
              {"match": "select log_mode from sys\\\\.v\\\\$database", "rows": ["ARCHIVELOG"]},
              {"match": "FLASHBACK_ON = 'NO'", "rows": ["0"]},
              {"match": "put_line\\\\(ordim_type_count\\\\)", "rows": ["0"]},
              {"match": "^select value from sys\\\\.v\\\\$parameter where name = 'db_block_size'$", "rows": ["8192"]},
              {"match": "^select version from sys\\\\.v\\\\$timezone_file$", "rows": ["32"]},
              {"match": "from sys\\\\.registry\\\\$ where cid = 'lctr'", "rows": ["0"]},
              {"match": "where name = 'undo_management'", "rows": ["AUTO"]},
              {"match": "name = 'plsql_warnings'", "rows": ["DISABLE:ALL"]},
              {"match": "sys_context\\\\('userenv', 'con_id'\\\\)", "rows": ["8192#0#32#ARCHIVELOG#FALSE#EE"]},
              {"match": "^select platform_name from sys\\\\.v\\\\$database$", "rows": ["Linux x86 64-bit"]},
              {"match": "^select name \\\\|\\\\| ':_:' \\\\|\\\\| value .* from sys\\\\.v\\\\$parameter$", "rows": [
                "background_dump_dest:_:@DIR@/diag/trace:_:2:_:TRUE:_:FALSE",
                "user_dump_dest:_:@DIR@/diag/trace:_:2:_:TRUE:_:FALSE",
                "core_dump_dest:_:@DIR@/diag/cdump:_:2:_:TRUE:_:FALSE"]},
              {"match": "from sys\\\\.v\\\\$parameter where \\\\(name = 'db_recovery_file_dest", "rows": ["1"]},
              {"match": "from sys\\\\.v\\\\$recovery_file_dest r, sys\\\\.v\\\\$parameter p", "rows": ["@DIR@/fra#10737418240#1073741824#0#10#"]},
              {"match": "from sys\\\\.v\\\\$archive_dest where \\\\(destination = 'use_db_recovery_file_dest'", "rows": ["1"]},
              {"match": "^select count\\\\(1\\\\) from sys\\\\.dba_invalid_objects", "rows": ["0"]},
              {"match": "put_line\\\\('success'\\\\)", "rows": ["SUCCESS"]}
             ]}
            """;

    /** Kept when a test fails, for its logs. */
    @TempDir(cleanup = CleanupMode.ON_SUCCESS)
    Path dir;

    @Test
    @Timeout(120)
    void createHomeInstallsTheNewHomeFromAnImageOfTheSourceHomeAndAppliesThePatches() throws Exception {
        Path source = sourceHome();
        Path target = dir.resolve("new_home");

        assertEquals(ExitCode.SUCCESS, run(config(source, 1), "create_home"));

        assertEquals(Set.of("34419443", RU, ONE_OFF), lspatches(target));
        assertEquals(Set.of("34419443"), lspatches(source));
        assertEquals("OPATCH_VERSION:12.2.0.1.41", StubHome.read(target.resolve("OPatch/version.txt")).trim());
        assertTrue(StubHome.read(target.resolve("install/orabasetab")).lines().anyMatch(l -> l.startsWith(target + ":")));
        String inventory = StubHome.read(dir.resolve("inventory/ContentsXML/inventory.xml"));
        assertTrue(inventory.contains("LOC=\"" + source + "\"") && inventory.contains("LOC=\"" + target + "\""), inventory);
        assertTrue(Files.exists(target.resolve("root.sh")));
    }

    @Test
    @Timeout(120)
    void aPatchIsNotTakenFromTheZipOfAnotherPatchWhoseNumberBeginsWithItsNumber() throws Exception {
        Path source = sourceHome();
        Path config = config(source, 1);
        String shorter = ONE_OFF.substring(0, ONE_OFF.length() - 1);
        Files.writeString(config, StubHome.read(config).replace("," + ONE_OFF, "," + shorter));

        assertEquals(ExitCode.ERROR, run(config, "create_home"));

        assertFalse(Files.exists(dir.resolve("new_home")));
    }

    @Test
    @Timeout(240)
    void deployCreatesTheHomeAndMovesTheDatabaseToItWhereDatapatchAppliesThePatches() throws Exception {
        Path source = sourceHome();
        Path target = dir.resolve("new_home");
        Path state = databases(source).get(0);

        assertEquals(ExitCode.SUCCESS, run(config(source, 1), "deploy"));

        assertEquals(Set.of("34419443", RU, ONE_OFF), lspatches(target));
        // the database runs open from the new home, whose datapatch applied the new home's patches to it
        JsonObject database = database(state);
        assertEquals("OPEN", database.getString("status"));
        assertEquals(Set.of("34419443", RU, ONE_OFF), database.getJsonArray("sql_patches")
                .getValuesAs(JsonObject.class).stream().map(p -> p.getString("id")).collect(Collectors.toSet()));
        // with the restore point the job made before
        assertTrue(database.getJsonArray("restore_points").getJsonObject(0).getString("name").startsWith("GRP_"),
                database.toString());
        try (Stream<Path> files = Files.walk(dir.resolve("logs"))) {
            Path child = files.filter(f -> f.getFileName().toString().equals("autoupgrade.cfg")).findFirst()
                    .orElseThrow();
            String childConfig = StubHome.read(child);
            assertTrue(childConfig.contains(".source_home=" + source) && childConfig.contains(".target_home=" + target),
                    childConfig);
        }
    }

    @Test
    @Timeout(300)
    void restoreOfOneOfTwoDeployedDatabasesFlashesItBackInTheSourceHomeAndLeavesTheOther() throws Exception {
        // the restore needs patch 37073604 in the source home
        Path source = sourceHome(", {\"id\": \"37073604\", \"description\": \"DATAPATCH FIX\"}]");
        List<Path> states = databases(source, "DB2");
        Path config = config(source, 2);
        assertEquals(ExitCode.SUCCESS, run(config, "deploy"));
        String restorePoint = database(states.get(0)).getJsonArray("restore_points").getJsonObject(0).getString("name");

        TestKit.Run restore = TestKit.patch("-config", config.toString(), "-restore", "-jobs", "100", "-noconsole");

        assertEquals(ExitCode.SUCCESS, restore.exitCode(), restore.output());
        assertTrue(restore.output().contains(Language.getInstance().txt("FINAL_SUMMARY_INFO_RESTORE", 2, 1, 0)),
                restore.output());
        // DB1 is back at its restore point, open from the source home, without the SQL patches of the deploy
        JsonObject db1 = database(states.get(0));
        assertEquals(restorePoint, db1.getString("flashback_to"));
        assertEquals("OPEN", db1.getString("status"));
        assertFalse(db1.containsKey("sql_patches"), db1.toString());
        JsonObject db2 = database(states.get(1));
        assertFalse(db2.containsKey("flashback_to"), db2.toString());
        assertEquals(4, db2.getJsonArray("sql_patches").size(), db2.toString());
    }

    @Test
    @Timeout(300)
    void aDeployStoppedByAConflictResumesWhenRunAgainOnceTheConflictIsGone() throws Exception {
        Path source = sourceHome("], \"conflicts\": [[\"" + ONE_OFF + "\", \"34419443\"]]");
        databases(source);
        Path config = config(source, 1);
        assertEquals(ExitCode.ERROR, run(config, "deploy"));
        assertFalse(Files.exists(dir.resolve("new_home")));
        String homeFile = StubHome.read(source.resolve("install/stub_home.json"));
        StubHome.write(source.resolve("install/stub_home.json"), homeFile.substring(0, homeFile.indexOf("]") + 1) + "}");

        TestKit.Run again = TestKit.patch("-config", config.toString(), "-mode", "deploy", "-noconsole");

        assertEquals(ExitCode.SUCCESS, again.exitCode(), again.output());
        assertTrue(again.output().contains(Language.getInstance().txt("SK_RECOV_MESSAGE")), again.output());
        assertEquals(Set.of("34419443", RU, ONE_OFF), lspatches(dir.resolve("new_home")));
    }

    @Test
    @Timeout(300)
    void aDeployRunAgainAfterItsStatusFileWasCutShortStartsANewStatus() throws Exception {
        Path source = sourceHome("], \"conflicts\": [[\"" + ONE_OFF + "\", \"34419443\"]]");
        databases(source);
        Path config = config(source, 1);
        assertEquals(ExitCode.ERROR, run(config, "deploy"));
        Path status;
        try (Stream<Path> files = Files.walk(dir.resolve("logs/global"))) {
            status = files.filter(p -> p.getFileName().toString().equals("status.json")).findAny().orElseThrow();
        }
        Files.writeString(status, "{\"status\": \"");

        TestKit.Run again = TestKit.patch("-config", config.toString(), "-mode", "deploy", "-noconsole");

        assertTrue(again.output().contains(Language.getInstance().txt("SK_RECOV_MESSAGE")), again.output());
        assertEquals(ExitCode.ERROR, again.exitCode(), again.output());
        assertTrue(Json.createReader(new StringReader(Files.readString(status))).readObject().containsKey("jobs"));
    }

    /**
     * The databases DB1 and the given others, open in the source home, and the upgrade utility's jar that a
     * deploy runs from the new home.
     *
     * @return their state files
     */
    private List<Path> databases(Path source, String... others) throws IOException, URISyntaxException {
        // the check of the operating system locale (SC_LOCALE), in the patch utility and in the upgrade utility
        // it runs, needs the Korn shell a database host has
        assumeTrue(Stream.of(System.getenv("PATH").split(":")).anyMatch(p -> Files.isExecutable(Paths.get(p, "ksh"))),
                "no ksh on this machine");
        List<Path> states = new ArrayList<>();
        for (String sid : Stream.concat(Stream.of(SID), Stream.of(others)).toList()) {
            states.add(StubHome.state(sid, STATE.replace("@DIR@", dir.toString()).replace(SID, sid), source));
        }
        Files.createDirectories(dir.resolve("fra"));
        launcherJar(source.resolve("rdbms/admin/autoupgrade.jar"));
        return states;
    }

    private static JsonObject database(Path state) {
        return Json.createReader(new StringReader(StubHome.read(state))).readObject().getJsonObject("state");
    }

    private static ExitCode run(Path config, String mode) {
        return StubHome.withInput("",
                () -> PatchBoot.runAutoPatch(new String[] {"-config", config.toString(), "-mode", mode, "-noconsole"}, null));
    }

    /**
     * The 19.17 home of the database, registered in the central inventory, with the OPatch version and
     * operating system groups it was installed with; its download folder holds the 19.18 release update,
     * an extra patch and a newer OPatch.
     */
    private Path sourceHome() throws IOException {
        return sourceHome("]");
    }

    /**
     * @param rest what the home file has after its first patch: further patches, the end of the list and
     *             further keys
     */
    private Path sourceHome(String rest) throws IOException {
        Path home = StubHome.home(dir, "src", "19.17.0.0.0");
        StubHome.write(home.resolve("install/stub_home.json"), "{\"version\": \"19.17.0.0.0\", \"patches\": "
                + "[{\"id\": \"34419443\", \"description\": \"Database Release Update : 19.17.0.0.221018 (34419443)\"}"
                + rest + "}");
        StubHome.write(home.resolve("OPatch/version.txt"), "OPATCH_VERSION:12.2.0.1.36");
        String group = StubHome.group();
        StubHome.write(home.resolve("rdbms/lib/config.c"), "#define SS_DBA_GRP \"" + group + "\"",
                "#define SS_OPER_GRP \"" + group + "\"");
        StubHome.inventory(dir, home);

        Path folder = Files.createDirectories(dir.resolve("patches"));
        StubHome.patchZip(folder.resolve("p" + RU + "_190000_Linux-x86-64.zip"), Integer.parseInt(RU),
                "Database Release Update : 19.18.0.0.230117 (" + RU + ")");
        StubHome.patchZip(folder.resolve("p" + ONE_OFF + "_190000_Linux-x86-64.zip"), Integer.parseInt(ONE_OFF),
                "ONE-OFF FIX FOR BUG " + ONE_OFF);
        // OPatch as it is downloaded: the tool with its version file
        Path opatchZip = folder.resolve("p6880880_190000_Linux-x86-64.zip");
        try (FileSystem zip = FileSystems.newFileSystem(opatchZip,
                Map.of("create", "true", "enablePosixFileAttributes", "true"))) {
            Path opatch = Files.createDirectories(zip.getPath("OPatch"));
            Files.write(opatch.resolve("version.txt"), "OPATCH_VERSION:12.2.0.1.41\n".getBytes(StandardCharsets.UTF_8));
            for (String tool : List.of("opatch", "datapatch")) {
                Files.copy(home.resolve("OPatch").resolve(tool), opatch.resolve(tool));
                Files.setPosixFilePermissions(opatch.resolve(tool), PosixFilePermissions.fromString("rwxr-xr-x"));
            }
        }
        return home;
    }

    /** Entries for DB1, moving to {@code new_home}, and for DB2, … each moving to a home of its own. */
    private Path config(Path source, int databases) {
        List<String> lines = new ArrayList<>(List.of("global.global_log_dir=" + dir.resolve("logs/global"),
                "global.keystore=" + dir.resolve("keystore")));
        for (int i = 0; i < databases; i++) {
            String prefix = "patch" + (i + 1);
            lines.addAll(List.of(
                prefix + ".log_dir=" + dir.resolve("logs/jobs"),
                prefix + ".sid=DB" + (i + 1),
                prefix + ".source_home=" + source,
                prefix + ".target_home=" + dir.resolve(i == 0 ? "new_home" : "new_home" + (i + 1)),
                prefix + ".folder=" + dir.resolve("patches"),
                prefix + ".patch=RU:19.18,OPATCH," + ONE_OFF,
                prefix + ".platform=linux.x64",
                prefix + ".download=NO",
                prefix + ".method=CLONE",
                prefix + ".inventory_location=" + dir.resolve("inventory"),
                prefix + ".inventory_group=" + StubHome.group()));
        }
        return StubHome.write(dir.resolve("patch.cfg"), lines.toArray(new String[0]));
    }

    /** The patches of a home as its {@code opatch lspatches} lists them. */
    private static Set<String> lspatches(Path home) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(home.resolve("OPatch/opatch").toString(), "lspatches")
                .redirectErrorStream(true);
        builder.environment().put("ORACLE_HOME", home.toString());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output.lines().filter(line -> line.matches("\\d+;.*")).map(line -> line.substring(0, line.indexOf(';')))
                .collect(Collectors.toSet());
    }

    /**
     * The upgrade utility's jar a home carries in {@code rdbms/admin}: here a jar that starts this build's
     * upgrade utility from its classes and libraries.
     */
    private static void launcherJar(Path jar) throws IOException, URISyntaxException {
        Set<String> classPath = new LinkedHashSet<>();
        for (String name : List.of(Boot.class.getName(), "javax.json.Json", "org.apache.commons.cli.Options",
                "javax.xml.bind.JAXBContext", "javax.activation.DataSource")) {
            try {
                Class<?> c = Class.forName(name, false, PatchCreateHomeTest.class.getClassLoader());
                classPath.add(Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toUri().toString());
            } catch (ClassNotFoundException e) {
                // a library the build does not bring
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Boot.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classPath));
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar)) {
            new JarOutputStream(out, manifest).close();
        }
    }
}
