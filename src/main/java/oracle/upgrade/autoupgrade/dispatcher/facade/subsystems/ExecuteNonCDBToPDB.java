package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AddTDEJobContext;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ReuseASMDataFiles;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.SavePdbState;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.UseKeyValidateOpen;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3005;
import oracle.upgrade.autoupgrade.utils.errors.UPG3006;
import oracle.upgrade.autoupgrade.utils.errors.UPG3007;
import oracle.upgrade.autoupgrade.utils.errors.UPG3009;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the NONCDBTOPDB or UNPLUGWORK stage: each database (or PDB) of the job becomes a PDB of the
 * target CDB. When it was not plugged in before the upgrade it is described and plugged in here;
 * a non-CDB then gets the target home's noncdb_to_pdb.sql; last the PDB is opened with its TDE
 * keys in use and its state saved when asked. The steps done are kept in the job, so a resumed
 * stage goes on from the first step not done.
 */
public class ExecuteNonCDBToPDB extends BackBone implements AutoUpgAction {

    private static final String NONCDB_TO_PDB_SCRIPT = "@?/rdbms/admin/noncdb_to_pdb.sql";

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final Stage stage;
    protected final UpgLogger logger;
    private volatile boolean stop = false;

    /**
     * @param uc     configuration of the job
     * @param stage  NONCDBTOPDB or UNPLUGWORK
     * @param logger job logger
     * @param jobId  job id
     */
    public ExecuteNonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
        super(jobId);
        if (stage != Stage.NONCDBTOPDB && stage != Stage.UNPLUGWORK) {
            throw new IllegalArgumentException(stage.name());
        }
        this.uc = uc;
        this.stage = stage;
        this.logger = logger;
    }

    /**
     * @return the containers that become PDBs of the target CDB
     */
    protected List<Container> containers() {
        return uc.getPdbList();
    }

    /**
     * @param container a container of the job
     * @return true when it is a non-CDB, to be converted with noncdb_to_pdb.sql
     */
    protected boolean isNonCDB(Container container) {
        return uc.getWorkOption().isNonCDBConverison();
    }

    /**
     * Steps that bring the container into the target CDB; none when the drain stage plugged it in
     *
     * @param properties conversion properties of the container
     * @return the steps
     */
    protected List<DrainStep> plugSteps(NonCDBToPDBProperties properties) {
        final List<DrainStep> steps = new ArrayList<>();
        if (!uc.getWorkOption().pluginBeforeUpgrade()) {
            steps.add(new QuickPluginCompatibility(properties));
            steps.add(new AddTDEJobContext(properties));
            steps.add(new PerformDescribe(properties, true));
            steps.add(new ReuseASMDataFiles(properties));
            steps.add(new CheckPluginCompatibility(properties));
            steps.add(new ImportTDEKeys(properties, true));
            steps.add(new CreatePluggableDatabase(properties));
            steps.add(new OpenKeyStore(properties, ExecutionEnv.SelectDB.TARGET_CDB));
            steps.add(new ImportTDEKeys(properties, false));
        } else {
            steps.add(new OpenKeyStore(properties, ExecutionEnv.SelectDB.TARGET_CDB));
        }
        return steps;
    }

    /**
     * Steps that open the new PDB once converted
     *
     * @param properties conversion properties of the container
     * @param container  the container
     * @return the steps
     */
    protected List<DrainStep> openSteps(NonCDBToPDBProperties properties, Container container) {
        final List<DrainStep> steps = new ArrayList<>();
        steps.add(new UseKeyValidateOpen(properties));
        if (uc.getPdbOptions(container).isKeepPdbSaveState()) {
            steps.add(new SavePdbState(properties, ExecutionEnv.SelectDB.TARGET_CDB, false));
        }
        return steps;
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        final List<Container> containers = containers();
        int done = 0;
        for (Container container : containers) {
            checkStop();
            convert(container);
            done++;
            progress.updateProgressPercentage(done * 100 / Math.max(1, containers.size()));
            pulse();
        }
        progress.updateProgressStatusSuccess();
        logger.info(lang.entxt("END"));
        return true;
    }

    private void checkStop() throws UPG3007 {
        if (stop) {
            throw new UPG3007();
        }
    }

    /**
     * Takes one container through the steps of the stage
     */
    private void convert(Container container) throws CommonException {
        final NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                .job(getJob().getJobId())
                .logger(logger)
                .uc(uc)
                .container(container)
                .stage(stage)
                .build();
        final String pdbName = properties.getTargetPdbName();
        int index = 0;
        for (DrainStep step : plugSteps(properties)) {
            runStep(step, pdbName, index++);
        }
        if (isNonCDB(container)) {
            final String key = stepKey(pdbName, index++, "noncdb_to_pdb");
            if (!getJobContext(key).isPresent()) {
                checkStop();
                runNonCdbToPdb(pdbName);
                addJobContext(key, "Y");
            }
        }
        for (DrainStep step : openSteps(properties, container)) {
            runStep(step, pdbName, index++);
        }
    }

    private String stepKey(String pdbName, int index, String stepName) {
        return stage.name() + "_" + pdbName + "_" + index + "_" + stepName;
    }

    private void runStep(DrainStep step, String pdbName, int index) throws CommonException {
        final String key = stepKey(pdbName, index, step.getClass().getSimpleName());
        if (getJobContext(key).isPresent()) {
            logger.info(lang.entxt("SKIPPING_DRAIN_STEP", step.getClass().getSimpleName()));
            return;
        }
        checkStop();
        logger.info(lang.entxt("EXECUTING_DRAIN_STEP", step.getClass().getSimpleName()));
        updateMessage(step.getMessage());
        try {
            step.executeStep();
        } catch (CommonException e) {
            step.getErrorMessage().ifPresent(logger::error);
            throw e;
        } catch (RuntimeException e) {
            step.getErrorMessage().ifPresent(logger::error);
            logger.error(e.getMessage(), e);
            final UPG3000 upg3000 = new UPG3000();
            upg3000.setStatusErrorMsg(e.getLocalizedMessage());
            throw upg3000;
        }
        addJobContext(key, "Y");
        pulse();
    }

    /**
     * Runs noncdb_to_pdb.sql in the new PDB, then opens the PDB again and checks it is open read
     * write without restriction
     *
     * @param pdbName the PDB in the target CDB
     * @throws AutoUpgException if the script or the open fails
     */
    protected void runNonCdbToPdb(String pdbName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        updateMessage(lang.txt("NCDB2PDB_RUNNING", pdbName));
        final Database database = Database.useTargetCDB(logger, uc, stage.name());
        if (database.dbOpenPdbInAnyMode(pdbName, DBStatus.OPEN, DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED) != 0) {
            throw new UPG3006();
        }
        final ExecuteSql sql = ExecuteSql.execFromTargetCDB(logger, uc);
        final String logFile = uc.path(UpgradeDirectory.NONCDB_TO_PDB_DIR.name()) + Constants.FILE_SEP
                + "noncdb_to_pdb_" + pdbName.toLowerCase() + ".log";
        try {
            final String buffer = sql.doSqlCmds(Collections.singletonList(NONCDB_TO_PDB_SCRIPT), pdbName, logFile,
                    true);
            final CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getTargetCdb(), logger,
                    uc.getIgnoreErrorsAry(), getJob());
            final CheckForErrorsStatus status = checkForErrors.checkBuf(pdbName, buffer);
            if (status.getStatus() != 0) {
                throw new UPG3005(lang.txt("NCDB2PDB_SCRIPT_FAILED", pdbName, logFile));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new UPG3005(lang.txt("NCDB2PDB_SCRIPT_FAILED", pdbName, logFile));
        }
        pulse();

        database.restartPdb(pdbName);
        final String restricted;
        try {
            restricted = sql.simpleQuery("CDB$ROOT",
                    "select restricted from sys.v$pdbs where name = '" + pdbName.replace("'", "''") + "';").trim();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new UPG3009(e.getMessage());
        }
        if (!database.isDBOpened(pdbName, false, true) || !"NO".equalsIgnoreCase(restricted)) {
            throw new UPG3009(lang.txt("NCDB2PDB_PDB_NOT_OPEN", pdbName));
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        stop = true;
    }
}
