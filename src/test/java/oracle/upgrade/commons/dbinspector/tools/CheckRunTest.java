package oracle.upgrade.commons.dbinspector.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.boot.PatchOptions;
import oracle.patch.checks.PatchChecksEngine;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettingsBuilder;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.dbinspector.PatchDBIUtil;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.testkit.TestKit;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;

/**
 * A check and its fixup run through a checks engine against the database home stand-in: the check's PL/SQL
 * goes to the home's sqlplus, its answer decides pass or fail, and the fixup's PL/SQL changes the database
 * so that the check passes afterwards. The engine is the patch utility's ({@link PatchChecksEngine}) over a
 * soft {@link SteadyData}, as {@code PatchUtilities.getFakeCheckList} builds it: the smallest real engine the
 * code offers without a running job.
 */
class CheckRunTest {

    private static final String STATE = "{"
            + "\"state\": {\"status\": \"OPEN\", \"open_mode\": \"READ WRITE\", \"db_name\": \"DB1\","
            + " \"version\": \"19.0.0.0.0\", \"dict_stats\": \"OLD\"},"
            + "\"answers\": ["
            + " {\"match\": \"from sys\\\\.dba_optstat_operations\", \"when\": {\"dict_stats\": \"RECENT\"}, \"rows\": [\"SUCCESS\"]},"
            + " {\"match\": \"from sys\\\\.dba_optstat_operations\", \"rows\": [\"FAILURE\"]},"
            + " {\"match\": \"sys\\\\.dbms_stats\\\\.gather_dictionary_stats\", \"set\": {\"dict_stats\": \"RECENT\"}}"
            + "]}";

    @TempDir
    Path dir;

    @AfterEach
    void resetSettings() {
        Settings.reset();
        BootSettings.resetOptions();
    }

    @Test
    void dictionaryStatsFailsWithoutRecentStatsAndPassesOnceItsFixupGatheredThem() throws Exception {
        Path home = TestKit.stubHome(dir, "DB1", STATE);
        UpgLogger logger = Utilities.getNoLoggingLogger();
        BootSettings.setOptions(PatchOptions::newInstance);
        new PatchSettingsBuilder().setDepMode(DeployMode.ANALYZE).setGlobalLogsDir(dir.resolve("g").toString())
                .setSqlFileDir(dir.resolve("sql").toString()).setUpgLogger(logger).createAndSet();
        PatchSettingsGear gear = new PatchSettingsGear();
        gear.setBuildInfo(Collections.singletonMap("build.supported_target_versions", "19"));
        RACPojo single = new RACPojo.RACPojoBuilder().nodes(new ArrayList<>()).dbType(DBType.SINGLE)
                .isClusterwareResource(false).tnsRAC("N/A").oracleUnqName("N/A").build();
        PatchConfig config = new PatchConfigBuilder().setGear(gear, "p1").sid("DB1").dbName("DB1")
                .sourceHome(home.toString()).sourceVersion("19").cpuCount(new DbCpu(4, 2))
                .logDir(dir.resolve("j").toString()).sourceCluster(single).build();
        PatchJob job = PatchJob.newInstance(100, config);
        SteadyData<PatchConfig, PatchStage> steadyData = SteadyData.newSoftInstance(config, job, PatchStage.PRECHECKS, logger);
        PatchChecksEngine engine = new PatchChecksEngine(steadyData, config, PatchStage.PRECHECKS,
                new PatchDBIUtil(job, config, logger), dir, dir, dir, dir, logger);
        Check<PatchConfig, PatchStage, PatchContext, PatchJob> check = new dictionary_stats<>(engine);

        ResultGear<PatchStage> before = check.presentInDb(home.toString(), "DB1");
        FixupResult fixup = check.runFix(home.toString(), "DB1");
        ResultGear<PatchStage> after = check.presentInDb(home.toString(), "DB1");

        assertFalse(before.isExecutionError(), before.getErrorMessage());
        assertFalse(before.isSuccessful());
        assertFalse(fixup.isRuntimeError(), fixup.getErrorMessage());
        assertTrue(after.isSuccessful(), after.getErrorMessage());
    }
}
