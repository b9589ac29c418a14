package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.io.pfile.PFileManager;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.IO100;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;

/**
 * A dictionary of variables. <br>
 * Gives checks access to the collected database data, parameters and parameter files. <br>
 */
public class CommonChecksEngine<
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>
> {

    /**
     * The stage in which the checks are being run
     */
    protected final STAGE stage;
    protected final SteadyData<CONFIG, STAGE> steadyData;

    protected final CONFIG config;

    protected final ExecuteSql sql;

    protected final CommonDatabase<CONFIG> db;

    protected final ExecutionEnv env;

    private final IDbiUtils<CONFIG,STAGE,CONTEXT,JOB> dbiUtils;

    /**
     * The $& values collected during checking in the source DB.
     */
    protected final ComponentsInfo compInfo;

    /**
     * Macros and the values they are replaced with
     */
    protected final Map<String, String> constants;

    /**
     * The Map ParameterName -> Parameter, merged from all containers.
     */
    protected final Map<String, Parameter> myParameters = new HashMap<>();

    /**
     * The Map ContainerName -> MiscPDBInfo
     */
    protected final Map<String, MiscPdbInfo> pdbInfo;

    /**
     * USERS AND ROLES THAT ARE RESERVED FOR THE DATABASE
     */
    protected final Map<String, String> reservedUsersRoles;

    protected final Map<String, String> mandatoryUpgPfileInfo;

    /**
     * Set of removed parameters in every container.
     */
    protected final Set<String> removedParams = new HashSet<>();

    /**
     * Parameter File in the before upgrade phase
     */
    private final PFileManager pfBeforeUpgPFile;
    /**
     * Parameter File in the during upgrade phase
     */
    private final PFileManager pfDuringUpgPFile;
    /**
     * Parameter File in the after upgrade phase
     */
    private final PFileManager pfAfterUpgPFile;

    protected final UpgLogger logger;

    protected final Language lang = Language.getInstance();

    protected final Path filesBase;

    /**
     * Constructor. <br>
     * Takes the collected data from steadyData, opens the database and the parameter files <br>
     * and merges parameters and removed parameters of all containers. <br>
     */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    public CommonChecksEngine(
            SteadyData<CONFIG, STAGE> steadyData,
            CONFIG config,
            STAGE stage,
            IDbiUtils<CONFIG,STAGE,CONTEXT,JOB> dbiUtils,
            Path beforeUpgPfile,
            Path duringUpgPFile,
            Path afterUpgPFile,
            Path filesBase,
            UpgLogger logger
    ) {
        this.stage = stage;
        this.steadyData = Objects.requireNonNull(steadyData);
        this.dbiUtils = dbiUtils;
        this.constants = steadyData.getConstants();
        this.config = config;
        this.logger = logger;

        this.reservedUsersRoles = steadyData.getReservedUsersRoles();
        this.compInfo = steadyData.getCompInfo(true);
        this.pdbInfo = steadyData.getPdbInfo();
        this.mandatoryUpgPfileInfo = steadyData.getMandatoryUpgPfileInfo();

        this.filesBase = filesBase;
        this.db = CommonDatabase.useSmartDB(config, stage, logger);
        this.sql = db.getExecuteSql();
        this.env = sql.getEnv();

        this.pfBeforeUpgPFile = PFileManager.newSmartInstance(beforeUpgPfile, logger);
        this.pfDuringUpgPFile = PFileManager.newSmartInstance(duringUpgPFile, logger);
        this.pfAfterUpgPFile = PFileManager.newSmartInstance(afterUpgPFile, logger);

        for (String conName : dbiUtils.configToConNames()) {
            myParameters.putAll(steadyData.getMyParameters(conName));
            removedParams.addAll(steadyData.getRemovedParams(conName));
        }
    }



    /**
     * Constructor. <br>
     * For use where no database, parameter files or components info are needed
     */
    CommonChecksEngine(
            SteadyData<CONFIG, STAGE> steadyData,
            CONFIG config,
            STAGE stage,
            IDbiUtils<CONFIG,STAGE,CONTEXT,JOB> dbiUtils,
            UpgLogger logger
    ) {
        this.stage = stage;
        this.steadyData = Objects.requireNonNull(steadyData);
        this.dbiUtils = dbiUtils;
        this.constants = new HashMap<>();
        this.config = config;
        this.logger = logger;
        this.reservedUsersRoles = null;
        this.compInfo = null;
        this.pdbInfo = new HashMap<>();
        this.mandatoryUpgPfileInfo = null;
        this.filesBase = Paths.get("");
        this.sql = null;
        this.db = null;
        this.env = null;
        pfBeforeUpgPFile = null;
        pfDuringUpgPFile = null;
        pfAfterUpgPFile = null;
    }

    /**
     * The prepare method substitutes $& macro inside a string with the appropriate correct value. <br>
     * @param text the string to prepare
     * @return the string prepared
     */
    private String prepare(String text) {

        for (String aConstant : constants.keySet()) {
            text = text.replace(aConstant, constants.get(aConstant));
        }
        return text;
    }

    /**
     * Getter for the constant value.
     * @param var the constant name
     * @return the constant value
     */
    public String val(String var) {
        return constants.get(var);
    }

    /**
     * Assemble the sql in a string
     * @param sqlRows the sql rows
     * @return a string containing the sql to execute
     */
    public String assemble(String... sqlRows) {
        final StringBuilder stringBuilder = new StringBuilder(5120);

        for (String sqlRow : sqlRows) {
            stringBuilder.append(prepare(sqlRow)).append(Constants.NEW_LINE);
        }
        return stringBuilder.toString();
    }


    /**
     * Check if parameter is deprecated.
     * @param param the parameter name
     * @return true if param is deprecated
     */
    final boolean parameterIsDeprecated(String param) {
        return myParameters.containsKey(param) && myParameters.get(param).isDeprecated();
    }

    /**
     * Check if parameter is obsoleted
     * @param param the parameter name
     * @return true if param is obsoleted
     */
    public boolean parameterIsObsoleted(String param)
    {
        return myParameters.containsKey(param) && myParameters.get(param).isObsoleted();
    }

    /**
     * Check if parameter is set to default
     * @param param the parameter name
     * @return true if param is default
     */
    public boolean parameterIsDefault(String param) {
        return myParameters.containsKey(param) && myParameters.get(param).isDefault();
    }

    /**
     * Check if parameter is in the removed Parameters list. I.e. is a deleted parameters in the database container
     * @param param the parameter name
     * @return true if param is removed
     */

    final boolean parameterIsRemoved(String param) {
        return removedParams.contains(param);
    }

    /**
     * @return a List of the reserved users and roles names, without their "user." or "role." prefix.
     */
    public List<String> getUsersRoles() {
        final List<String> userRoles = new ArrayList<>();
        for (Map.Entry<String, String> e : reservedUsersRoles.entrySet()) {
            final String ur = e.getKey();
            userRoles.add(ur.substring(ur.indexOf(".") + 1));
        }
        return userRoles;
    }
    /**
     * Getter SQL object
     * @return SQL object
     */
    public ExecuteSql getSQL() {
        return sql;
    }

    /**
     *
     * @return ArrayList of all the parameters that are to be changed in the pfile for the upgrade.
     */
    public List<String> getMandatoryPFileChanges() {
        final List<String> mandatoryPfileChanges = new ArrayList<>();
        for (Map.Entry<String, String> e : mandatoryUpgPfileInfo.entrySet()) {
            String parameter = e.getKey();
            String value = e.getValue();
            String nameValue = parameter + "=" + value;
            mandatoryPfileChanges.add(nameValue);
        }
        return mandatoryPfileChanges;
    }
    /**
     * Getter for the version of a {@code userRole} given in input from  reservedUsersRoles.
     * if the user or role is not present it return null
     * @param userRole user or role that needs to be searched
     * @return version of the user or role searched or null
     */
    public String getUserOrRoleVersion(String userRole) {
        final String userKey = "user." + userRole;
        final String roleKey = "role." + userRole;
        if (reservedUsersRoles.containsKey(userKey)) {
            return reservedUsersRoles.get(userKey);
        } else {
            return reservedUsersRoles.getOrDefault(roleKey, null);
        }
    }

    /**
     * @param conName the container name
     * @return the value of the undo_management parameter of the container given in input
     * @throws Exception if it can't determine the undo_management
     */
    public String db_undo(String conName) throws Exception {
        final String query = "SELECT value FROM sys.v$parameter WHERE name = 'undo_management';";
        try {
            return sql.simpleQuery(conName, query);
        } catch (Exception e) {
            throw new SQLException(
                    "db_undo failure, couldn't determine the undo_management for " + conName, e
            );
        }
    }

    /**
     * @return the log mode of the database
     * @throws SQLException if it can't determine the db log mode
     */
    public String db_log_mode() throws SQLException {
        try {
            return sql.simpleQuery("SELECT LOG_MODE from sys.v$database;");
        } catch (Exception e) {
            final String conName =  config.isCdb() ? "CDB$ROOT" : config.getSid();
            throw new SQLException(
                    "db_log_mode failure, couldn't determine the db_log_mode for " + conName, e
            );
        }
    }
    /**
     * Checks whether use_indirect_data_buffers is set to TRUE
     * @return "TRUE" or "FALSE"
     * @throws Exception if it can't determine the db_VLM_enabled
     */
    final String db_VLM_enabled() throws Exception {
        final String query = assemble(
                "DECLARE", "result    VARCHAR2(10);",
                "BEGIN", "  result := 'NO_DATA';",
                "  BEGIN",
                "    EXECUTE IMMEDIATE",
                "     'SELECT value FROM sys.v$parameter ",
                "      WHERE name = ''use_indirect_data_buffers'''",
                "     INTO result;",
                "    EXCEPTION",
                "      WHEN OTHERS THEN",
                "        NULL;",
                "    END;",
                "  DBMS_OUTPUT.PUT_LINE(result);",
                "END;",
                "/"
        );
        try {
            String db_VLM_enabled =  (String) sql.quickSQL("CDB$ROOT", query).get(0);
            if (db_VLM_enabled.equals("TRUE")) {
                db_VLM_enabled = "TRUE";
            } else {
                db_VLM_enabled = "FALSE";
            }
            return db_VLM_enabled;

        } catch (Exception e) {
            final String conName = config.isCdb() ? "CDB$ROOT" : config.getSid();
            throw new SQLException(
                    "db_VLM_enabled failure, couldn't determine the db_VLM_enabled for " + conName, e);
        }
    }

    /**
     * Getter for flashback on/off
     * @return TRUE if flashback is on
     * @throws Exception if it can't determine the db_flashback_on
     */
    public String db_flashback_on() throws Exception {
        final String query ="SELECT count(*) FROM sys.v$database  WHERE flashback_on = 'NO';";
        try {
            final String flashback_off = (String) sql.quickSQL("CDB$ROOT", query).get(0);
            final String db_flashback_on;
            if (flashback_off.equals("0")) {
                db_flashback_on = "TRUE";
            } else {
                db_flashback_on = "FALSE";
            }
            return db_flashback_on;
        }
        catch (Exception e)
        {
            final String conName = config.isCdb() ? "CDB$ROOT" : config.getSid();
            throw new SQLException(
                    "db_flashback_on failure, couldn't determine the flashback_on for " + conName, e
            );
        }
    }

    /**
     * Getter all parameters from all simple and aggregated containers
     * @return Map name of the parameter & parameter object
     */
    public Map<String, Parameter> getAllParameters() {
        return myParameters;
    }


    /**
     * Getter the config object
     * @return config object
     */
    public CONFIG getConfig() {
        return config;
    }

    public Container getContainer(String conName) {
        return config.getContainer(conName).orElseThrow(() -> new IllegalArgumentException(conName));
    }

    /**
     * Getter the logger
     * @return the logger
     */
    public UpgLogger getAutoUpgLogger() {
        return logger;
    }

    /**
     * Getter for the parameter
     * @param param the parameter
     * @return param or null value
     */
    public String getParameterValue(String param) {
        if (myParameters.containsKey(param)) {
            return myParameters.get(param).getValue();
        } else {
            return null;
        }
    }

    /**
     * Gives the hashmap compInfo.m_compHashMap
     * @return Map  of Strings as elements and objects of type Component as values.
     */
    final Map<String, Map<String, Component>> componentsInfo() {
        return compInfo.m_compHashMap;
    }


    public String serializeTable(List<String> rows,String colDelimiter,String header)
    {
        StringBuilder sb = new StringBuilder();
        boolean delimiter = true;
        String newRowChar = "\n";
        sb.append("TT[\n");
        if(colDelimiter == null || colDelimiter.equals(""))
        {
            delimiter = false;
        }
        if(header != null) {
            if(delimiter) {
                sb.append(header.replace(colDelimiter, "_AUCOLAU_").concat(newRowChar));
            }
            else
            {
                sb.append(header.concat(newRowChar));
            }
        }
        for (String row : rows) {
            if(delimiter) {
                sb.append(row.replace(colDelimiter, "_AUCOLAU_").concat(newRowChar));
            }
            else
            {
                sb.append(row.concat(newRowChar));
            }
        }
        sb.append("]\n");
        return sb.toString();
    }


    public String getParamFromPFile(String paramName, PFileScope scope)
    {
        return getParamFromPFile(  paramName,   scope, false);
    }

    public Optional<String> getParamFromPFileOpt(String paramName, PFileScope scope)
    {
        return Optional.ofNullable(getParamFromPFile(paramName, scope, false));
    }

    public String getParamFromPFile(String paramName, PFileScope scope, boolean unique) {

        if (scope == PFileScope.AFTER_UPGRADE) {
            return pfAfterUpgPFile.readParamValFromPFile(paramName,  unique);
        }else if (scope == PFileScope.DURING_UPGRADE) {
            return pfDuringUpgPFile.readParamValFromPFile(paramName, unique);
        } else {
            return pfBeforeUpgPFile.readParamValFromPFile(paramName,  unique);
        }
    }

    /**
     * @param oldParamName the name to remove
     * @param newParamName the name to set
     * @throws Exception if it can't update parameter name
     */
    public void updateParamNameInPFile(String oldParamName, String newParamName, PFileScope scope)
        throws Exception
    {
        if(!validatePFileChange(scope))
        {
            return;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            pfAfterUpgPFile.updateParameterName(oldParamName, newParamName);
        } else {
            pfDuringUpgPFile.updateParameterName(oldParamName, newParamName);
        }
    }

    /**
     * @param newValue value to set
     * @param paramName the parameter name
     * @return true if the value was updated
     * @throws IOException if it can't update parameter value
     */
    private boolean updateParamValueInPFile(String paramName, String newValue, PFileScope scope)
        throws IOException
    {
        if(!validatePFileChange(scope))
        {
            return false;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            return pfAfterUpgPFile.updateParameterValue(paramName, newValue);
        } else {
            return pfDuringUpgPFile.updateParameterValue(paramName, newValue);
        }
    }


    /**
     * @param oldParamName the old parameter name to remove
     * @param newParamName the parameter name to set
     * @param newValue the value to set
     * @throws Exception if it can't update parameter name and value
     */
    public void updateParamNameAndValueInPFile(String oldParamName, String newParamName,
                                               String newValue, PFileScope scope)
        throws Exception
    {
        if(!validatePFileChange(scope))
        {
            return;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            pfAfterUpgPFile.updateParameterNameAndValue(oldParamName, newParamName, newValue);
        } else {
            pfDuringUpgPFile.updateParameterNameAndValue(oldParamName, newParamName, newValue);
        }
    }

    /**
     * @param pFileParam the name of the parameter
     * @throws IOException if it can't fix up pFileParam
     */
    private void deleteParamInPfile(String pFileParam, PFileScope scope) throws IOException {
        if(!validatePFileChange(scope))
        {
            return;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            pfAfterUpgPFile.removeParameter(pFileParam);
        } else {
            pfDuringUpgPFile.removeParameter(pFileParam);
        }
    }

    private boolean validatePFileChange(PFileScope scope){
        if(dbiUtils.getFailingStagePredicateForChangingPFiles().test(stage)) {
            return false;
        }
        if (pfDuringUpgPFile == null || pfAfterUpgPFile == null) {
            String msgeng = lang.entxt("CE_PFILE_NOT_PRESENT", scope);
            String msgloc = lang.txt("CE_PFILE_NOT_PRESENT", scope);
            logger.error(msgeng, msgloc);
            return false;
        }
        return true;
    }

    /**
     * @param eventID the event to remove -- e.g. 10949
     * @throws IOException if it can't delete the event eventID
     */
    public void deleteEventInPfile(String eventID, PFileScope scope) throws IOException {
        if(!validatePFileChange(scope))
        {
            return;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            pfAfterUpgPFile.removeEvent(eventID);
        } else {
            pfDuringUpgPFile.removeEvent(eventID);
        }
    }

    /**
     * @param eventID the event to find -- e.g. 10949
     * <br>
     * @return event
     */
    public String readEventFromPFile(String eventID, PFileScope scope)  {

        if(!validatePFileChange(scope))
        {
            return null;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            return pfAfterUpgPFile.lookForEvent(eventID);
        } else {
            return pfDuringUpgPFile.lookForEvent(eventID);
        }
    }


    /** Call this method to append a parameter with its value to the init parameter file (if present)
     *
     * @param pFileParam Parameter to ADD
     * @param paramValue Value of parameter to ADD
     * <br>
     * @return boolean status of operation
     * @throws Exception if it can't add new parameter
     */
    private boolean addParamToPFile(String pFileParam, String paramValue, String comment, PFileScope scope)
        throws Exception
    {
        if (!validatePFileChange(scope)) {
            return false;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            return pfAfterUpgPFile.addParameterToPFile(pFileParam, paramValue,comment);
        } else {
            return pfDuringUpgPFile.addParameterToPFile(pFileParam, paramValue,comment);
        }
    }

    /** Call this method to append a parameter with its value to the init parameter file (if present)
     *
     * @param pFileParam Parameter to ADD
     * @param paramValue Value of parameter to ADD
     * <br>
     * @return boolean status of operation
     * @throws IOException if it can't add new parameter
     */
    private boolean addParamToPFile(String pFileParam, String paramValue, PFileScope scope)
    throws IOException
    {
        if (!validatePFileChange(scope)) {
            return false;
        }
        if (scope == PFileScope.AFTER_UPGRADE) {
            return pfAfterUpgPFile.addParameterToPFile(pFileParam, paramValue);
        } else {
            return pfDuringUpgPFile.addParameterToPFile(pFileParam, paramValue);
        }
    }

    /**
     * Convert a string (e.g. 64k,3m) in bytes (e.g. 65536)
     * @param str the value to convert
     * @return value
     */
    public long convertToBytes(final String str) {
        return Utilities.convertToBytes(str,logger);
    }

    /** Unit conversion.
     * @param ui    input unit
     * @param input Input size
     * @param uo    Output unit
     * @return double representing unit conversion
     */
    public double convertUnits(Unit ui, long input, Unit uo) {
        return Utilities.convertUnits(ui, input, uo,logger);
    }


    /**
     * Decode and shows in a friendly mode a number of bytes provided in input.
     * @param bytes the number of bytes to convert
     * @return a friendly format for bytes -  e.g. (20 GB)
     */
    public String displayBytes(final long bytes) {
        final List<String> metric = Arrays.asList(
                new String[]{" Bytes", " KB", " MB", " GB", " TB", " PB"}
        );
        int thousands = 0;
        long currentBytes = bytes;
        String result = "";
        if (currentBytes < 0) {
            currentBytes = -currentBytes;
            result = "-";
        }
        while ((currentBytes >= 10000) && (thousands < metric.size() - 1)) {
            currentBytes = Math.round((double) currentBytes / Constants.c_kb);
            thousands++;
        }
        result += currentBytes + metric.get(thousands);
        return result;
    }

    /**
     * Decode and shows in a friendly mode a number of bytes provided in input.
     * Keeps the precision
     * @param bytes the number of bytes to convert
     * @return a friendly format for bytes -  e.g. (20 GB)
     */

    public String displayBytes_keepPrec(final long bytes) {

        long valueBytes = bytes;
        int convertedValue;
        String convertedValueStr;
        String roundUpValueStr = "NOT INIT";
        if (valueBytes >= Constants.c_tb) {
            convertedValue = (int) Math.ceil((double) valueBytes /Constants.c_gb);
            convertedValueStr =  convertedValue + " GB";
            if (valueBytes < 10L * Constants.c_tb) {
                roundUpValueStr = (Math.round(((double) valueBytes / Constants.c_tb))  + " TB");
            }
        }
        else if (valueBytes >=  Constants.c_gb) {
            convertedValue = (int) Math.ceil((double) valueBytes /Constants.c_mb);
            convertedValueStr =  convertedValue + " MB";
            if (valueBytes < 10L * Constants.c_gb) {
                roundUpValueStr = (Math.round(((double) valueBytes / Constants.c_gb))  + " GB");
            }
        }
        else if (valueBytes >=  Constants.c_mb) {
            convertedValue = (int) Math.ceil((double) valueBytes /Constants.c_kb);
            convertedValueStr =  convertedValue + " KB";
            if (valueBytes < 10L * Constants.c_mb) {
                roundUpValueStr = (Math.round(((double) valueBytes / Constants.c_mb))  + " MB");
            }
        }
        else if (valueBytes >= 10L * Constants.c_kb) {
            convertedValue = (int) Math.ceil((double) valueBytes /Constants.c_kb);
            convertedValueStr =  convertedValue + " KB";
        }
        else {
            convertedValueStr =  displayBytes(valueBytes) ;
        }

        if (valueBytes >=10L *  Constants.c_kb) {
            if (roundUpValueStr.equals("NOT INIT")) {
                convertedValueStr = convertedValueStr + " ("  + displayBytes(valueBytes) + ")";
            }
            else {
                convertedValueStr = convertedValueStr + " ("  + roundUpValueStr + ")";
            }
        }

        return convertedValueStr;
    }

    /**
     * Method that given a name and a base path, returns the full path of the script.
     * It is able to determine if the given script in input is present on a particular
     * directory in the Oracle Home. If not it will extract the script from the jar.
     * @param scriptName full name of the script
     * @param scriptBase the directory where the script is looked for first
     * @return the file name of the script to execute
     * @see #unzipResourceToTemp(String)
     */
    public String getScriptToExecute(String scriptName, String scriptBase)
        throws IO100
    {
        final String localScript = String.join("/", scriptBase, scriptName);
        final String auScript = getFixUpsFolder() + scriptName;

        final String scriptToRun;
        if (Files.exists(Paths.get(localScript))) {
            scriptToRun = localScript;
        } else {
            logger.info(lang.entxt("TZ_M16", localScript, config.getTargetHome()));
            scriptToRun = unzipResourceToTemp(auScript);
        }
        return scriptToRun;
    }


    /**
     * @param resourceName the name of the script to extract
     * @throws IO100 if it can't extract the resource
     * @see #getScriptToExecute(String, String)
     */
    public String unzipResourceToTemp(final String resourceName)
        throws IO100
    {
        return unzipResourceToTemp(resourceName, true);
    }

    /**
     * @param resourceName the name of the script to extract
     * @param isAddUniqueName whether to prefix the file name with a unique id
     * @throws IO100 if it can't extract the resource
     * @see #getScriptToExecute(String, String)
     */
    public String unzipResourceToTemp(final String resourceName, boolean isAddUniqueName)
        throws IO100
    {
        logger.info(lang.entxt("START"));
        final ResourceFinder rs = new ResourceFinder(resourceName);
        final String content = rs.getResourceAsText();
        final File file = new File(resourceName);
        final String filename = isAddUniqueName ? Utilities.genUUID() + "_" + file.getName() : file.getName();
        final String location = config.getPath(Directory.TEMP_DIR)
                + Constants.FILE_SEP
                + filename;
        try {
                logger.info(lang.entxt("TZ_M19", location));
                Files.write(Paths.get(location), content.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new IO100(e);
        }
        logger.info(lang.entxt("STOP"));
        return location;
    }

    /**
     * Get Components of a container present in Components Map
     * @param conName that should be used to find the components
     * @return the map of Components of the container, or an empty map
     */
    public Map<String, Component> getComponents(String conName) {
        if (componentsInfo().containsKey(conName)) {
            return componentsInfo().get(conName);
        }
        return Collections.emptyMap();
    }


    /**
     * For Access directly to PDB info data
     * @param conName Name whose information is required
     * @return the PDB info of the container, or null if there is none
     */
    public MiscPdbInfo getPdbInfo(String conName) {
        return pdbInfo.get(conName);
    }

    /** Applies pfile changes on the new location.
     * @param paramName Parameter to be modified
     * @param newValue Value be modified
     * @param op type of operation to execute
     * @throws IOException if it can't fixup the pfile
     */
    public void fixUpPfile(String paramName, String newValue, PFileOperation op,  PFileScope scope)
            throws IOException
    {
        if (!validatePFileChange(scope)) {
            return;
        }
        boolean isParamSet = false;
        switch (op) {
            case ADD:
                isParamSet = addParamToPFile(paramName, newValue, scope);
                break;
            case UPDATE:
                isParamSet = updateParamValueInPFile(paramName, newValue, scope);
                break;
            case UPDATE_IF_GREATER: //here the value greater than
                final String currentValue = getParamFromPFile(paramName, scope);
                if (currentValue == null) {
                    isParamSet = addParamToPFile(paramName, newValue, scope);
                    break;
                }
                final long currentValueLong = convertToBytes(
                        currentValue.replace("\'", "")
                );
                final long newValueLong = convertToBytes(newValue);
                if (newValueLong > currentValueLong || newValueLong == -1L
                     || currentValueLong == -1L)
                {
                    isParamSet = updateParamValueInPFile(paramName, newValue,scope);
                }
                break;
            case DELETE:
                deleteParamInPfile(paramName,scope);
                isParamSet = true;
                break;
            case UPDATE_OR_ADD:
                if (getParamFromPFile(paramName, scope) != null) {
                    isParamSet = updateParamValueInPFile(paramName, newValue,scope);
                } else {
                    isParamSet = addParamToPFile(paramName, newValue,scope);
                }
                break;
            default:
                isParamSet = false;
                logger.error(lang.entxt("PARAMETER_INVALID_OPERATION", op));
        }
        if (!isParamSet) {
            final String msgeng = lang.entxt("PARAMETER_ERROR", paramName, newValue);
            final String msgloc = lang.txt("PARAMETER_ERROR", paramName, newValue);
            logger.error(msgeng, msgloc);
        }
    }

    /**
     * Getter for the tablespace of a container given in input.
     * @return the list of the Tablespace in the container
     */
    public List<Tablespace> tablespaces(String con) {

        Map<String, Tablespace> tbs = steadyData.getTBInfo(con);
        List<Tablespace>  retTbs  = new ArrayList<>();
        for (final Map.Entry<String, Tablespace> me:tbs.entrySet()) {
            retTbs.add(me.getValue());
        }
        return retTbs;
    }

    /**
     * Getter local undo on DB on container given in input
     * @return the value of local undo on a container
     */
    public final boolean isLocalUndoEnabled (String con) throws SQLException {
        return db.isLocalUndoEnabled(con);
    }

    /**
     * Will local undo be enabled by dbupgrade?
     * By default the current local undo setting of the container.
     * @return true if local undo will be enabled
     */
    public boolean localUndoWillBeEnabledDuringUpgrade(String con) throws SQLException {
        return isLocalUndoEnabled(con);
    }


    public Path getFilesBase() {
        return filesBase;
    }

    /**
     * Getter archive info
     * @return archive info object
     */
    public ArchiveInfo getArchiveInfo() {
        return steadyData.getArchiveInfo();
    }

    /**
     * Getter recovery area info
     * @return recovery area info object
     */
    public RecoveryInfo getRecoveryInfo() {
        return steadyData.getRecoveryInfo();
    }

    public STAGE getStage() {
        return stage;
    }

    public long get_addl_undo_space(String str) {
        return SteadyUtils.get_addl_undo_space(str, sql);
    }

    public boolean isTdeInUse(String conName){
        return steadyData.getPdbInfo().get(conName).tdeUsage;
    }
    public boolean isTdeInUseInAnyContainer(){
        return steadyData.getPdbInfo().keySet().stream().anyMatch(this::isTdeInUse);
    }

    public boolean dbIsRoot(final String str) {
        return config.isContainerRoot(str);
    }

    public JOB getJob() {
        return dbiUtils.getJob();
    }

    public boolean hasComponent(String conName, Component.CompId comp) {
        final Map<String, Component> map = getComponents(conName);
        final String entxt = "CEA_M1";
        logger.info(lang.entxt(entxt, conName, map.toString(), comp.getCompId()));
        return map.containsKey(comp.getCompId());
    }

    public boolean fixupWasRun(final Class<?> check, final String con) {
        // a fixup that ran is recorded in the job context under this key
        final String key = String.format("fixup-%s-%s", check.getSimpleName().toUpperCase(), con);

        return getJob().getJobContext(key).isPresent();
    }

    public CommonWorkOption getWorkOption() {
        return config.getCommonWorkOption();
    }

    public PFileManager getPfDuringUpgPFile()
    {
        return pfDuringUpgPFile;
    }


    public PFileManager getPfAfterUpgPFile()
    {
        return pfAfterUpgPFile;
    }

    public String getFixUpsFolder()
    {
        return "preupgrade/fixups/";
    }

    public String checkMinRecoveryAreaSize(boolean checkUsableSpace)
                                                throws Exception {
        String ret =null;
        final RecoveryInfo ri = getRecoveryInfo();
        if (!ri.get_db_fra_set()) return "SUCCESS";
        final String db_log_mode = db_log_mode();
        if (db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
            String db_recovery_modes = "archivelog mode";
            String db_recovery_logs;

            if (ri.get_is_archivelog_in_fra()) {
                db_recovery_logs = "archived logs";
            }
            else {
                db_recovery_logs = "";
            }
            final boolean db_flashback_on =  db_flashback_on().
                    equalsIgnoreCase("TRUE");

            if (db_flashback_on) {
                db_recovery_modes = "archivelog and flashback";
                if (ri.get_is_archivelog_in_fra()) {
                    db_recovery_logs = "archived and flashback logs";
                }
                else {
                    db_recovery_logs = "flashback logs";
                }
            }
            final String pFileParamValue = getParamFromPFile
                ("db_recovery_file_dest_size", PFileScope.DURING_UPGRADE);

            final boolean paramInpFile = pFileParamValue != null;
            final String newSizeMB =
                    (long)convertUnits(Unit.Bytes, ri.getMinFraSize(),
                            Unit.MB) + "M";
            if (paramInpFile) {

                final double deltapFileParamValue =  convertToBytes(
                        pFileParamValue) * 1.15;
                if (deltapFileParamValue  >= convertToBytes(newSizeMB)) {
                    ret = "SUCCESS";
                }
                else {
                    ret = "FAILURE";
                }
            }
            // in case of failure or no setting in the pfile
            if (ret == null || ret.equals("FAILURE")) {
                if ((ri.getAdditionalSize() <= 0) && (ri.getMinFraSize() <= ri.getLimit())) {
                       ret ="SUCCESS";
                    }
                else  {
                    ret = db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName()
                            + "#" + displayBytes_keepPrec(ri.getLimit()) + "#"
                            + displayBytes_keepPrec(ri.getUsed()) + "#" +
                            displayBytes_keepPrec(ri.getAvail()) + "#" +
                            displayBytes_keepPrec(ri.getMinFraSize());
                }
            }

            if ((!checkUsableSpace)) return ret;
            final long usableSpace = Utilities.getUsableSpace(config,ri.getName(),logger);
            final boolean usableSpaceNotSufficient =  ( usableSpace  <  ri.getMinFreespaceReqd());
            if (ret=="SUCCESS" && usableSpaceNotSufficient ) {
                return db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName()
                        + "#" + displayBytes(ri.getLimit()) + "#"
                        + displayBytes(ri.getUsed()) + "#" +
                        displayBytes(ri.getAvail()) + "#" +
                        displayBytes(ri.getMinFraSize()) + "#" +
                        displayBytes(usableSpace) + "#" +
                        displayBytes(ri.getMinFreespaceReqd()) + "#" +
                        displayBytes(ri.getMinFreespaceReqd()
                                - usableSpace);

            }
        }

        return "SUCCESS";
    }

}
