/*
 * Picks the report for a status command. Job and container reports need three things: the job id
 * from the first regex group, the job from the AutoPatchMain jobs table, and that job's
 * PatchConfig. General and config reports need none of them.
 */
package oracle.patch.console.cmds.status;

import java.util.Optional;
import java.util.regex.Matcher;

import oracle.commonx.console.cmds.status.Status;
import oracle.commonx.console.cmds.status.StatusReportType;
import oracle.commonx.console.cmds.status.container.NoJobReport;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.console.cmds.status.container.PatchJobContainer;
import oracle.patch.console.cmds.status.job.PatchJobStatus;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchSysParameter;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

public class PatchStatus extends Status<PatchConfig, PatchJob, PatchSysParameter, PatchSettings> {

    public PatchStatus(String cmd, PatchSettings settings) {
        super(cmd, settings);
    }

    @Override
    protected Optional<IReport> getReporter(StatusReportType type, Matcher matcher) {
        boolean hasJobId = type == StatusReportType.JOB || type == StatusReportType.CONTAINER;
        // -1 is never read for types without a job id; Integer.parseInt throws
        // NumberFormatException if group 1 is not a decimal int.
        int jobId = hasJobId ?  Integer.parseInt(matcher.group(1)) : - 1;
        PatchJob job =  hasJobId ?   ((AutoPatchMain)AutoPatchMain.getInstance()).jobsTable.get(jobId) : null;

        // An unknown id, such as job 42 when the table has no 42, yields a NoJobReport instead of
        // an error.
        if (hasJobId && job == null) {
            return Optional.of(new NoJobReport(jobId));
        }

        // A job whose config cannot be found throws IllegalArgumentException.
        PatchConfig config = hasJobId ? PatchUtilities.getPatchConfigFromJob(job)
                .orElseThrow(IllegalArgumentException::new) : null;

        IReport report ;
        switch (type) {
            case GENERAL:
                report = new PatchGeneralStatus(AutoPatchMain.getInstance().jobsReporter, settings, logger);
                break;
            case CONFIG:
                report = new PatchConfigStatus(settings, logger);
                break;
            case JOB:
                report = new PatchJobStatus(config, job, logger);
                break;
            case CONTAINER:
                // The container report also takes the second regex group.
                report = new PatchJobContainer(config, job, matcher.group(2), logger);
                break;
            // Any other type leaves report null, which Optional.ofNullable turns into an empty
            // result.
            default:
                report = null;
        }

        return Optional.ofNullable(report);
    }
}
