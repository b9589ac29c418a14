/*
 * Pauses a non-CDB conversion that has standby PDBs right after the redo flush, so the standbys
 * can be handled by hand, and lets it pass once resumed. It reads the stage PerformDescribe left
 * in the job cache. On STOP it prints the SCN and standby list, writes them to scn.json, saves
 * RESULT and aborts the job. On RESULT or CONTINUE it saves CONTINUE and reports the manual step
 * done.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Path;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commonx.io.StdUtil;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.UPG2004;
import oracle.upgrade.autoupgrade.utils.errors.UPG2005;

/**
 * Stops the job after the redo flush so the standby databases can be handled
 * manually, and continues once the job is resumed.
 */
public class ReuseASMDataFiles extends AbstractNonCDBToPDB implements DrainStep {

    public ReuseASMDataFiles(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void executeStep() throws CommonException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.entxt("FLUSH_MANUAL_MESSAGE");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public void action() throws CommonException {
        // Same test as requiredFlush in PerformDescribe, so the cached stage is expected exactly
        // when that flush ran.
        final boolean isReuseRequired = !upgcfg.getStandbyPdbSet().isEmpty()
                && (upgcfg.getWorkOption().isNonCDBConverison());
        // reuse is not required, just return
        if (!isReuseRequired) {
            return;
        }
        Optional<ReuseDataFileStage> reuseOption = getFromCache(ContextValues.stopAutoUpgrade);
        // A missing stage means the flush step never recorded one, so the step fails with UPG2004.
        if (!reuseOption.isPresent()) throw new UPG2004(lang.entxt("FLUSH_OPTIONAL_EMPTY", this.job.getJobId()));
        final ReuseDataFileStage reuseDataFileStage = reuseOption.get();

        // we just finished to print the message, do not ask again
        if (reuseDataFileStage == ReuseDataFileStage.RESULT
                || reuseDataFileStage == ReuseDataFileStage.CONTINUE) {
            // On the run after resume the stage is RESULT, and it becomes CONTINUE so later runs
            // pass straight through.
            this.saveToCache(ContextValues.stopAutoUpgrade, ReuseDataFileStage.CONTINUE);
            logger.info(lang.txt("FLUSH_MANUAL_STEP_COMPLETED", this.job.getJobId()));
            final String string = lang.txt("FLUSH_MANUAL_STEP_DONE", this.job.getJobId());
            StdUtil.println(string);
        } else {
            Optional<String> stringOptional = getFromCache(ContextValues.dg_scn);
            if (stringOptional.isPresent()) {
                final String scn = stringOptional.get();
                final StringBuilder standbyDetails = new StringBuilder();
                // we build the list of standby in case the file non in place
                if (upgcfg.getStandbyDbList().isEmpty()) {
                    standbyDetails.append(lang.txt("FLUSH_MANUAL_ENTRY_NO_DETAIL", scn)).append(Constants.NEW_LINE);
                } else {
                    for (String database : upgcfg.getStandbyDbList()) {
                        final String detail = lang.txt("FLUSH_MANUAL_ENTRY", database, scn);
                        standbyDetails.append(detail).append(Constants.NEW_LINE);
                    }
                }
                // add final details of the step
                final String databaseName = "scn.json";
                // scn.json lands in the current stage directory, and the printed message shows its
                // path.
                final Path path = upgcfg.getPath(this.getJob().getStage().getDirectory()).resolve(databaseName);
                Utilities.writeJsonToFile(path, this.getJson(scn), logger);
                final String string = lang.txt("FLUSH_MANUAL_STEP", scn, upgcfg.getSID(), standbyDetails, path, this.job.getJobId());
                StdUtil.println(string);
                // remember the result was printed and stop the job
                this.saveToCache(ContextValues.stopAutoUpgrade, ReuseDataFileStage.RESULT);
                throw new UserAbortRequest();
            } else {
                // A stage other than RESULT or CONTINUE with no cached SCN fails with UPG2005.
                throw new UPG2005(lang.entxt("SCN_OPTIONAL_EMPTY", this.job.getJobId()));
            }
        }
    }

    /**
     * Standby names are joined with commas: SB1 and SB2 give "SB1,SB2", and an empty list gives an
     * empty string.
     */
    private JsonObject getJson(String scn) {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("job", this.job.getJobId());
        builder.add("standbys", String.join(",", this.upgcfg.getStandbyDbList()));
        builder.add("scn", scn);
        return builder.build();
    }
}
