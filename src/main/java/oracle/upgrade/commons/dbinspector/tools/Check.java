package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.ResourceKey;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.ResultGear;

public abstract class Check
        <
                CONFIG extends CommonConfig,
                STAGE extends Enum<STAGE> & StageMethods,
                CONTEXT extends Enum<CONTEXT>,
                JOB extends CommonJob<STAGE, CONTEXT, JOB>
                > extends CommonBackBone<STAGE, CONTEXT, JOB> {
    /**
     * set to true when the check is compatible with PDB. Default: false
     */
    protected boolean PDBCompatible;

    /**
     * set to true when the check provides a fix-up. Default: false
     */
    protected boolean fixable;

    /**
     * set to true when the fix-up has to run in serial. Default: false
     */
    protected boolean serialFixUp = false;

    /**
     * set to true to skip the fix-up when it previously completed successfully. Default: false
     */
    protected boolean skipFixupIfPreviouslySuccessful = false;

    /**
     * set to true to always run the fix-up, whether or not a previous run succeeded. Default: false
     */
    protected boolean alwaysRunFixup = false;

    /**
     * Minimum version of the target to which this check is inclusive of.<br>
     *
     * <pre>
     * {@link Constants#NONE} means no lower limit.
     * </pre>
     */
    protected Version minIncVersion;

    /**
     * Maximum version of the target to which this check is exclusive of.<br>
     *
     * <pre>
     * {@link Constants#NONE} means no upper limit.
     * </pre>
     */
    protected Version maxExcVersion;

    /**
     * Release in which the check was introduced. Default: {@link Constants#NONE}
     */
    protected Version introducedInRelease = Constants.NONE;

    /**
     * Release from which the check is no longer valid. {@link Constants#NONE} means that the check is still valid.
     */
    protected Version removedInRelease = Constants.NONE;

    /**
     * CheckResult stage: <br>
     * CheckResult::presentInDb() method will come from this stage
     */
    protected STAGE stage;

    /**
     * what's the criticality of this check ?
     */
    protected Severity severity;

    /**
     * Order in which check to be fired across containers <br>
     * eg: CDB$ROOT > PDB | NOORDER : Default behavior
     */
    protected RootOrder rootOrder = RootOrder.NOORDER;

    /**
     * All checks might not be safe when it runs in parallel. Checks running in parallel on the same container should be
     * run in mutually exclusive fashion. In other words, the check should acquire database container lock before it's
     * executed and should release it as soon as it's completed. <br>
     */
    protected ExecutionMode mode = ExecutionMode.EXCLUSIVE;

    /**
     * Get a check name for debugging.
     */
    private final String checkName;

    /**
     * Information about customers data. will be used to format output message before write to report.
     */
    private String[] messageData;

    /**
     * Time out for this check. default is -1L
     */
    private final long CHECK_TIME_OUT = -1L;

    /**
     * Weight of a check for Multi-tenancy. Default weight: 0
     */
    protected byte weight = 0;

    /**
     * Define data separator.
     */
    protected String DELIMITER_CHAR = "#";

    /**
     * Parallel factor for yaml one by one per container checks. <b>Only checks belongs to ONE_BY_ONE_PER_CONTAINER can
     * apply this.</b>
     */
    protected Function<Integer, Integer> parallelFactor = (defaultThreadCount) -> defaultThreadCount;

    /**
     * Whether this check is a validation check or not
     */
    protected boolean isValidationCheck = false;

    protected final CONFIG config;

    protected final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine;

    protected final CommonDatabase<CONFIG> db;

    protected final ExecuteSql sql;

    protected final ExecutionEnv env;

    protected final UpgLogger logger;

    protected final Language lang = Language.getInstance();

    protected static final String CHK_SUCCESS = "SUCCESS";

    protected static final String CHK_FAILURE = "FAILURE";

    private static final List<ResourceBundle> checksText;

    /**
     * Tab table pattern for messageText data
     */
    private static final Pattern tablePattern = Pattern.compile(".*<Tableout.*");

    static {
        checksText = Collections.singletonList(BootSettings.getOptions().getBundle(ResourceKey.CHECK_MESSAGES));
    }

    public Check(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine.getJob(), engine.logger);
        checkName = CheckUtils.getCheckName(this.getClass());
        logger = engine.getAutoUpgLogger();
        this.engine = engine;
        this.config = engine.getConfig();
        this.db = engine.db;
        this.sql = engine.getSQL();
        this.env = engine.env;
    }

    public abstract boolean filterByScope();

    public abstract Action checkCode(String oh, String conName) throws Exception;

    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        return null;
    }

    final FixupResult runFix(String oh, String conName) {
        String errorMessage = "";
        boolean runtimeError = false;

        try {
            // get type
            Action fixUpAction = fixUpCode(oh, conName, true);

            if (fixUpAction.getType() == Action.Type.JAVA) {
                fixUpAction.getCode();
            } else {
                String outHeader = "# " + checkName;
                List<String> out = sql.quickSQL(conName, fixUpAction.getCode(), -1L);
                out.add(0, outHeader);

                logger.info(String.join(Constants.NEW_LINE, out));
            }
        } catch (InterruptedException ie) {
            errorMessage += Utilities.formatTrace(ie);
            runtimeError = true;
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            errorMessage += Utilities.formatTrace(e);
            runtimeError = true;
        }
        addFixupJobContext(conName, errorMessage);

        return new FixupResult(
                checkName,
                conName,
                errorMessage,
                runtimeError);
    }

    public final ResultGear<STAGE> presentInDb(String oh, String conName) {

        long checkExecutionStart = System.currentTimeMillis();
        Action checkAction = null;
        Action fixUpAction = null;
        HashMap<String, String> data = new HashMap<>();
        Result action = new Result();
        Result rule = new Result();
        Result brokenRule = new Result();

        String errorMessage = null;
        boolean success = false;
        boolean executionError = false;
        String NORESULT = "NOTHING";
        try {

            /**
             * Get Check result for a Check. can return one of three items: SUCCESS, FAILURE or something else <br>
             * - if SUCCESS, break out of if block <br>
             * - if FAILURE, predefined template is created to print RULE, Broken Rule and Action <br>
             * - if something else, print the result
             */
            messageData = null;
            checkAction = checkCode(oh, conName);
            String checkResult;

            if (checkAction.getType() == Action.Type.JAVA) {
                checkResult = checkAction.getCode();
            } else {
                List<String> tmp = sql.quickSQL(conName, checkAction.getCode(), CHECK_TIME_OUT);
                checkResult = (tmp.isEmpty()) ? NORESULT : tmp.get(0);
            }

            if (checkResult.equals(NORESULT)) {
                // no result running sql
                throw new Exception(checkName + " failed running on " + conName);

            }

            success = checkResult.equals(CHK_SUCCESS);

            if (!success) {

                /**
                 * Store the data. This will be further used to print TT and information about customer.
                 */
                if (!checkResult.equals(CHK_FAILURE))
                    setMessageData(checkResult);

                String RULE = "CHECK." + checkName + ".RULE";
                String BROKEN_RULE = "CHECK." + checkName + ".BROKEN_RULE";
                String ACTION = "CHECK." + checkName + ".ACTION";
                String rawRule = getStringFromKey(RULE);
                String rawAction = getStringFromKey(ACTION);
                String rawBrokenRule = getStringFromKey(BROKEN_RULE);
                data.put("RULE", rawRule);
                data.put("BROKEN_RULE", rawBrokenRule);
                data.put("ACTION", rawAction);

                fixUpAction = fixUpCode(oh, conName, false);

                /**
                 * Result can be just a string OR a string with a table. Lets keep the data in a proper package with a
                 * check for a valid table
                 */
                action = packageResult(rawAction);
                rule = packageResult(rawRule);
                brokenRule = packageResult(rawBrokenRule);

            }
        } catch (Exception e) {
            logger.warn("Error executing check " + checkName + "[" + conName + "]", e);
            logger.debug("Error executing check " + checkName + "[" + conName + "]", e);
            errorMessage = Utilities.formatTrace(e);
            executionError = true;
        }

        List<String> tmp = (messageData != null) ? Arrays.asList(messageData) : new ArrayList<>();

        return new ResultGear<>(success,
                conName, errorMessage,
                executionError,
                new CheckResult(this, checkAction, fixUpAction, data, action, rule, brokenRule, tmp), checkName,
                checkExecutionStart);
    }

    /**
     * Find if the string from the report message has a special character "TT[" which confirms a message string needs
     * to be packaged with a table.
     *
     * @param input Input message
     * @return Result with/without table
     */
    private Result packageResult(String input) {
        if (!input.contains("TT[")) {
            return new Result(input);
        } else {
            List<List<String>> table = new ArrayList<>();
            int tPoint = input.indexOf("TT[");
            String text = input.substring(0, tPoint);
            String plainTable = input.substring(tPoint);
            plainTable = plainTable.replace("TT[\n", "").replace("]\n", "");
            String[] rows = plainTable.split("\n");
            for (String row : rows) {
                List<String> itemsInRow = new ArrayList<>(Arrays.asList(row.split("_AUCOLAU_")));
                table.add(itemsInRow);
            }
            return new Result(text, table);
        }
    }

    /**
     * Assign the message data to check class. Data can be sent like below: <br>
     * DBUI_ITEM_TABLE_LOCK #138143#1511826900000#1511827200000
     *
     * @param messageData entire string separated by a delimeter
     */
    private void setMessageData(String messageData) {
        this.messageData = messageData.split(DELIMITER_CHAR, -1);
    }

    /**
     * Return a check name for debugging
     *
     * @return check name
     */
    public String getCheckName() {
        return this.checkName;
    }

    protected void runNotReRunnableScript(String sqlScript, String conName) throws SQLException {
        try {
            runNotReRunnableScript(sqlScript, conName, null);
        } catch (CommonException e) {
            // do nothing, already handled
        }
    }

    protected void runNotReRunnableScript(String sqlScript, String conName, String outputPath) throws SQLException, CommonException {
        try {
            if (outputPath != null) {
                List<String> result = sql.quickSQL(conName, sqlScript);
                Utilities.writeAryToFile(result, outputPath);
            } else {
                sql.quickSQL(conName, sqlScript);
            }
        } catch (SQLException sqlErr) {
            // Errors with only ignorable ORA codes are swallowed; any other ORA code is rethrown.
            List<String> ignorableErrors = Arrays.asList("04043", "01432", "00942");
            Pattern p = Pattern.compile("^\\.?ORA-(\\d+).*$");
            boolean oraFound = false;
            String errText = sqlErr.getMessage();
            for (String line : (errText == null ? "" : errText).split(Constants.NEW_LINE)) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    oraFound = true;
                    String errCode = m.group(1);
                    if (!ignorableErrors.contains(errCode)) {
                        throw sqlErr;
                    }
                }
            }
            if (!oraFound) {
                throw sqlErr;
            }
        } catch (CommonException e) {
            logger.warnBoth(e.getError());
            throw e;
        }

    }

    /**
     * Get text from the key passed from parameter. Scan through the resource bundles to find the best suitable text.
     */
    private String getStringFromKey(String key) {
        String txt = findTextInResources(key);
        if (messageData != null) {
            int idx = 0, sIdx = 1;
            while (idx < messageData.length) {
                Matcher matcher = tablePattern.matcher(txt);
                if (matcher.find() && messageData[idx].startsWith("TT[")) {
                    String parsedMessageData = Matcher.quoteReplacement(messageData[idx]);
                    txt = txt.replaceFirst("\\&#x200B;.*?\\&#x200B;", parsedMessageData);
                } else
                    txt = txt.replace("{" + sIdx + "}", messageData[idx]);
                idx++;
                sIdx++;
            }
        }
        return txt;
    }

    /**
     * Scan through the list of resource bundles to find the text for the key, returning a placeholder text if it is
     * not found.
     */
    private String findTextInResources(String key) {
        for (ResourceBundle rb : checksText) {
            if (rb.containsKey(key)) {
                return rb.getString(key);
            }
        }
        return "TEXT_NOT_FOUND_" + key;
    }

    public FixupStage getFixupStage() {
        if (isValidationCheck && BootSettings.isAutoUpgrade()) {
            return FixupStage.VALIDATION;
        }
        return getStage().isPre() ? FixupStage.PRE : FixupStage.POST;
    }

    public boolean isPDBCompatible() {
        return this.PDBCompatible;
    }

    public boolean isFixable() {
        return this.fixable;
    }

    public boolean isAlwaysRunFixup() {
        return this.alwaysRunFixup;
    }

    public Version getMinIncVersion() {
        return this.minIncVersion;
    }

    public Version getMaxExcVersion() {
        return this.maxExcVersion;
    }

    public STAGE getStage() {
        return this.stage;
    }

    public Severity getSeverity() {
        return this.severity;
    }

    public Version getRemovedInRelease() {
        return this.removedInRelease;
    }

    public Version getIntroducedInRelease() {
        return this.introducedInRelease;
    }

    public boolean isSerialFixUp() {
        return this.serialFixUp;
    }

    public byte getWeight() {
        return weight;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public ExecutionMode getMutexMode() {
        return mode;
    }

    public RootOrder getRootOrder() {
        return this.rootOrder;
    }

    private void addFixupJobContext(String conName, String errorMessage) {
        addJobContext(CheckUtils.getFixupJobContextKey(this.getClass(), conName), errorMessage != null && !errorMessage.equals("") ? errorMessage : "N/A");
    }
}
