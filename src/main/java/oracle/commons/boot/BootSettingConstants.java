package oracle.commons.boot;

/**
 * Constants shared by both utilities from their start on.
 */
public final class BootSettingConstants {

    /**
     * Name the utilities show the user in their messages.
     */
    public static final String UTILITY_NAME = Utility.AUTOUPGRADE.getOfficialName();

    /**
     * Table where the invalid objects found before the fixups of a deployment are kept, so that
     * they can be told apart from the ones the upgrade leaves behind.
     */
    public static final String INVOBJ_TAB = "sys."
            + Utility.AUTOUPGRADE.getZipPrefix().toLowerCase() + "invalid_objects";

    private BootSettingConstants() {
    }
}
