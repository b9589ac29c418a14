package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the UNPLUGWORK (or NONCDBTOPDB) stage of a relocation: the databases relocated by the
 * CLONEPDB stage are PDBs of the target CDB already, with their keys imported; a relocated non-CDB
 * gets noncdb_to_pdb.sql, then each PDB is opened with its keys in use.
 */
public class ExecuteNonCDBToPDBUnplugRelocate extends ExecuteNonCDBToPDB {

    /**
     * @param uc     configuration of the job
     * @param stage  UNPLUGWORK or NONCDBTOPDB
     * @param logger job logger
     * @param jobId  job id
     */
    public ExecuteNonCDBToPDBUnplugRelocate(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
        super(uc, stage, logger, jobId);
    }

    @Override
    protected List<Container> containers() {
        final List<Container> containers = new ArrayList<>();
        for (ClonedDB clonedDB : uc.getClonedDBs()) {
            containers.add(clonedDB.getContainerOrElse(uc));
        }
        return containers;
    }

    @Override
    protected boolean isNonCDB(Container container) {
        final Optional<ClonedDB> clonedDB = uc.getClonedDBs().stream()
                .filter(db -> db.getContainer(uc).map(container::equals).orElse(false))
                .findFirst();
        return clonedDB.map(ClonedDB::isNonCDB).orElse(false);
    }

    @Override
    protected List<DrainStep> plugSteps(NonCDBToPDBProperties properties) {
        final List<DrainStep> steps = new ArrayList<>();
        steps.add(new OpenKeyStore(properties, ExecutionEnv.SelectDB.TARGET_CDB));
        return steps;
    }
}
