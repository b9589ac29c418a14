package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

/**
 * State of a Windows service, as sc.exe reports it
 */
public enum ServiceState {
    RUNNING,
    STOPPED,
    NON_EXISTENT,
    UNKNOWN
}
