/*
 * Copies the wallet as a drain step by passing the upgrade config and drain logger to a new Wallet
 * on each execution and calling copyWallet.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class WalletCopy extends BackBone implements DrainStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger drainLogger;

    private final Language lang = Language.getInstance();

    public WalletCopy(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // The job id comes from the inherited job through getJob(), not from a copy of the
        // constructor argument.
        final Wallet wallet = new Wallet(
                upgcfg,
                drainLogger,
                this.getJob().getJobId());

        wallet.copyWallet();
    }

    @Override
    public String getMessage() {
        return lang.txt("WALLET_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        // Always empty, because failures surface only as exceptions from the Wallet calls.
        return Optional.empty();
    }

}
