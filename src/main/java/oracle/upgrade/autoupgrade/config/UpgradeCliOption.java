package oracle.upgrade.autoupgrade.config;

import oracle.commons.config.CliOption;
import oracle.commons.helpers.Utilities;

/**
 * The command line options of the upgrade utility: those of {@link CliOption} and the upgrade's own,
 * as static fields; the class is never instantiated.
 */
public final class UpgradeCliOption extends CliOption {

    /**
     * Pre-upgrade checks and fixups of one database, described by comma separated {@code <name>=<value>}
     * entries instead of a configuration file.
     */
    public static final CliOption PREUPGRADE = new UpgradeCliOption("preupgrade", Arg.REQUIRED, "CLI_OPT_PREUPGRADE");

    private UpgradeCliOption(String val, Arg arg, String descriptionKey) {
        super(val, arg, descriptionKey);
    }

    /**
     * @return all options of the upgrade utility, the common ones first
     */
    public static CliOption[] values() {
        return Utilities.getStaticFields(UpgradeCliOption.class, CliOption.class, CliOption[]::new);
    }
}
