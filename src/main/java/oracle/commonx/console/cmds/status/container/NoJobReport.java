package oracle.commonx.console.cmds.status.container;

import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * The responsibility of the <code>NoJobReport</code> is to cover the cases where the user is trying
 * to get a report about a job that is not matching any of the executing jobs.
 */
public class NoJobReport implements IReport {

    // Reference of the requested job.
    private final int jobid;
    // Default language instance.
    private final Language lang = Language.getInstance();

    /**
     * Construct the <code>NoJobReport</code> object for the requested job id.
     * @param jobid the requested job id.
     */
    public NoJobReport(int jobid) {
        this.jobid = jobid;
    }

    /**
     * Display a concise message that the job id can not be found.
     */
    @Override
    public String report() {
        if(Automatic.getInstance().isActive()) {
            Automatic.getInstance().setStatusReady(false);
            Automatic.getInstance().stopNow();
        }
        return lang.txt("CSJS_M1",jobid);
    }

}
