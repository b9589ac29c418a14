package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

/**
 * Start option of srvctl for the instances (its -o value)
 */
public enum OpenModeSrvctl {
    /**
     * No start option, srvctl uses the default
     */
    NONE(""),
    /**
     * Instances are started mounted
     */
    MOUNT("mount"),
    /**
     * Instances are started open
     */
    OPEN("open");

    private final String mode;

    OpenModeSrvctl(String mode) {
        this.mode = mode;
    }

    /**
     * @return the value given to srvctl after -o
     */
    public String getMode() {
        return mode;
    }
}
