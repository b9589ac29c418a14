/*
 * Runs the SQL*Net work of the drain phase by handing it to a SqlNet object built in the
 * constructor, which gives it the same config, logger and job id. executeStep does no work of its
 * own beyond that call.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.SqlNet;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class SQLNetDG extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private String errorMessage;
    /**
     * Created once per instance, so each executeStep call reuses the same SqlNet object.
     */
    final SqlNet sqlNet;

    /**
     * @param uc
     *            UpgradeConfig
     * @param logger
     *            UpgLogger
     * @param jobId
     *            integer number
     */
    public SQLNetDG(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.sqlNet = new SqlNet(uc, logger, jobId);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // Any failure comes straight out of SqlNet as an AutoUpgException; nothing is caught or
        // logged here.
        sqlNet.executeStep();
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_SQLNET_WORK");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
