package oracle.commonx.console.cmds.status;

import java.util.List;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * The <code>ConfigStatus</code> class reports the autoupgrade
 * user-friendly and system configurations. It is in charge to assemble
 * the information about the user-defined configurations and 
 * system properties.
 * 
 * @param <SYSTEM_PARAMETER> extends {@link CommonParameter} that holds the system parameter job.
 * @param <CONFIG> extends {@link CommonConfig} that holds user-friendly configuration data.
 */
public abstract class ConfigStatus<SYSTEM_PARAMETER extends CommonParameter, CONFIG extends CommonConfig> implements IReport {
    
    // Reference of the configurations.
    private final CommonSettings<CONFIG, SYSTEM_PARAMETER, ?> settings;
    // reserved internal identifiers.
    private final SYSTEM_PARAMETER[] systemParameters;
    // Reference of the logger.
    private final UpgLogger logger;
    // Default language.
    protected final Language lang = Language.getInstance();

    /**
     * Constructs a {@link ConfigStatus} object.
     * @param settings containing user-defined configurations.
     * @param systemParameters containing reserved system parameters.
     * @param logger pointer to the logger interface.
     */
    public ConfigStatus(CommonSettings<CONFIG, SYSTEM_PARAMETER, ?> settings, SYSTEM_PARAMETER[] systemParameters, UpgLogger logger) {
        this.settings = settings;
        this.systemParameters = systemParameters;
        this.logger = logger;
    }

    /**
     * A call back interface requires the specification of the class that implements this interface to specify the implementation
     * of the cdb report.
     * @param uc user-friendly configuration parameters.
     * @param sb pointer to the string builder.
     */
    protected abstract void cdbReport(CONFIG uc, StringBuilder sb);
    
    /**
     * A call back interface requires the specification of the class that implements this interface to specify the implementation
     * of the non-cdb report.
     * @param uc user-friendly configuration parameters.
     * @param sb pointer to the string builder.
     */
    protected abstract void nonCdbReport(CONFIG uc, StringBuilder sb);
    
    /**
     * Loops over the user-friendly entries to assembles the informations and format them 
     * in a beauty table.
     * @param sb pointer to the string builder. 
     */
    private void assembleUserConfig(StringBuilder sb) {
        sb.append(Constants.NEW_LINE).append(lang.txt("CSC_M1")).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        List<CONFIG> entries = settings.getConfigEntries();
        for (CONFIG uc : entries) {
            try {
                if(uc.isCdb()) {
                    cdbReport(uc, sb);
                } else {
                    nonCdbReport(uc, sb);
                }
            }catch(Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Loops over the system properties entries to assemble the informations and format them 
     * in a beauty table.
     * @param sb pointer to the string builder.
     */
    private void assembleInternalConfig(StringBuilder sb) {
        try {
            sb.append(lang.txt("CSC_M4")).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
            for(SYSTEM_PARAMETER sysParameter : systemParameters) {
                String value = settings.sysParam(sysParameter);
                String entry = String.format("\t%-37s [%s]", sysParameter.getParameterName(), value);
                sb.append(entry).append(Constants.NEW_LINE);
            }
        } catch(Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    /**
     * Assembles all information to format them like a beauty table.
     * @return a string representation of the information.
     */
    @Override
    public String report() {
        StringBuilder sb = new StringBuilder();
        assembleUserConfig(sb);
        assembleInternalConfig(sb);
        return sb.toString();
    }

}
