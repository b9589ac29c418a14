package oracle.patch.pojo;

/**
 * Abstraction layer for managing the user under which installation is done
 */
public enum InstallAccount
{
    /**
     * Installation is done with Oracle Home owner built-in user
     */
    BUILT_IN,

    /**
     * Installation is done with a user specified using oracle.config.user
     */
    USER,

    /**
     * Installation is done using virtual installer
     */
    VIRTUAL
}
