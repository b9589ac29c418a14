/*
 * Prints the command history sorted by index, marking the entry equal to gIdx. An empty history
 * prints C_EMPTY_HIST instead.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;

public final class Hist extends Cmd {
    private final Language lang = Language.getInstance();
    private final Map<Integer, String> history;
    private final int gIdx;

    public Hist(final Map<Integer, String> history, final int gIdx) {
        this.history = history;
        this.gIdx = gIdx;
    }

    @Override
    public void execute() {
        if (history.size() == 0) {
            StdUtil.println(lang.entxt("C_EMPTY_HIST"));
            return;
        }

        final List<Integer> list = new ArrayList<>(history.keySet());
        Collections.sort(list);
        StringBuilder message = new StringBuilder();
        for (final int idx : list) {
            // With history {1:"lsj", 2:"status"} and gIdx 2 this prints " 1  -> lsj" then "[2] ->
            // status". For single-digit indexes both forms are seven characters wide, so the
            // arrows line up.
            if (idx == gIdx) {
                message.append("[").append(idx).append("] -> ").append(history.get(idx)).append(Constants.NEW_LINE);
            } else {
                message.append(" ").append(idx).append("  -> ").append(history.get(idx)).append(Constants.NEW_LINE);
            }
        }
        // History is non-empty here, so the message always ends with a separator. Its last
        // character is removed because println adds its own line end.
        StdUtil.println(message.deleteCharAt(message.length() -1).toString());
    }
}
