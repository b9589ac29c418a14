/*
 * Reports runtime facts for the console: the current time, minutes since start, hostname, CPU core
 * count and utility name. These are formatted through the DC_M1 English text, then logged and
 * printed.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;

public class HWInfo extends Cmd {

    private final UpgLogger logger;

    public HWInfo(UpgLogger logger) {
        this.logger = logger;
    }

    @Override
    public void execute() {
        Language lang = Language.getInstance();
        LocalDateTime time = LocalDateTime.now();
        // Only whole minutes are counted: a start at 10:00:50 and a current time of 10:02:30 give
        // 1.
        long upTime = Settings.getInstance().getStartTime().until(time, ChronoUnit.MINUTES);
        String hostname = Settings.getInstance().getHostname();
        String cpuCores = String.valueOf(Constants.CPU_CORES);

        // entxt keeps the log and console text identical; the time uses a 24-hour yyyy-MM-dd
        // HH:mm:ss pattern.
        String message = lang.entxt("DC_M1", time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), upTime, hostname,
            cpuCores, BootSettings.utilityName.get());
        logger.info(message);
        StdUtil.println(message);
    }
}
