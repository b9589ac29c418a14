package oracle.commons.boot;

import java.util.function.Supplier;

import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ExitCode;

/**
 * Starts a utility: makes its main object, which runs its start links, then runs its jobs.
 */
public final class CommonBoot {

    private CommonBoot() {
    }

    /**
     * @param mainSupplier makes the main object of the utility
     * @return how the utility ended
     */
    public static ExitCode startUtility(Supplier<? extends CommonMain<?, ?, ?>> mainSupplier) {
        final CommonMain<?, ?, ?> main;
        try {
            main = mainSupplier.get();
        } catch (BootStopRequest e) {
            // a start link did all the command line asked for
            return ExitCode.SUCCESS;
        } catch (ConfigurationError e) {
            StdUtil.errPrintln(e.getMessage());
            return ExitCode.ERROR;
        } catch (RuntimeException e) {
            StdUtil.errPrintln(Utilities.getRootMessage(e));
            return ExitCode.ERROR;
        }
        return main.run();
    }
}
