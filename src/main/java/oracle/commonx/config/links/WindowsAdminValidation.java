package oracle.commonx.config.links;

import java.util.Arrays;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * On Windows, the jobs that change a database create, change and remove its Windows service: the utility
 * must then run with the rights of an administrator (an elevated process, whose groups hold the high
 * mandatory level). Other systems, and the runs that change no database, skip the check.
 */
public final class WindowsAdminValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    /** Group the elevated processes of an administrator belong to (high mandatory level). */
    static final String HIGH_MANDATORY_LEVEL = "S-1-16-12288";

    private final Language lang = Language.getInstance();
    private final boolean isWindows;

    WindowsAdminValidation(boolean isWindows) {
        this.isWindows = isWindows;
    }

    public WindowsAdminValidation() {
        this(Constants.IS_WINDOWS);
    }

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        final DeployMode mode = gear.getDeployMode();
        if (!isWindows || mode == null || !mode.isDeploy() && !mode.isUpgradeOrPostFixups()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        final ExecuteProcess.ProcessResult groups = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger)
                .doCmds(Arrays.asList("whoami", "/groups"), false);
        if (!groups.wasSuccessful() || groups.getRawOutput() == null
                || !groups.getRawOutput().contains(HIGH_MANDATORY_LEVEL)) {
            logger.errorBoth("WAV_NOT_ADMIN", BootSettings.utilityName.get());
            throw new ConfigurationError(lang.txt("WAV_NOT_ADMIN", BootSettings.utilityName.get()));
        }
        nextLink(gear);
    }
}
