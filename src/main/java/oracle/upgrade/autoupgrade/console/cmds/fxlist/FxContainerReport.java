/*
 * Builds the fix-up listing for one named container of a job as a precheck section followed by a
 * postcheck section. Each section is FxListUtils output for that container and stage. The
 * container name is used as typed and is not checked against the job's configuration.
 */
package oracle.upgrade.autoupgrade.console.cmds.fxlist;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FxContainerReport
        implements IReport {
    private final Language lang = Language.getInstance();
    private final int jobId;
    private final String conName;

    private final UpgLogger logger;

    public FxContainerReport(final String jobId, final String container, final UpgLogger logger) {
        this.conName = container;
        this.jobId = Integer.parseInt(jobId);
        this.logger = logger;
    }

    @Override
    public String report() {
        // An unknown job id returns CSJS_M1 and nothing else is built.
        if (!AutoUpgradeMain.jobsTable.containsKey(this.jobId)) {
            return this.lang.txt("CSJS_M1", this.jobId);
        }
        logger.info(lang.entxt("START"));

        final StringBuilder sb = new StringBuilder();
        final UpgradeJob job = AutoUpgradeMain.jobsTable.get(this.jobId);
        sb.append(this.lang.txt("FX_M1", this.jobId)).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        sb.append(fixUpsList(job, Stage.PRECHECKS));
        sb.append(this.lang.txt("FX_M2", this.jobId)).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        sb.append(fixUpsList(job, Stage.POSTCHECKS));

        logger.info(lang.entxt("END"));
        return sb.toString();
    }

    private StringBuilder fixUpsList(final UpgradeJob job, final Stage stage) {
        logger.info(lang.entxt("START"));

        final StringBuilder sb = new StringBuilder();
        // The same container is processed for both stages; FxListUtils keeps only the entries of
        // the stage asked for, or writes the FX_M4 line when the job has no fix-up list under that
        // name.
        FxListUtils.processContainer(sb, this.conName, stage, this.logger, job);

        logger.info(lang.entxt("END"));
        return sb;
    }
}
