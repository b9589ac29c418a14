/*
 * Prints the restore queue as a job id and status table, ordered by job id, with a total row count
 * below. When the queue is empty, only a single message is printed.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.RestoreObj;

public final class Lsr extends Cmd {
    /**
     * Restore tasks keyed by job id, with the current state of each.
     */
    private final Map<Integer, TaskState> restoreQueue;
    private final Language lang = Language.getInstance();

    public Lsr(final Map<Integer, TaskState> restoreQueue) {
        this.restoreQueue = restoreQueue;
    }

    @Override
    public void execute() {
        if (this.restoreQueue.size() == 0) {
            StdUtil.println(this.lang.entxt("RQ_NOTHING"));
            return;
        }

        // Initialize tableBuilder
        final TableBuilder<RestoreObj> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(this.lang.txt("TB_JOBID"), RestoreObj::getJobId);
        tableBuilder.addColumn(this.lang.txt("TB_STATUS"), RestoreObj::getStatus);

        final List<RestoreObj> objList = new ArrayList<>();
        // Each entry becomes a row holding its key and the name() of its state; for example, key
        // 101 with a state constant FINISHED gives 101 | FINISHED.
        for (final Map.Entry<Integer, TaskState> e : this.restoreQueue.entrySet()) {
            objList.add(new RestoreObj(e.getKey(), e.getValue().name()));
        }

        // Sorting makes the output order independent of the map type passed in.
        objList.sort(Comparator.comparing(RestoreObj::getJobId));

        StdUtil.println(
                tableBuilder.createString(objList) + System.lineSeparator()
                + this.lang.entxt("RQ_TOTAL", objList.size())
                );
    }
}
