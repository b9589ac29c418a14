package oracle.upgrade.autoupgrade.boot;

import java.util.Arrays;

import oracle.commons.boot.CommonBoot;
import oracle.commons.helpers.Utilities;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.patch.boot.PatchBoot;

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
        if (args.length > 0 && "-patch".equals(args[0])) {
            PatchBoot.main(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        final ExitCode exitCode = CommonBoot.startUtility(() -> AutoUpgradeMain.newInstance(args));
        Utilities.exitJVM(exitCode);
    }
}
