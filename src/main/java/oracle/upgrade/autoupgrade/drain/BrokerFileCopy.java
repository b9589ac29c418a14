package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.context.Version;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalCopyBrokerValidator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2001;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class BrokerFileCopy extends BackBone implements DrainStep {
    private final Language lang = Language.getInstance();
    private final UpgLogger drainLogger;
    private final UpgradeConfig uc;
    private final ExecuteSql sql;
    /**
     * sourceDir and targetDir use the same DrainUtils suffix, placed under the source and target
     * Orabase homes respectively.
     */
    private final Path sourceDir;
    private final Path targetDir;
    private final int jobId;
    /**
     * Shared with every orchestrator built by this step. The map is not cleared between files, but
     * succeedOrDie throws whenever it is non-empty, so the second file only runs if the first left
     * the map empty.
     */
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private String errorMessage;

    public BrokerFileCopy(final UpgradeConfig uc, final UpgLogger logger, int jobId) {
        super(jobId);
        this.jobId = jobId;
        this.uc = uc;
        this.sql = ExecuteSql.execFromSource(logger, uc);
        this.drainLogger = logger;
        this.sourceDir = Paths.get(uc.getSourceOrabaseHome(), DrainUtils.getDirectorySuffix());
        this.targetDir = Paths.get(uc.getTargetOrabaseHome(), DrainUtils.getDirectorySuffix());
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("START"));
        if (UpgradeUtilities.cmpVersions(Version.V12101, uc.getSourceVersion()) > 0) {
            drainLogger.info(
                     lang.entxt("DG_BROKER_FILE_COPY_NOT_NEEDED_VERSION_LOWER_11204",
                            uc.getSourceVersion(),
                             jobId));
            return;
        }
        if (uc.getRACInfo().isClusterwareResource()) {
            drainLogger.info(lang.entxt("DG_BROKER_FILE_COPY_NOT_NEEDED_RAC", jobId));
            return;
        }
        // The local instance is the node matching the configured SID; if no node matches, UPG2001
        // is thrown.
        Instance localInstance =
                uc.getRACInfo().getNodes()
                        .stream()
                        .filter(instance -> instance.isLocalNode(uc.getSID()))
                        .findFirst()
                        .orElseThrow(UPG2001::new);
        copyBrokerFilesLocally(localInstance);
        drainLogger.info(lang.entxt("END"));
    }

    private void copyBrokerFilesLocally(final Instance instance) throws UPG2001 {
        drainLogger.infoBoth("START");
        // Both locations are looked up before anything is copied, so a failed lookup stops the
        // step before any file is touched.
        Path brokerFile1 = getBrokerFileLocationFromDB("dg_broker_config_file1");
        Path brokerFile2 = getBrokerFileLocationFromDB("dg_broker_config_file2");
        final List<Path> paths = Arrays.asList(brokerFile1, brokerFile2);
        for (Path brokerFile : paths) {
            // A fresh orchestrator is built for each file. The validator receives both directories
            // and the full path, the terraformer only the file name, and the replacer the instance
            // name.
            Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                    .exceptionsMap(exceptionMap)
                    .validator(
                            new LocalCopyBrokerValidator(instance,
                                    drainLogger, sourceDir, targetDir,
                                    brokerFile, job.getJobId()))
                    .terraformer(
                            new LocalTerraformer(uc, drainLogger, brokerFile.getFileName().toString()))
                    .fsReplacer(
                            LocalReplacer.newInstance(drainLogger, instance.getInstanceName()))
                    .build();
            orchestrator.processFile();
            succeedOrDie();
        }
        drainLogger.infoBoth("END");
    }

    /**
     * Both branches throw, so only the first map entry is ever reported. With several entries,
     * which one comes first follows HashMap order. A UPG2001 is rethrown as it is, and any other
     * exception is wrapped with the logged text.
     */
    private void succeedOrDie() throws UPG2001 {
        for (Map.Entry<String, Exception> e : exceptionMap.entrySet()) {
            final String errorText = lang.entxt("DG_BROKER_FILES_GENERAL_ERROR",
                    e.getValue(), jobId);
            drainLogger.errorBoth(errorText);
            errorMessage = errorText;
            Exception exception = e.getValue();
            if (exception instanceof UPG2001) {
                throw (UPG2001) exception;
            }
            throw new UPG2001(exception, errorText);
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_BROKER_FILES_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    /**
     * A null or empty result throws UPG2001, which this method's own catch then rewraps. The
     * caller therefore always gets the DB_LOCATION_ERROR text, and the invalid-location text
     * appears only in the log.
     */
    Path getBrokerFileLocationFromDB(String brokerFile) throws UPG2001 {
        try {
            drainLogger.info(lang.entxt("START"));
            String sqlBrokerLocation = "SELECT value FROM v$parameter2 WHERE name='" +
                    brokerFile + "';";
            String resultsBrokerLocation = sql.simpleQuery(sqlBrokerLocation);
            drainLogger.info(lang.txt("DG_BROKER_FILE_DB_LOCATION",
                    brokerFile, resultsBrokerLocation, jobId));
            if (resultsBrokerLocation == null || resultsBrokerLocation.isEmpty()) {
                final String errorText= lang.entxt("DG_BROKER_FILE_INVALID_LOCATION",
                        brokerFile, resultsBrokerLocation != null ? resultsBrokerLocation : "null", jobId);
                drainLogger.error(errorText);
                throw new UPG2001(errorText);
            }
            drainLogger.info(lang.entxt("END"));
            return Paths.get(resultsBrokerLocation);
        } catch (final Exception e) {
            // This local variable shadows the field, so the field is assigned explicitly on the
            // next line.
            final String errorMessage = lang.entxt("DG_BROKER_FILE_DB_LOCATION_ERROR",
                brokerFile, jobId);
            this.errorMessage = errorMessage;
            drainLogger.error(errorMessage);
            throw new UPG2001(e, errorMessage);
        }
    }
}
