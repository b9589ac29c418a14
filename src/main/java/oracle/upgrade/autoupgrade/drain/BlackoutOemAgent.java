/*
 * Puts the monitoring agent into a blackout as a drain step by calling Utilities.blackoutOemAgent
 * with a duration taken from the upgrade abort timer.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class BlackoutOemAgent extends BackBone implements DrainStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();
    @SuppressWarnings("unused")
    private final ExecuteSql sql;
    @SuppressWarnings("unused")
    private final ExecutionEnv env;
    private String errorMessage;
    private final int jobId;

    BlackoutOemAgent(UpgradeConfig upgcfg,
                     UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.jobId = jobId;
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
        sql = ExecuteSql.execFromSource(drainLogger, upgcfg);
        env = sql.getEnv();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("START"));
        // The integer setting is split into hours and leftover minutes, so it is treated as a
        // count of minutes: for example, 150 gives 2 hours and 30 minutes.
        int maxTime = UpgradeSettings.getInstance().sysIntParam(UpgradeSysParameter.DB_UPGRADE_ABORT_TIMER);
        int maxHours = maxTime / 60;
        int maxMinutes = maxTime % 60;
        try {
            Utilities.blackoutOemAgent(upgcfg, drainLogger,
                    maxHours, maxMinutes);
        } catch (CommonException e) {
            // The text is recorded before rethrowing so that getErrorMessage can report it. The
            // exception itself is converted generically by convertToUpgrade rather than wrapped in
            // a specific code.
            errorMessage = lang.txt("DRAIN_FAILED_DETAILS",
                    "blackoutOemAgent", e.getMessage());
            throw AutoUpgException.convertToUpgrade(e);
        }
        drainLogger.info(lang.entxt("END"));
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    @Override
    public String getMessage() {
        return lang.txt("BLACKOUT_OEM_AGENT_MSG");
    }

}
