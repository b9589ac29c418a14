/*
 * Lists the seven step kinds that SysUpdatesStepFactory.create builds.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

public enum SysUpdstesStepsEnum {
    AFTER_UPGRADE_RAC_SETUP,
    VALIDATE_PDB_STATUS,
    SET_PDB_SPECIFIC_PARAMS,
    DB_SHUTDOWN,
    WINDOWS_SERVICE_REMOVAL,
    WINDOWS_CREDENTIALS_REMOVAL,
    REMOVE_PFILES_AFTER_UPGRADE
}
