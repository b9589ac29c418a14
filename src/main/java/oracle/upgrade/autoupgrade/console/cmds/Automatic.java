/*
 * Singleton that keeps re-running the lsj or status console command on a timer while auto-refresh
 * is requested with -a. startLsj and startStatus take the interval from the command's last token,
 * cut off the -a part and schedule a fixed-rate task on a new named Timer that fires immediately.
 * stopNow cancels that timer. validateSeconds allows a default of 7 seconds or an explicit value
 * from 7 to 1199, and returns 0 to reject. statusReady is a public flag that decides whether the
 * refresh notice follows each status run.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.commons.config.Settings;
import oracle.commonx.console.cmds.status.Status;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.Stoppable;

public class Automatic implements Stoppable {

    private final Language lang = Language.getInstance();
    /**
     * stopNow acts only on the timer stored here.
     */
    private Timer timer = null;
    private static Automatic automatic = null;
    private boolean active = false;
    public boolean statusReady = true;

    private Automatic() {
    }

    /**
     * Synchronized lazy creation, so concurrent callers always share one instance.
     */
    public static synchronized Automatic getInstance() {
        if (automatic == null) {
            automatic = new Automatic();
        }
        return automatic;
    }

    public void startLsj(final String cmd) {
        final int seconds = validateSeconds(cmd);
        // Zero means validateSeconds already printed why the value was rejected; nothing is
        // scheduled and active is left unchanged.
        if (seconds == 0) {
            return;
        }

        /**
         * We need to specify the cmd that we write in the console without the number of seconds
         */
        final String cmdWithoutArgument = cmd.substring(0, cmd.indexOf("-a"));

        // For "lsj -a 30" the stripped command is "lsj " with its trailing space kept. startStatus
        // cuts one character more, so "status -a 30" becomes "status".
        timer = new Timer("Automatic_lsj");
        // The period is converted to milliseconds, so 30 seconds gives 30000. The initial delay of
        // 0 runs the first refresh right away.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // With no jobs yet this run is skipped, but the timer keeps firing and checks
                // again next period.
                if (JobsReporter.reporter.getAllJobs().size() == 0) {
                    return;
                }
                final Lsj<?> lsj = new Lsj<>(cmdWithoutArgument, JobsReporter.reporter);
                lsj.execute();
                // The refresh notice is printed only in console mode.
                if (Settings.getInstance().isConsole()) {
                    StdUtil.println(lang.txt("AUTOMATIC_3", "lsj",
                        seconds));
                }
            }

        }, 0, TimeUnit.SECONDS.toMillis(seconds));
        active = true;
    }

    public void startStatus(final String cmd, Function<String, Status<?, ?, ?, ?>> statusSupplier) {
        // statusReady is reset to true on every call, even when the interval is then rejected.
        statusReady = true;
        final int seconds = validateSeconds(cmd);
        if (seconds == 0) {
            return;
        }

        /**
         * We need to specify the cmd that we write in the console without the number of seconds
         */
        final String cmdWithoutArgument = cmd.substring(0, cmd.indexOf("-a") - 1);

        timer = new Timer("Automatic_status");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final Status<?, ?, ?, ?> status = statusSupplier.apply(cmdWithoutArgument);
                status.execute();
                // This reads the singleton field rather than this, but they are the same object
                // because the private constructor is only reached through getInstance.
                if (automatic.isStatusReady()) {
                    StdUtil.println(lang.txt("AUTOMATIC_3", "status",
                        seconds));
                }
            }

        }, 0, TimeUnit.SECONDS.toMillis(seconds));
        active = true;
    }

    public int validateSeconds(String cmd) {
        final int TIME_BY_DEFAULT = 7;
        final int MAX_TIME_LAPSE = 1200;
        int seconds;
        // The interval is always the last space-separated token. "lsj -a" gives 7 and "lsj -a 30"
        // gives 30. "lsj -a 5" and "lsj -a 1200" both give 0 with AUTOMATIC_2, and "lsj -a x"
        // gives 0 with AUTOMATIC_1.
        String[] parts = cmd.split(" ");
        String time = parts[parts.length - 1];
        if (time.equals("-a")) {
            return TIME_BY_DEFAULT;
        }
        try {
            seconds = Integer.parseInt(time);
        } catch (NumberFormatException e) {
            StdUtil.println(lang.txt("AUTOMATIC_1"));
            return 0;
        }

        if (seconds < TIME_BY_DEFAULT || seconds >= MAX_TIME_LAPSE) {
            StdUtil.println(lang.txt("AUTOMATIC_2"));
            return 0;
        }
        return seconds;
    }

    public boolean validateEntryForNoConsole(final String strNum) {
        // The whole string must match: "lsj -a 15" passes, while "lsj -a" without a number or "lsj
        // -a 15" with two spaces fails. The pattern is compiled on every call.
        final Pattern pattern = Pattern.compile("lsj -a \\d+");
        return pattern.matcher(strNum).matches();
    }

    @Override
    public void stopNow() {
        if (timer == null) {
            return;
        }
        // cancel stops all future runs and purge drops the cancelled tasks from the timer's queue;
        // the reference is kept, so a later stopNow just cancels again.
        timer.cancel();
        timer.purge();
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setStatusReady(boolean statusReady) {
        this.statusReady = statusReady;
    }

    public boolean isStatusReady() {
        return statusReady;
    }
}
