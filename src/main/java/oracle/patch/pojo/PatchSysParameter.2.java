package oracle.patch.pojo;

import oracle.commons.pojo.CommonParameter;

public enum PatchSysParameter implements CommonParameter
{
    /** Non-extendable sys parameters */
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),  //Seconds between heartbeats in steady
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"), //Number of tries in case of heartbeat failure
    SKIP_PREFIXUPS_DAY_LIMIT("skipPrefixupsDayLimit"),
    DB_FIXUP_ABORT_TIMER("dbFixupAbortTimer"),
    DB_GRP_ABORT_TIMER("dbGrpAbortTimer"),
    DB_CHECKS_ABORT_TIMER("dbCheckAbortTimer"),
    LSJ_NO_CONSOLE_TIMER("lsjNoConsoleTimer"),  // Maximum seconds the LSJ can remain open when there is no output
    MIN_CONFIG_THREADS("minConfigThreads"),
    RETRY_HTTP_CODES("retryHttpCodes"),  // HTTP codes for which a download attempt should be retried
    ;

    private final String name;

    PatchSysParameter(String paramName)
    {
        name = paramName;
    }

    @Override
    public String getParameterName()
    {
        return name;
    }
}
