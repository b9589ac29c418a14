/*
 * Runs the utility's support options: -zip packs a config and the logs of chosen databases into an
 * archive, while -config_values and -preupgrade build a config from comma-separated entries and
 * run DB1's checks. DBUAAdapter.runPreUpgradeWithPassword does the same in the test's own JVM with
 * a user and password. The homes method builds a 19 source home holding DB1's CDB state from STATE
 * and a 23 target home; preupgradeEntries turns them into an entry string. The adapter changes
 * static console and security state, which the after-each method restores. Error cases assert
 * messages from Language and that no log folder was created.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.security.Security;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * The upgrade utility's -zip, -config_values and -preupgrade options and the {@link DBUAAdapter} call, run
 * as {@code Boot} (or the calling program) runs them against the database home stand-in.
 */
class UpgradeZipPreupgradeTest {

    /** The answers the checks and fixups of a CDB with one PDB need; {@code @BASE@} is its ORACLE_BASE. */
    private static final String STATE = String.join("\n",
            "{\"state\": {\"status\": \"OPEN\", \"open_mode\": \"READ WRITE\", \"db_name\": \"DB1\", \"version\": \"19.18.0.0.0\", \"log_mode\": \"ARCHIVELOG\", \"pdbs\": {\"PDB$SEED\": \"READ ONLY\", \"PDB1\": \"READ WRITE\"}, \"edition\": \"EE\", \"parameters\": {\"compatible\": \"19.0.0\", \"db_block_size\": \"8192\", \"processes\": \"300\", \"undo_management\": \"AUTO\", \"undo_tablespace\": \"UNDOTBS1\", \"db_recovery_file_dest\": \"@BASE@/fra\", \"db_recovery_file_dest_size\": \"10737418240\", \"sga_target\": \"2147483648\", \"pga_aggregate_target\": \"536870912\", \"memory_target\": \"0\", \"cluster_database\": \"FALSE\", \"db_name\": \"DB1\", \"db_unique_name\": \"DB1\", \"cpu_count\": \"4\", \"parallel_threads_per_cpu\": \"2\", \"dg_broker_start\": \"FALSE\", \"enable_pluggable_database\": \"TRUE\"}, \"dictionary_stats\": 1},",
            " \"answers\": [",
            "  {\"match\": \"^select status from (sys\\\\.)?v\\\\$instance$\", \"rows\": [\"${status}\"]},",
            "  {\"match\": \"select db_unique_name from sys\\\\.v_\\\\$database\", \"rows\": [\"${db_name}\"]},",
            "  {\"match\": \"^select (version|version_full) from (sys\\\\.)?v_?\\\\$instance$\", \"rows\": [\"${version}\"]},",
            "  {\"match\": \"select cdb from sys\\\\.v_\\\\$database\", \"rows\": [\"YES\"]},",
            "  {\"match\": \"select upper\\\\(trim\\\\(edition\\\\)\\\\) from sys\\\\.v_\\\\$instance\", \"rows\": [\"${edition}\"]},",
            "  {\"match\": \"select instance_name from sys\\\\.v_\\\\$instance\", \"rows\": [\"${sid}\"]},",
            "  {\"match\": \"select database_role from sys\\\\.v_\\\\$database\", \"rows\": [\"PRIMARY\"]},",
            "  {\"match\": \"from sys\\\\.gv_\\\\$diag_info where name = 'diag trace'\", \"rows\": [\"@BASE@/diag/rdbms/db1/DB1/trace\"]},",
            "  {\"match\": \"count\\\\(1\\\\) from v\\\\$dataguard_config\", \"rows\": [\"0\"]},",
            "  {\"match\": \"select instance_number from sys\\\\.gv_\\\\$instance\", \"rows\": [\"1\"]},",
            "  {\"match\": \"^select log_mode from sys\\\\.v\\\\$database$\", \"rows\": [\"${log_mode}\"]},",
            "  {\"match\": \"select count\\\\(\\\\*\\\\) from sys\\\\.v\\\\$database where flashback_on = 'no'\", \"rows\": [\"1\"]},",
            "  {\"match\": \"put_line\\\\(ordim_type_count\\\\)\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select version from sys\\\\.v\\\\$timezone_file$\", \"rows\": [\"32\"]},",
            "  {\"match\": \"^select open_mode from sys\\\\.v\\\\$database$\", \"rows\": [\"${open_mode}\"]},",
            "  {\"match\": \"from sys\\\\.registry\\\\$ where cid = 'lctr'\", \"rows\": [\"0\"]},",
            "  {\"match\": \"count\\\\(upgrade_priority\\\\) from sys\\\\.container\\\\$\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select con_id\\\\|\\\\|':_:'\\\\|\\\\| ?dbid.* from sys\\\\.v\\\\$containers where con_id > 1\", \"rows\": [\"2:_:1111:_:A1:_:PDB$SEED:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:2\", \"3:_:2222:_:A2:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:3\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'compatible'$\", \"rows\": [\"${parameters.compatible}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'db_block_size'$\", \"rows\": [\"${parameters.db_block_size}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'processes'$\", \"rows\": [\"${parameters.processes}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'undo_management'$\", \"rows\": [\"${parameters.undo_management}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'undo_tablespace'$\", \"rows\": [\"${parameters.undo_tablespace}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'cluster_database'$\", \"rows\": [\"${parameters.cluster_database}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'cpu_count'$\", \"rows\": [\"${parameters.cpu_count}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'parallel_threads_per_cpu'$\", \"rows\": [\"${parameters.parallel_threads_per_cpu}\"]},",
            "  {\"match\": \"^select value from sys\\\\.v_?\\\\$parameter2? where (upper\\\\()?name\\\\)? ?= ?'dg_broker_start'$\", \"rows\": [\"${parameters.dg_broker_start}\"]},",
            "  {\"match\": \"^select name \\\\|\\\\| ':_:' \\\\|\\\\| value .* from sys\\\\.v\\\\$parameter$\", \"rows\": [\"compatible:_:19.0.0:_:2:_:FALSE:_:FALSE\", \"db_block_size:_:8192:_:2:_:FALSE:_:FALSE\", \"processes:_:300:_:2:_:FALSE:_:FALSE\", \"undo_management:_:AUTO:_:2:_:FALSE:_:FALSE\", \"undo_tablespace:_:UNDOTBS1:_:2:_:FALSE:_:FALSE\", \"db_recovery_file_dest:_:@BASE@/fra:_:2:_:FALSE:_:FALSE\", \"db_recovery_file_dest_size:_:10737418240:_:2:_:FALSE:_:FALSE\", \"sga_target:_:2147483648:_:2:_:FALSE:_:FALSE\", \"pga_aggregate_target:_:536870912:_:2:_:FALSE:_:FALSE\", \"memory_target:_:0:_:2:_:FALSE:_:FALSE\", \"cluster_database:_:FALSE:_:2:_:FALSE:_:FALSE\", \"db_name:_:DB1:_:2:_:FALSE:_:FALSE\", \"db_unique_name:_:DB1:_:2:_:FALSE:_:FALSE\", \"cpu_count:_:4:_:2:_:FALSE:_:FALSE\", \"parallel_threads_per_cpu:_:2:_:2:_:FALSE:_:FALSE\", \"dg_broker_start:_:FALSE:_:2:_:FALSE:_:FALSE\", \"enable_pluggable_database:_:TRUE:_:2:_:FALSE:_:FALSE\", \"background_dump_dest:_:@BASE@/diag/rdbms/db1/DB1/trace:_:2:_:FALSE:_:FALSE\", \"user_dump_dest:_:@BASE@/diag/rdbms/db1/DB1/trace:_:2:_:FALSE:_:FALSE\", \"core_dump_dest:_:@BASE@/diag/rdbms/db1/DB1/cdump:_:2:_:FALSE:_:FALSE\", \"diagnostic_dest:_:@BASE@:_:2:_:FALSE:_:FALSE\"]},",
            "  {\"match\": \"^select r\\\\.cid \\\\|\\\\| ':_:'\", \"rows\": [\"CATALOG:_:VALID:_:19.18.0.0.0:_:0:_:SYS:_:SYSTEM:_::_::_:SERVER\", \"CATPROC:_:VALID:_:19.18.0.0.0:_:0:_:SYS:_:SYSTEM:_::_::_:SERVER\"]},",
            "  {\"match\": \"^select default_tablespace from sys\\\\.dba_users where username ='sys'$\", \"rows\": [\"SYSTEM\"]},",
            "  {\"match\": \"^select temporary_tablespace from sys\\\\.dba_users where upper\\\\(username\\\\)='sys'$\", \"rows\": [\"TEMP\"]},",
            "  {\"match\": \"^select decode\\\\(count\\\\(1\\\\), 0,'no','yes'\\\\) from sys\\\\.dba_tablespace_groups\", \"rows\": [\"NO\"]},",
            "  {\"match\": \"^with segments as .*from ts_qresult\", \"rows\": [\"SYSAUX#PERMANENT#0#1#600000#800000#33554432#34354432#0\", \"SYSTEM#PERMANENT#0#1#900000#1000000#33554432#34554432#0\", \"TEMP#TEMPORARY#1#1#0#100000#33554432#33654432#0\", \"UNDOTBS1#UNDO#0#1#50000#300000#33554432#33854432#0\"]},",
            "  {\"match\": \"from sys\\\\.dba_tables tb, sys\\\\.dba_queues q\", \"rows\": [\"0\"]},",
            "  {\"match\": \"from database_properties where property_name='local_undo_enabled'\", \"rows\": [\"1\"]},",
            "  {\"match\": \"^select file_name \\\\|\\\\| '#' .* from sys\\\\.dba_(data|temp)_files\", \"rows\": [\"@BASE@/oradata/DB1/file01.dbf#YES\"]},",
            "  {\"match\": \"^select platform_name from sys\\\\.v\\\\$database$\", \"rows\": [\"Linux x86 64-bit\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from dba_objects where owner = 'mdsys' and rownum = 1$\", \"rows\": [\"0\"]},",
            "  {\"match\": \"dbms_registry\\\\.is_loaded\\\\('(sdo|lctr)'\\\\)\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.dba_objects where object_type = 'view' and object_name like 'dm\\\\$v%'\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.v\\\\$database_key_info\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.v\\\\$parameter where value = 'true' and \\\\(name = 'dbfips_140'\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.v\\\\$encrypted_tablespaces\", \"rows\": [\"0\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.v\\\\$parameter where \\\\(name = 'db_recovery_file_dest(_size)?' and value (is not null|<> '0')\\\\)$\", \"rows\": [\"1\"]},",
            "  {\"match\": \"^select r\\\\.name \\\\|\\\\| '#' \\\\|\\\\| r\\\\.space_limit\", \"rows\": [\"${parameters.db_recovery_file_dest}#10737418240#1073741824#0#10#\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.v\\\\$archive_dest where \\\\(destination = 'use_db_recovery_file_dest'\", \"rows\": [\"1\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.cdb_registry where namespace ='server' and con_id <> 1 and comp_id = '(catalog|catproc)'$\", \"rows\": [\"2\"]},",
            "  {\"match\": \"^select count\\\\(\\\\*\\\\) from sys\\\\.cdb_registry where namespace ='server' and con_id <> 1 and comp_id = '\\\\w+'$\", \"rows\": [\"0\"]},",
            "  {\"match\": \"dbms_output\\\\.put_line\\\\('success'\\\\)\", \"rows\": [\"SUCCESS\"]}",
            " ]}");

    /**
     * Each test gets a fresh folder; homes, base folder, configs and logs sit under it, so
     * expected paths and messages are built from it.
     */
    @TempDir
    Path dir;

    /**
     * Set by homes() and read by preupgradeEntries and the -config_values test; the zip test never
     * sets them.
     */
    private Path source;
    private Path target;

    /**
     * Runs after every test, including those that start the utility through TestKit, so a later
     * test in the same JVM starts from a clean state.
     */
    @AfterEach
    void giveTheConsoleBack() {
        // the adapter silences the console and keeps the caller's credentials for the whole JVM
        StdUtil.setVerbose(true);
        StdUtil.setDbuaExecution(false);
        // Drops whatever the adapter test left in Security, including after its refused second
        // call.
        Security.reset();
    }

    /** A 19 source home holding the state of DB1 (a CDB), optionally only letting in the given user, and a 23 target home. */
    private void homes(String users) throws IOException {
        source = StubHome.home(dir, "src", "19.18.0.0.0");
        target = StubHome.home(dir, "tgt", "23.5.0.24.07");
        // createDirectories returns base/fra and its parent is base, which replaces @BASE@ in the
        // state; with dir /tmp/x the recovery area becomes /tmp/x/base/fra, a folder that now
        // exists.
        Path base = Files.createDirectories(dir.resolve("base/fra")).getParent();
        String state = STATE.replace("@BASE@", base.toString());
        // With users given, the key is inserted before "state" by text replacement, e.g. {"sys":
        // "pw"} yields {"users": {"sys": "pw"}, "state": {...}}; with null the state is written
        // unchanged. Only the source home gets it.
        StubHome.state("DB1", users == null ? state : state.replace("{\"state\": ", "{\"users\": " + users + ", \"state\": "),
                source);
    }

    /**
     * Yields "sid=DB1,source_home=<src>,target_home=<tgt>,dir=<dir>/<logs>"; the logs name gives
     * each call its own log root, as with "dbua" and "dbua2".
     */
    private String preupgradeEntries(String logs) {
        return "sid=DB1,source_home=" + source + ",target_home=" + target + ",dir=" + dir.resolve(logs);
    }

    private static List<String> entries(Path zip) throws IOException {
        // The names are collected inside the try block, since the entry stream reads from the open
        // file that the block closes.
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    @Test
    void zipPacksTheConfigAndTheLogsOfTheDatabasesAskedForLeavingOutTheExcludedFiles() throws IOException {
        // Two entries with separate log folders; -sid later picks DB1 alone.
        Path config = StubHome.write(dir.resolve("db.cfg"),
                "global.global_log_dir=" + dir.resolve("logs"),
                "upg1.sid=DB1",
                "upg1.source_home=" + dir.resolve("src"),
                "upg1.log_dir=" + dir.resolve("logs/db1"),
                "upg2.sid=DB2",
                "upg2.source_home=" + dir.resolve("src"),
                "upg2.log_dir=" + dir.resolve("logs/db2"));
        StubHome.write(dir.resolve("logs/cfgtoollogs/upgrade/auto/autoupgrade.log"), "global");
        StubHome.write(dir.resolve("logs/db1/DB1/100/prechecks/db1_preupgrade.log"), "report");
        // Named in the exclusion list, so it must not reach the archive.
        StubHome.write(dir.resolve("logs/db1/DB1/100/export.dmp"), "large");
        // Belongs to DB2, which was not asked for.
        StubHome.write(dir.resolve("logs/db2/DB2/101/autoupgrade_20260101.log"), "other");
        Path zip = dir.resolve("out/support.zip");

        // The exclusion list has three items: a file name, an empty item from ",," and a path that
        // does not exist; the run still succeeds with them.
        Run run = TestKit.upgrade("-config", config.toString(), "-zip", "-sid", "DB1",
                "-zip_destination", zip.toString(), "-zip_exclusion_list", "export.dmp,," + dir.resolve("nothing"));

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        List<String> entries = entries(zip);
        // Inside the archive the config sits under config/, files of the global log folder under
        // global/, and job logs under jobs/<SID>/<job>, so logs/db1/DB1/100/prechecks maps to
        // jobs/DB1/100/prechecks.
        assertTrue(entries.contains("config/db.cfg"), entries.toString());
        assertTrue(entries.contains("global/autoupgrade.log"), entries.toString());
        assertTrue(entries.contains("jobs/DB1/100/prechecks/db1_preupgrade.log"), entries.toString());
        // Neither the excluded dump nor any DB2 file is packed.
        assertFalse(entries.stream().anyMatch(e -> e.endsWith("export.dmp") || e.contains("DB2")), entries.toString());
    }

    @Test
    void configValuesRunTheJobTheEntriesDescribe() throws IOException {
        homes(null);
        // The global key keeps its prefix; the entry keys are given bare and comma-separated.
        String values = "global.global_log_dir=" + dir.resolve("logs") + ",sid=DB1,source_home=" + source
                + ",target_home=" + target + ",log_dir=" + dir.resolve("logs/db1");

        Run run = TestKit.upgrade("-config_values", values, "-mode", "analyze", "-noconsole");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        String config = StubHome.read(dir.resolve("logs/config/config_values.cfg"));
        // The built config lands in the global log folder's config directory with entry keys under
        // the prefix "upgrade."; the trailing "\n" makes each check match a whole value.
        assertTrue(config.contains("upgrade.sid=DB1\n") && config.contains("upgrade.source_home=" + source + "\n"), config);
        Path report = dir.resolve("logs/db1/DB1/100/prechecks/db1_preupgrade.log");
        // A check name in the precheck report shows that the analyze run reached DB1.
        assertTrue(StubHome.read(report).contains("MIN_RECOVERY_AREA_SIZE"), StubHome.read(report));
    }

    @Test
    void preupgradeRunsTheChecksAndFixupsOfOneDatabase() throws IOException {
        homes(null);

        // The dir item of the entries becomes the job's log_dir; fixups mode runs checks and then
        // fixups.
        Run run = TestKit.upgrade("-preupgrade", preupgradeEntries("pre"), "-mode", "fixups", "-noconsole");

        assertEquals(ExitCode.SUCCESS, run.exitCode(), run.output());
        // Job logs go to pre/DB1/100, without the lower-case db1 level that -config runs use under
        // their log_dir.
        assertTrue(StubHome.read(dir.resolve("pre/config/preupgrade.cfg")).contains("upgrade.log_dir=" + dir.resolve("pre")));
        String checks = StubHome.read(dir.resolve("pre/DB1/100/prechecks/db1_preupgrade.log"));
        // PDB1 appears as a container because STATE's v$containers answer lists PDB$SEED and PDB1.
        assertTrue(checks.contains("[container]          [PDB1]") && checks.contains("MIN_RECOVERY_AREA_SIZE"), checks);
        String fixups = StubHome.read(dir.resolve("pre/DB1/100/prefixups/prefixups.xml"));
        // The fixup record has to read SUCCESSFUL directly after its name line.
        assertTrue(fixups.contains("<Name>MIN_RECOVERY_AREA_SIZE</Name>\n<Status>SUCCESSFUL</Status>"), fixups);
    }

    @Test
    void theAdapterRunsThePreupgradeWithTheCallersCredentials() throws Exception {
        // The source home's state accepts user sys with password pw.
        homes("{\"sys\": \"pw\"}");

        // Credentials go in as byte arrays; the entries are wrapped in double quotes here and
        // accepted that way, and the return value is the job number, 100 for the first job.
        int job = DBUAAdapter.runPreUpgradeWithPassword("sys".getBytes(StandardCharsets.UTF_8),
                "pw".getBytes(StandardCharsets.UTF_8), "\"" + preupgradeEntries("dbua") + "\"", DeployMode.ANALYZE);

        assertEquals(100, job);
        assertTrue(StubHome.read(dir.resolve("dbua/DB1/100/prechecks/db1_preupgrade.log")).contains("MIN_RECOVERY_AREA_SIZE"));
        // a password the database does not take stops the call before any job
        assertThrows(ConfigurationError.class, () -> DBUAAdapter.runPreUpgradeWithPassword(
                "sys".getBytes(StandardCharsets.UTF_8), "wrong".getBytes(StandardCharsets.UTF_8),
                preupgradeEntries("dbua2"), DeployMode.ANALYZE));
        // The refused call created no prechecks folder under its own log root dbua2.
        assertFalse(Files.exists(dir.resolve("dbua2/DB1/100/prechecks")));
    }

    @Test
    void aMalformedEntryIsRefusedWithTheCodesError() throws IOException {
        // preupgradeEntries below reads source and target, which homes sets.
        homes(null);
        Language lang = Language.getInstance();
        Path config = StubHome.write(dir.resolve("db.cfg"), "global.global_log_dir=" + dir.resolve("logs"));

        // The destination lies beneath a regular file, db.cfg, so the archive cannot be written;
        // OP_ZIP_ERROR names the program and that path.
        Run zip = TestKit.upgrade("-config", config.toString(), "-zip", "-zip_destination", config.resolve("sub").toString());
        assertEquals(ExitCode.ERROR, zip.exitCode());
        assertTrue(zip.output().contains(lang.txt("OP_ZIP_ERROR", "AutoUpgrade", config.resolve("sub"))), zip.output());

        // An item without "=": INVALID_VALUE names the option and the bad item.
        Run values = TestKit.upgrade("-config_values", "sid", "-mode", "analyze", "-noconsole");
        assertEquals(ExitCode.ERROR, values.exitCode());
        assertTrue(values.output().contains(lang.txt("INVALID_VALUE", "-config_values", "sid")), values.output());

        Run pre = TestKit.upgrade("-preupgrade", preupgradeEntries("pre") + ",bogus", "-mode", "analyze", "-noconsole");
        assertEquals(ExitCode.ERROR, pre.exitCode());
        assertTrue(pre.output().contains(lang.txt("INVALID_VALUE", "-preupgrade", "bogus")), pre.output());
        // The pre folder is absent, so the entries are refused before any log folder is written.
        assertFalse(Files.exists(dir.resolve("pre")));

        // Null credentials do not hinder the entry check: the adapter throws ConfigurationError
        // with the same text the -preupgrade option gives, naming "-preupgrade" as the option.
        ConfigurationError dbua = assertThrows(ConfigurationError.class, () -> DBUAAdapter.runPreUpgradeWithPassword(
                null, null, "sid=DB1,bogus", DeployMode.ANALYZE));
        assertEquals(lang.txt("INVALID_VALUE", "-preupgrade", "bogus"), dbua.getMessage());
    }
}
