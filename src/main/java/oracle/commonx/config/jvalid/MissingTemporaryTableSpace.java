package oracle.commonx.config.jvalid;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;

/**
 * The scripts the jobs run on the source database sort and build data in the temporary tablespace: the default
 * temporary tablespace of the database must exist and have temp files. A database that can't be reached is
 * left to the checks that need it.
 */
public final class MissingTemporaryTableSpace<CONFIG extends CommonConfig> extends AbstractValidable<CONFIG> {

    static final String DEFAULT_TEMP_QUERY = "select property_value from sys.database_properties "
            + "where property_name = 'DEFAULT_TEMP_TABLESPACE';";
    static final String TEMP_FILES_QUERY = "select count(*) from sys.dba_temp_files f, sys.database_properties p "
            + "where p.property_name = 'DEFAULT_TEMP_TABLESPACE' and f.tablespace_name = p.property_value;";

    private final UpgLogger logger;

    private MissingTemporaryTableSpace(UpgLogger logger) {
        this.logger = logger;
    }

    public static <CONFIG extends CommonConfig> MissingTemporaryTableSpace<CONFIG> newInstance(UpgLogger logger) {
        return new MissingTemporaryTableSpace<>(logger);
    }

    @Override
    public boolean appliesTo(CONFIG config, DeployMode depMode) {
        return depMode != null && depMode.databaseRequired() && !depMode.isUpgradeOrPostFixups();
    }

    @Override
    public boolean isValidSetup(CONFIG config, DeployMode depMode) {
        clearBrokenRule();
        final ExecuteSql sql = CommonDatabase.useSource(config, logger).getExecuteSql();
        final String tablespace = sql.simpleQueryNoError(DEFAULT_TEMP_QUERY);
        if (tablespace == null || tablespace.trim().isEmpty()) {
            // the database can't tell: not this rule's to report
            return true;
        }
        final String tempFiles = sql.simpleQueryNoError(TEMP_FILES_QUERY);
        if (tempFiles != null && tempFiles.trim().equals("0")) {
            setBrokenRule("MTT_NO_TEMP_FILES", tablespace.trim(), config.getSid());
            logger.error(messageEN);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("MTT_SUMMARY");
    }
}
