package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Optional;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.windows.credentials.WindowsCredentialsDeleter;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Removes the Windows credential file of one job (a file of its own, named after its SID) once the
 * job is done with it, when the configuration asks for it.
 */
public final class WindowsLocalCredentialsDeleter extends WindowsCredentialsDeleter<UpgradeConfig> {

    private final UpgradeConfig uc;
    private final int jobId;

    /**
     * @param uc     configuration of the job
     * @param jobId  job id
     * @param logger logger
     */
    public WindowsLocalCredentialsDeleter(final UpgradeConfig uc, final int jobId, final UpgLogger logger) {
        super(logger);
        this.uc = uc;
        this.jobId = jobId;
    }

    @Override
    protected Optional<UpgradeConfig> validateDeletion() {
        logger.info(lang.entxt("START"));
        final UpgradeSettings settings = UpgradeSettings.getInstance();
        final boolean credentialDeletionMode = settings.getDepMode().isDeploy()
                || settings.getDepMode().isUpgrade()
                || settings.isSystemRestore();
        if (!credentialDeletionMode) {
            logger.info(lang.entxt("RLWC_NOT_DEPLOY", BootSettingConstants.UTILITY_NAME));
            return Optional.empty();
        }
        // A file shared by the jobs (the global one) is left to the end of the run
        if (!Utilities.isWinCredLocal(uc)) {
            logger.info(lang.entxt("RLWC_NO_CONFIG_FOUND"));
            return Optional.empty();
        }
        if (!uc.isDeleteWinCredentialFile()) {
            logger.info(lang.entxt("RLWC_NOT_REMOVE_FILE", BootSettingConstants.UTILITY_NAME));
            return Optional.empty();
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", jobId, uc.getWinCredential()));
        logger.info(lang.entxt("END"));
        return Optional.of(uc);
    }
}
