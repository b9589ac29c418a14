package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Applies (or rolls back) the release update of one container with the home's datapatch, the
 * counterpart of {@link CallUpgrade} for patching jobs.
 */
public final class CallDatapatch extends AbstractRunUpgrade {

    private final DatapatchRu datapatchRu;

    /** The -orchestration_summary JSON of the run, named before it */
    private String jsonSummaryFile;

    /**
     * @param containerName  container patched, null for a non-CDB
     * @param database       the database
     * @param upgCfg         configuration of the job
     * @param logger         logger
     * @param checkForErrors error checker
     * @param resumeFile     resume file of the container
     * @param formattedDate  time stamp of the run
     * @param dbUpgUtils     upgrade helpers
     * @param jobId          job id
     */
    public CallDatapatch(String containerName, Database database, UpgradeConfig upgCfg, UpgLogger logger,
                         CheckForErrors checkForErrors, File resumeFile, String formattedDate, DbUpgUtils dbUpgUtils,
                         int jobId) {
        super(containerName, database, upgCfg, logger, checkForErrors, resumeFile, formattedDate, dbUpgUtils, jobId);
        this.datapatchRu = new DatapatchRu(upgCfg, logger, getJob().getStage());
    }

    @Override
    protected int beforeUpgrade() {
        logger.info(lang.entxt("START"));
        final String upgDir = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        final String prefix = datapatchRu.getPrefix();
        final String conPart = dbUpgUtils.getLogName(containerName, upgCfg.getDbName().toLowerCase(Locale.ENGLISH))
                .replaceAll("\\W", "_").toLowerCase(Locale.ENGLISH);
        String username = null;
        try {
            final String sid = upgCfg.getOptionalTargetCdb().orElse(upgCfg.getSID());
            username = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.PWD, sid);
            if (username != null) {
                keystoreAlias = KeyStoreUtils.getAlias(PasswordGroup.PWD, sid, username);
            }
        } catch (CommonException e) {
            logger.error(lang.entxt("KEYSTORE_LOOKUP_ERROR", e.getMessage()), e);
        }
        final DatapatchUtils datapatchUtils = new DatapatchUtils(containerName, upgCfg, logger,
                datapatchRu.getExecuteProcess(), datapatchRu.getExecuteSql(), checkForErrors, dbUpgUtils, datapatchRu);
        datapatchUtils.addCommonElementsToList(runCommand, containerName, username);
        jsonSummaryFile = upgDir + Constants.FILE_SEP + prefix + conPart + "datapatchsummary.json";
        datapatchUtils.addSummaryProgressFiles(runCommand, jsonSummaryFile,
                upgDir + Constants.FILE_SEP + prefix + conPart + "datapatchprogress.json");
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    @Override
    protected int startUpgrade() {
        logger.info(lang.entxt("START"));
        final String catctlAbortFile = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
                + "catctl_abort.txt";
        setExecutionValue();
        service = Executors.newSingleThreadExecutor();
        task = service.submit(new DatapatchThread(getJob(), upgCfg, runCommand, dbUpgUtils.getUpgradeDriverFileName(),
                formattedDate, logger, containerName, checkForErrors, catctlAbortFile, dbUpgUtils, keystoreAlias));
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    @Override
    protected int afterUpgrade() {
        logger.info(lang.entxt("START"));
        addFilesToUpgDir();
        final String fileNameId = dbUpgUtils.getCatctlLogFile(containerName,
                upgCfg.getDbName().toLowerCase(Locale.ENGLISH), false, formattedDate);
        final DatapatchJSON datapatchJSON = new DatapatchJSON(containerName, upgCfg, logger, fileNameId,
                jsonSummaryFile, datapatchRu);
        // the PDBs patched in parallel add to one datapatch_summary.log
        synchronized (DatapatchJSON.class) {
            datapatchJSON.processSummaryFile();
        }
        // a failed run: the errors of its patches, from the datapatch logs the report gathered
        final String datapatchLogs = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
                + datapatchRu.getPrefix() + "datapatchlogfiles" + fileNameId + ".log";
        if (datapatchJSON.getReturnCode() > 0
                && checkForErrors.checkFile(containerName, datapatchLogs).getStatus() == 1) {
            logger.errorBoth("UPGRADE_ERROR_FILE", datapatchLogs,
                    containerName != null ? containerName : upgCfg.getDbName());
        }
        logger.info(lang.entxt("STOP"));
        return 0;
    }
}
