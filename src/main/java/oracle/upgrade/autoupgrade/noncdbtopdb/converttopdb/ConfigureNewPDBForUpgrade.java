/*
 * Opens the PDB just created in the target CDB in one of two modes, chosen by the configuration
 * flag for patching in normal mode. Either open call reports success as zero, and any other result
 * stops the step with a job error whose status message is set from its own cause.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.Optional;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4010;
import oracle.upgrade.autoupgrade.utils.errors.UPG4012;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Makes the PDB just created in the target CDB ready for the rest of the job: open in upgrade
 * mode when it is upgraded next, else open read write (patching in normal mode).
 */
public class ConfigureNewPDBForUpgrade extends AbstractNonCDBToPDB implements DrainStep {

    public ConfigureNewPDBForUpgrade(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // The database handle points at the target CDB and carries the stage name of the job, so
        // the open runs against the new PDB.
        final Database database = getDatabase(true);
        upgLogger.info(lang.entxt("NCDB_CONFIGURE_PDB", targetPdbName, upgcfg.isPatchingInNormalMode()));
        // Normal-mode patching needs the PDB open read write with logins allowed; every other case
        // takes the upgrade-mode open.
        if (upgcfg.isPatchingInNormalMode()) {
            if (database.dbOpenPdbInAnyMode(targetPdbName, DBStatus.OPEN, DBOpenMode.READ_WRITE,
                    DBLoginStatus.ALLOWED) != 0) {
                final UPG4010 upg4010 = new UPG4010();
                // The status message is filled before the throw, so the job status carries the
                // cause and not only the error code.
                upg4010.setStatusErrorMsg(upg4010.getCustomCause(false));
                throw upg4010;
            }
        } else if (database.dbOpenPdbForUpgrade(targetPdbName) != 0) {
            final UPG4012 upg4012 = new UPG4012();
            upg4012.setStatusErrorMsg(upg4012.getCustomCause(false));
            throw upg4012;
        }
        // Reached only when the open returned zero.
        pulse();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_CONFIGURE_PDB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
