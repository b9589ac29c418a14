package oracle.commonx.console.cmds.status;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Nothing;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * This class is in charge to implement the status command entry point for the cmd: status -job, and status -config.
 * Theses commands have the sub-responsibilities to responds to the user's questions.
 * 
 * @param <CONFIG> extends {@link CommonConfig} is the object that holds the user-defined configuration parameters.
 * @param <JOB> extends {@link CommonJob} is the object that holds information of a given job.
 * @param <SYSTEM_PARAMETER> extends {@link CommonParameter} is the object that holds the system parameter information of a given
 * job.
 * @param <SETTINGS> extends {@link CommonSettings} is the object that encapsulates the reference of the jobs and 
 * configuration table files.
 */
public abstract class Status<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>, SYSTEM_PARAMETER extends CommonParameter , SETTINGS extends CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB>> extends Cmd {
    
    // Reference of the user-specified configurations.
    protected final SETTINGS settings;
    // The report selected for the given command.
    private final IReport iReport;
    // Reference of the logger.
    protected final UpgLogger logger;
    
    /**
     * Constructor the <code>Status</code> object, and assigns the given arguments
     * to the private the fields.
     * @param cmd user-defined command.
     * @param settings pointer to configuration table/jobs table file.
     */
    public Status(String cmd, SETTINGS settings) {
        this.settings = settings;
        this.logger = settings.getLogger();
        this.iReport = findStatusType(cmd);
    }
    
    /**
     * A call back interface to specify the service provider of the retriever of the status.
     * @param type the status type.
     * @param matcher the matcher to obtain the required property.
     * @return pointer to the {@link IReport} object.
     */
    protected abstract Optional<IReport> getReporter(StatusReportType type, Matcher matcher);
    
    /**
     * Looks the correct responsibility of the status command. If the user did not enter a valid option. 
     * the {@link IReport}'s  method <code>report</code> returns an empty string as the user's requested.
     * @param cmd user-defined command.
     * @return {@link IReport} that corresponds to the given type.
     */
    private IReport findStatusType(String cmd) {
        Map<StatusReportType, Pattern> typeMap = new HashMap<>();
        typeMap.put(StatusReportType.GENERAL, Pattern.compile("^status$", Pattern.CASE_INSENSITIVE));
        typeMap.put(StatusReportType.CONFIG, Pattern.compile("^status -config$", Pattern.CASE_INSENSITIVE));
        typeMap.put(StatusReportType.JOB, Pattern.compile("^status -job (\\d+)$", Pattern.CASE_INSENSITIVE));
        typeMap.put(StatusReportType.CONTAINER, Pattern.compile("^status -job (\\d+) -c ([\\w.\\-$]+)$", Pattern.CASE_INSENSITIVE));
        
        for(Map.Entry<StatusReportType, Pattern> e : typeMap.entrySet()) { 
            Matcher matcher = e.getValue().matcher(cmd);
            if (matcher.find()) {
                return getReporter(e.getKey(), matcher).orElse(new Nothing());
            }
        }
        return new Nothing();
    }
    
    /**
     * Anchor method invoked by the command Dispatcher.
     */
    @Override
    public void execute() {
        StdUtil.println(iReport.report());
    }
    
}
