package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.Optional;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.schema.Database;

/**
 * Saves (or discards) the open state of the new PDB, so the CDB opens it as it is now when it
 * starts.
 */
public class SavePdbState extends AbstractNonCDBToPDB implements DrainStep {

    private final ExecutionEnv.SelectDB selectDB;
    private final boolean discard;

    /**
     * @param nonCDBToPDBProperties properties of the container
     * @param selectDB              the CDB holding the PDB
     * @param discard               true to discard the saved state instead of saving it
     */
    public SavePdbState(NonCDBToPDBProperties nonCDBToPDBProperties, ExecutionEnv.SelectDB selectDB,
                        boolean discard) {
        super(nonCDBToPDBProperties);
        this.selectDB = selectDB;
        this.discard = discard;
    }

    @Override
    public void action() throws AutoUpgException {
        final boolean targetCdb = selectDB == ExecutionEnv.SelectDB.TARGET_CDB;
        final String pdbName = targetCdb ? targetPdbName : getNonCDBToPDBProperties().getConName();
        final Database db = getDatabase(targetCdb);
        final String statement = String.format("alter pluggable database \"%s\" %s state %s;",
                pdbName, discard ? "discard" : "save", db.getAllInstances());
        upgLogger.info(lang.entxt("NCDB_SAVE_STATE", pdbName, statement));
        try {
            getExecuteSql(selectDB).quickSQL("CDB$ROOT", statement);
        } catch (SQLException e) {
            throw new UPG3000(e, lang.entxt("NCDB_SAVE_STATE_FAILED", pdbName, e.getMessage()));
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_SAVE_STATE_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
