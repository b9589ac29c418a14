package oracle.upgrade.autoupgrade.boot;

import oracle.commons.boot.CommonBoot;
import oracle.commons.helpers.Utilities;
import oracle.commonx.utils.pojos.ExitCode;

/**
 * This class holds the main() method used as the entry-point of the AutoUpgrade job
 * application.
 */
public class Boot {
    /**
     * Hidden constructor.
     */
    private Boot() {
    }

    /**
     * Entry point method.
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        final ExitCode exitCode = CommonBoot.startUtility(() -> AutoUpgradeMain.newInstance(args));
        Utilities.exitJVM(exitCode);
    }
}
