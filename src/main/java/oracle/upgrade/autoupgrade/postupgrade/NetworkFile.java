package oracle.upgrade.autoupgrade.postupgrade;

/**
 * Network and configuration files moved from the source home to the target home
 * after the upgrade. {@link #val()} gives the file name, or the file id for groups
 * of files.
 */
public enum NetworkFile
{
    SQLNET("sqlnet.ora"),
    TNSNAMES("tnsnames.ora"),
    LISTENER("listener.ora"),
    LDAP("ldap.ora"),
    DSI("dsi.ora"),
    FIPS("fips.ora"),
    DRDAAS("drdaas.ora"),
    ORANFSTAB("oranfstab"),
    ODBC("extproc.ora"),
    MGW("mgw.ora"),
    CONTEXT_FILES("ctx");

    private final String value;

    NetworkFile(String value)
    {
        this.value = value;
    }

    /**
     * @return the file name (or file id) this entry stands for
     */
    public String val()
    {
        return value;
    }
}
