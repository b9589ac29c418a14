/*
 * Shows a spinner progress bar labelled "RESTARTING" plus the entered command, stepping it from 0
 * to 100.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.commonx.utils.ux.ProgressBar;
import oracle.upgrade.autoupgrade.console.Cmd;

public final class Restart extends Cmd {
    private final String cmd;

    public Restart(String cmd) {
        this.cmd = cmd;
    }

    @Override
    public void execute() {
        String message = "RESTARTING " + this.cmd;
        ProgressBar pb = new ProgressBar(message, "SPIN");
        pb.start();
        try {
            // Runs 101 steps of 45 ms each, about 4.5 seconds, blocking the calling thread.
            for (int x = 0; x <= 100; x++) {
                pb.setProgress(x);
                Thread.sleep(45);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
