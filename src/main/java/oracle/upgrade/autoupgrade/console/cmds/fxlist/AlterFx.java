/*
 * Changes the run setting of one fix-up in one container of a job. report() finds the job in the
 * shared AutoUpgradeMain.jobsTable and fetches the container's fix_ups_list. It finds the entry by
 * check name, ignoring case, and replaces it with a copy that differs only in its FxRun value. It
 * then asks JobsMonitor to write a checkpoint. An unknown job, a missing list or entry, an unknown
 * run value or an unchanged value each return a localized message instead of throwing.
 */
package oracle.upgrade.autoupgrade.console.cmds.fxlist;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AlterFx
        implements IReport {
    private final Language lang = Language.getInstance();
    private final int jobId;
    private final String conName;
    private final String fixUpName;
    private final String run;

    private final UpgLogger logger;

    public AlterFx(final String jobId, final String conName, final String fixUpsName, final String run,
            final UpgLogger logger) {
        // Integer.parseInt throws NumberFormatException for a job number too large for an int;
        // FxList only passes digits here.
        this.jobId = Integer.parseInt(jobId);
        this.conName = conName;
        // Both are upper-cased with an English locale so the result does not depend on the default
        // locale; the name is still matched ignoring case, and its upper-cased form appears in the
        // replies.
        this.fixUpName = fixUpsName.toUpperCase(Locale.ENGLISH);
        this.run = run.toUpperCase(Locale.ENGLISH);
        this.logger = logger;
    }

    @Override
    public String report() {
        if (!AutoUpgradeMain.jobsTable.containsKey(this.jobId)) {
            return this.lang.txt("CSJS_M1", this.jobId);
        }
        logger.info(lang.entxt("START"));
        final UpgradeJob job = AutoUpgradeMain.jobsTable.get(this.jobId);
        final Optional<List<FxEntry<Stage>>> opcFxList = job.getFromDB(this.conName, ContextValues.fix_ups_list);
        if (!opcFxList.isPresent()) {
            return this.lang.txt("FX_M8");
        }
        final List<FxEntry<Stage>> entries = opcFxList.get();
        final Optional<FxEntry<Stage>> opcFixUp =
                entries.stream()
                        .filter(fxEntry -> fxEntry.getCheckName().compareToIgnoreCase(this.fixUpName) == 0)
                        .findFirst();
        if (!opcFixUp.isPresent()) {
            return this.lang.txt("FX_M9", this.fixUpName);
        }
        final FxEntry<Stage> oldFxEntry = opcFixUp.get();
        try {
            // FxRun.valueOf throws IllegalArgumentException when the upper-cased text names no
            // constant, and the catch turns that into FX_M10.
            final FxRun newFxRun = FxRun.valueOf(this.run);
            // Asking for the value the entry already has changes nothing and writes no checkpoint.
            if (oldFxEntry.getRunFix() == newFxRun) {
                return this.lang.txt("FX_M11");
            }
            final FxEntry<Stage> newFxEntry =
                    FxEntry
                            .newInstance(oldFxEntry.getCheckName(), oldFxEntry.getStage(),
                                    oldFxEntry.getFixupAvailable(),
                                    newFxRun, oldFxEntry.getSeverity());
            // Removing the old entry and appending the copy moves it to the end of the list;
            // listings sort by check name, so what is shown keeps its order.
            entries.remove(oldFxEntry);
            entries.add(newFxEntry);
            // The checkpoint is taken only after the list has been changed.
            JobsMonitor.getInstanceOrElse().createCheckPoint();
            logger.info(lang.entxt("END"));
            return this.lang.txt("FX_M13", this.fixUpName);
        } catch (final IllegalArgumentException e) {
            return this.lang.txt("FX_M10");
        }
    }
}
