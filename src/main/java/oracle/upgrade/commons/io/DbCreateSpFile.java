package oracle.upgrade.commons.io;

import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG5002;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * Creates the server parameter file of a single instance database in the default location of the
 * home the SQL session runs from, from the parameter file written for after the upgrade.
 */
public class DbCreateSpFile {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final Language lang = Language.getInstance();

    /**
     * @param uc             configuration of the database
     * @param logger         logger of the job
     * @param executeSql     SQL session of the home the file is created for
     * @param checkForErrors reader of the errors of the session output
     */
    public DbCreateSpFile(UpgradeConfig uc, UpgLogger logger, ExecuteSql executeSql, CheckForErrors checkForErrors) {
        this.uc = uc;
        this.logger = logger;
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
    }

    /**
     * Create spfile&lt;SID&gt;.ora in the dbs (database on Windows) directory of the home from the
     * after upgrade parameter file.
     *
     * @throws AutoUpgException when the statement fails or its output reports an error
     */
    public void createSpfileFromAfterPfile() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        final String dbs = Constants.IS_WINDOWS ? "database" : "dbs";
        final String spfile = Paths.get(executeSql.getEnv().getOracleHome(), dbs, "spfile" + uc.getSid() + ".ora").toString();
        final String sqlCode = SpFileUtils.spfileCreation(spfile, PFileLocation.getAfterPFileLocation(uc));
        logger.info(lang.entxt("LOG_ONE_VALUE", sqlCode));
        final String output;
        try {
            output = String.join(Constants.NEW_LINE, executeSql.quickSQL(sqlCode));
        } catch (SQLException e) {
            throw new UPG5002(e);
        }
        logger.info(lang.entxt("LOG_ONE_VALUE", output));
        final CheckForErrorsStatus status = checkForErrors.checkBuf(output);
        if (status.getStatus() != 0) {
            throw new UPG5002(new SQLException(status.getStatusReason()));
        }
        logger.info(lang.entxt("STOP"));
    }
}
