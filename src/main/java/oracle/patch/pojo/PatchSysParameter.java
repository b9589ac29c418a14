package oracle.patch.pojo;

import oracle.commons.pojo.CommonParameter;

/**
 * Enum of system level parameter names. The names are used 
 * at runtime to dynamically retrieve parameter values. Always
 * begin name with the component using the value.
 */
public enum PatchSysParameter implements CommonParameter {

    /** Non-extendable sys parameters */

    /**
     * The time allotted to the task that provides updates
     * to interested parties
     */
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),  //Seconds between heartbeats in steady

    /**
     * The number of allotted retries to the task that provides update 
     */
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"), //Number of tries in case of heartbeat failure

    /*
     * Skip Prefixups if bundle date is older than the oracle Home by days
     */
    SKIP_PREFIXUPS_DAY_LIMIT("skipPrefixupsDayLimit"),

    /**
     * Stores the timeout for any FixUpTask that is execured
     * on standalone database
     */
    DB_FIXUP_ABORT_TIMER("dbFixupAbortTimer"),

    /**
     * Stores the timeout for any GroupTask that is execured
     * on standalone database
     */
    DB_GRP_ABORT_TIMER("dbGrpAbortTimer"),

    /**
     * Stores the timeout for any check tasks that are executed
     * on standalone database
     */
    DB_CHECKS_ABORT_TIMER("dbCheckAbortTimer"),

    /**
     * Number of minutes to wait before throwing an exception
     * about not finding a console
     */
    LSJ_NO_CONSOLE_TIMER("lsjNoConsoleTimer"),  // Maximum seconds the LSJ can remain open when there is no output

    /**
     * Number of Fixup threads to spin up for Hosts in a Config Job
     */
    MIN_CONFIG_THREADS("minConfigThreads"),

    /**
     * Retryable HTTP response codes
     */
    RETRY_HTTP_CODES("retryHttpCodes");  // HTTP codes for which a download attempt should be retried

    private final String name;

    /**
     * Enum constructor to define the name associated with each above types.
     */
    PatchSysParameter(String name) {
        this.name = name;
    }

    /**
     * Retrieves the key needed to retrieve the parameter associated with this enum type.
     *
     * @return The name of the key linked to the parameter.
     */
    @Override
    public String getParameterName() {
        return this.name;
    }
}
