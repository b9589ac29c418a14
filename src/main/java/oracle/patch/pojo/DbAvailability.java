package oracle.patch.pojo;

public enum DbAvailability
{
    /**
     * Target database is expected to be OFFLINE during patching
     */
    OFFLINE,

    /**
     * Target database is expected to be ONLINE during patching
     */
    ONLINE

}
