package oracle.upgrade.autoupgrade.dbchecks.pc;

/**
 * Attributes of the turbo mode of the {@link ProactiveExecutor}: the job context key that flags
 * that the executor runs at its full number of threads.
 */
public enum TurboAttr {
    /**
     * Job context key set once the turbo mode is on
     */
    TurboKey
}
