/*
 * Maps each status report type to the report that prints it. JOB and CONTAINER reports are tied to
 * one job, looked up by the number in the command. GENERAL and CONFIG reports cover the whole run,
 * and a job number that is not in the table gives a NoJobReport.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.Optional;
import java.util.regex.Matcher;

import oracle.commonx.console.cmds.status.Status;
import oracle.commonx.console.cmds.status.StatusReportType;
import oracle.commonx.console.cmds.status.container.NoJobReport;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.cmds.status.container.UpgradeJobContainer;
import oracle.upgrade.autoupgrade.console.cmds.status.job.UpgradeJobStatus;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The status command of the upgrade utility.
 */
public class UpgradeStatus extends Status<UpgradeConfig, UpgradeJob, UpgradeSysParameter, UpgradeSettings> {

    public UpgradeStatus(String cmd, UpgradeSettings settings) {
        super(cmd, settings);
    }

    @Override
    protected Optional<IReport> getReporter(StatusReportType type, Matcher matcher) {
        final boolean hasJobId = type == StatusReportType.JOB || type == StatusReportType.CONTAINER;
        // Group 1 of the matched command holds the job number only for these two types; the other
        // types get -1 and no job.
        final int jobId = hasJobId ? Integer.parseInt(matcher.group(1)) : -1;
        final UpgradeJob job = hasJobId ? AutoUpgradeMain.jobsTable.get(jobId) : null;

        // A number not in the jobs table returns a NoJobReport rather than an empty result, so the
        // user still gets an answer; returning here also keeps the SID lookup below from running
        // on a null job.
        if (hasJobId && job == null) {
            return Optional.of(new NoJobReport(jobId));
        }

        final UpgradeConfig config = hasJobId ? settings.findConfigFromSID(job.getOracleSid()) : null;

        final IReport report;
        switch (type) {
            case GENERAL:
                report = new UpgradeGeneralStatus(JobsReporter.getReporter(), settings, logger);
                break;
            case CONFIG:
                report = new UpgradeConfigStatus(settings, logger);
                break;
            case JOB:
                report = new UpgradeJobStatus(config, job, logger);
                break;
            case CONTAINER:
                // Group 2 names the container whose progress is shown.
                report = new UpgradeJobContainer(config, job, matcher.group(2), logger);
                break;
            // Any other type leaves the result empty.
            default:
                report = null;
        }
        return Optional.ofNullable(report);
    }
}
