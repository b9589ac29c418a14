/*
 * Lists the keys of the tools' resources, such as messages, parameters and release constants.
 */
package oracle.commons.pojo;

public enum ResourceKey {
    BUILD_INFO,
    CHECK_MESSAGES,
    COMPONENTS,
    ORACLE_USER_ROLES,
    PARAMETERS,
    PFILE_CHANGES,
    RELEASE_CONSTANTS
}
