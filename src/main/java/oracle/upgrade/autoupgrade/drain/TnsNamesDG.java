/*
 * Runs the post-upgrade TnsNames step as a drain step. The delegate is built once in the
 * constructor from the same config, logger and job id, and its executeStep is called unchanged.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.TnsNames;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class TnsNamesDG extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private String errorMessage;

    final TnsNames tnsNames;

    public TnsNamesDG(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        tnsNames = new TnsNames(uc, logger, jobId);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // Any AutoUpgException from the delegate passes straight through, because this class adds
        // no handling or logging.
        tnsNames.executeStep();
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_TNS_NAMES_WORK");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
