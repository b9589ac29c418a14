package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Writes the upgrade summary report (upg_summary.log in the upgrade directory) of the containers
 * upgraded, from the target home's utlusts.sql run in each of them.
 */
public final class UpgSummaryGenerator extends BackBone {

    private static final String SUMMARY_FILE = "upg_summary.log";
    private static final String SUMMARY_SCRIPT = "utlusts.sql";

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;

    /**
     * @param upgCfg configuration of the job
     * @param jobId  job id
     * @param logger logger
     */
    public UpgSummaryGenerator(final UpgradeConfig upgCfg, final int jobId, final UpgLogger logger) {
        super(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
    }

    /**
     * @return the containers whose summary goes in the report, a single null for a non-CDB
     */
    private List<String> containers() {
        final List<String> containers = new ArrayList<>();
        if (upgCfg.getWorkOption().pluginBeforeUpgrade()) {
            containers.addAll(upgCfg.getPdbNamesList(Stage.DBUPGRADE));
        } else if (upgCfg.isCdb()) {
            containers.add("CDB$ROOT");
            containers.addAll(upgCfg.getPdbNamesList(Stage.DBUPGRADE));
        } else {
            containers.add(null);
        }
        return containers;
    }

    /**
     * Writes the report; when the target home has no summary script the report catctl.pl wrote is
     * kept. Failures are logged only, the report being for the user's information.
     */
    public void create() {
        logger.info(lang.entxt("START"));
        final File script = Paths.get(upgCfg.getTargetHome(), "rdbms", "admin", SUMMARY_SCRIPT).toFile();
        if (!script.exists()) {
            logger.info(lang.entxt("FILENAME_NOT_FOUND") + " " + script);
            logger.info(lang.entxt("STOP"));
            return;
        }
        final DatapatchRu datapatchRu = new DatapatchRu(upgCfg, logger, getJob().getStage());
        final ExecuteSql executeSql = datapatchRu.getExecuteSql();
        final StringBuilder report = new StringBuilder();
        for (String container : containers()) {
            try {
                final String output = executeSql.doSqlCmds(
                        Collections.singletonList("@?/rdbms/admin/" + SUMMARY_SCRIPT + " TEXT"), container, null,
                        true);
                report.append(output).append(Constants.NEW_LINE);
            } catch (SQLException e) {
                logger.warn(lang.entxt("SQLPLUS_BUF") + e.getMessage(), e);
            }
        }
        final String summaryFile = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
                + SUMMARY_FILE;
        if (report.toString().trim().isEmpty()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        try {
            Files.write(Paths.get(summaryFile), report.toString().getBytes(StandardCharsets.UTF_8));
            logger.info(lang.entxt("LOG_ONE_VALUE", summaryFile));
        } catch (IOException e) {
            logger.warn(lang.entxt("CREATE_FILE_FAILED", summaryFile, e.getMessage()), e);
        }
        logger.info(lang.entxt("STOP"));
    }
}
