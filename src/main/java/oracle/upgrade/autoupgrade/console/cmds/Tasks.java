/*
 * Lists every live thread of the JVM outside the system group as a table of id, name, state and
 * daemon flag, sorted by id and followed by a total.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * The tasks command: lists the threads the utility runs, with their state.
 */
public final class Tasks extends Cmd {
    private final Language lang = Language.getInstance();

    @Override
    public void execute() {
        final List<Thread> tasks = new ArrayList<>();
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread that has ended reports a null group, so the null check keeps it in the list
            // instead of failing; only groups named system, in any letter case, are left out.
            final boolean systemThread = thread.getThreadGroup() != null
                    && thread.getThreadGroup().getName().equalsIgnoreCase("system");
            if (!systemThread) {
                tasks.add(thread);
            }
        }
        // Sorting by id gives the same row order on each call for the same threads.
        tasks.sort(Comparator.comparing(Thread::getId));

        final TableBuilder<Thread> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("TB_ID"), Thread::getId);
        tableBuilder.addColumn(lang.txt("TB_NAME"), Thread::getName);
        tableBuilder.addColumn(lang.txt("TB_STATUS"), thread -> thread.getState().name());
        tableBuilder.addColumn(lang.txt("TB_DAEMON"), Thread::isDaemon);

        StdUtil.println(tableBuilder.createString(tasks) + System.lineSeparator()
                + lang.txt("TASKS_TOTAL", tasks.size()));
    }
}
