package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * The database of a job must be open as the mode expects it: a primary database read write; a standby
 * database mounted or read only; in upgrade mode the database runs from the target home, started for the
 * upgrade (read write, migrate); for the post-upgrade fixups it is open read write in the target home. A database that
 * can't be reached is left to the checks that need it.
 */
public final class OpenDbInRightState<CONFIG extends CommonConfig> extends AbstractValidable<CONFIG> {

    private final UpgLogger logger;
    private final DeployMode depMode;

    private OpenDbInRightState(UpgLogger logger, DeployMode depMode) {
        this.logger = logger;
        this.depMode = depMode;
    }

    public static <CONFIG extends CommonConfig> OpenDbInRightState<CONFIG> newInstance(UpgLogger logger,
                                                                                        DeployMode depMode) {
        return new OpenDbInRightState<>(logger, depMode);
    }

    @Override
    public boolean appliesTo(CONFIG config, DeployMode mode) {
        final DeployMode effective = mode != null ? mode : depMode;
        return effective != null && effective.databaseRequired();
    }

    @Override
    public boolean isValidSetup(CONFIG config, DeployMode mode) {
        clearBrokenRule();
        final DeployMode effective = mode != null ? mode : depMode;
        final CommonDatabase<CONFIG> db = effective.isUpgradeOrPostFixups()
                ? CommonDatabase.useTarget(config, logger) : CommonDatabase.useSource(config, logger);
        final Optional<DBOpenMode> openMode = db.queryDbOpenMode();
        if (!openMode.isPresent()) {
            return true;
        }
        final boolean valid;
        if (effective.isUpgrade()) {
            valid = openMode.get() == DBOpenMode.MIGRATE || openMode.get() == DBOpenMode.READ_WRITE;
        } else if (effective.isUpgradeOrPostFixups() || config.getDbRole() == null
                || config.getDbRole() == DatabaseRole.PRIMARY) {
            valid = openMode.get() == DBOpenMode.READ_WRITE;
        } else {
            valid = openMode.get() == DBOpenMode.MOUNTED || openMode.get().isReadOnly();
        }
        if (!valid) {
            setBrokenRule("ODB_WRONG_OPEN_MODE", config.getSid(), openMode.get().getColumnVal(),
                    effective.userDeployMode().name());
            logger.error(messageEN);
        }
        return valid;
    }

    @Override
    public String validationSummary() {
        return lang.txt("ODB_SUMMARY");
    }
}
