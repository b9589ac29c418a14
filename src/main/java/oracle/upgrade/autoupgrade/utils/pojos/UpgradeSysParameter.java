/*
 * Enumerates tunable system parameters, each paired with the property name that getParameterName
 * returns through CommonParameter.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.commons.pojo.CommonParameter;

/**
 * System parameters with their property names.
 */
public enum UpgradeSysParameter implements CommonParameter {

    DB_UPGRADE_FATAL_ERRORS("dbUpgradeFatalErrors"),
    SYSTEM_CHECKS_ORACLE_HOME_REQ_SPACE("systemChecksOracleHomeReqSpace"),
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"),
    SYSTEM_CHECKS_MIN_CPU_IDLE_PCT("systemChecksMinCpuIdlePct"),
    SYSTEM_CHECKS_MIN_FREE_MEM_PCT("systemChecksMinFreeMemPct"),
    SYSTEM_CHECKS_MIN_FREE_SWAP_PCT("systemChecksMinFreeSwapPct"),
    DB_UPGRADE_DURATION_TIMER("dbUpgradeDurationTimer"),
    DB_UPGRADE_WAKEUP_TIMER("dbUpgradeWakeupTimer"),
    DB_PATCH_DURATION_TIMER("dbPatchDurationTimer"),
    DB_PATCH_WAKEUP_TIMER("dbPatchWakeupTimer"),
    SKIP_PREFIXUPS_DAY_LIMIT("skipPrefixupsDayLimit"),
    DB_GRP_ABORT_TIMER("dbGrpAbortTimer"),
    /**
     * The property name uses singular "Check" ("dbCheckAbortTimer"), so lookups must use that
     * string rather than one derived from the constant.
     */
    DB_CHECKS_ABORT_TIMER("dbCheckAbortTimer"),
    DB_FIXUP_ABORT_TIMER("dbFixupAbortTimer"),
    DB_UPGRADE_ABORT_TIMER("dbUpgradeAbortTimer"),
    DB_POST_UPGRADE_ABORT_TIMER("dbPostUpgradeAbortTimer"),
    LSJ_NO_CONSOLE_TIMER("lsjNoConsoleTimer")
    ;

    /**
     * The built-in name() still returns the constant, such as DB_GRP_ABORT_TIMER, while
     * getParameterName returns "dbGrpAbortTimer".
     */
    private final String name;

    UpgradeSysParameter(String name) {
        this.name = name;
    }

    @Override
    public String getParameterName() {
        return name;
    }
}
