/*
 * Runs DBMS_PDB.EXPORTRMANBACKUP once as a drain step. In the unplug case it runs from the root
 * for the named container; otherwise it runs with no argument against the source. An SQL failure
 * becomes a UPG3000, and pulse runs only after success.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.Optional;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.drain.AltDrainKey;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;

/**
 * Exports the RMAN backup metadata of the source (DBMS_PDB.EXPORTRMANBACKUP) into its own
 * dictionary before it is described, so the backups taken before the conversion can be used with
 * the new PDB.
 */
public class ExportRmanBackup extends AbstractNonCDBToPDB implements DrainStep, AltDrainKey {

    public ExportRmanBackup(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // This name is used only in the log and error messages: the container name when
        // unplugging, otherwise the SID.
        final String source = isUnplugCase ? conName : upgcfg.getSID();
        upgLogger.info(lang.entxt("NCDB_EXPORT_RMAN", source));
        // Single quotes are doubled so the name stays one SQL literal; for example, O'X becomes
        // 'O''X'.
        final String statement = isUnplugCase
                ? String.format("exec dbms_pdb.exportrmanbackup('%s');", conName.replace("'", "''"))
                : "exec dbms_pdb.exportrmanbackup();";
        try {
            // The unplug case targets CDB$ROOT; otherwise no container is passed.
            getExecuteSql(false).quickSQL(isUnplugCase ? "CDB$ROOT" : null, statement);
        } catch (SQLException e) {
            throw new UPG3000(e, lang.entxt("NCDB_EXPORT_RMAN_FAILED", source, e.getMessage()));
        }
        pulse();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_EXPORT_RMAN_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public String getDrainStepKey(Container container) {
        // The Container argument is not used; the key depends only on the container name and is
        // lowercased, so PDB1 gives drainstep-exportrmanbackup-pdb1.
        return ("drainstep-exportrmanbackup-" + getNonCDBToPDBProperties().getConName()).toLowerCase();
    }
}
