/*
 * Reads the commented per-PDB parameter lines from the local after-upgrade pfile and applies each
 * one with ALTER SYSTEM inside the named PDB. For each matching line, setPdbSpecificParameters
 * asks V$SYSTEM_PARAMETER for the scope clause and whether the parameter may be set per PDB. It
 * then resolves the PDB name, taking the target name for plug-in work options, and runs the
 * statement. setPdbParamsStatus and setPdbParamErrMsg are shared by every helper, any of which may
 * set FAILURE. getDetails and getENDetails read them, so they report a real outcome only after
 * executeStep has run.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class SetPdbSpecificParameters implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final UpgradeJob job;
    private final ExecuteSql sql;

    /**
     * Starts PENDING and becomes SUCCESS only if the whole pass ends with no helper having set
     * FAILURE; once FAILURE, it is never reset within this class.
     */
    private PostStatus setPdbParamsStatus = PostStatus.PENDING;
    private String setPdbParamErrMsg = null;

    // Matches commented pfile lines of the form: # [PDBNAME].param_name = value # comment
    private final static Pattern pdbParamPattern = Pattern.compile(
            "^\\s*#\\s*\\[([^)]+)\\]\\.['\"]?([a-zA-Z0-9_$]+)['\"]?\\s*=\\s*([('\"].*['\")]|[^#\\s][^#]*?)\\s*(#+(.*))?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Work options under which a PDB named in the pfile may carry a different name on the target;
     * only for these does the loop look up a target PDB name.
     */
    private final static List<WorkOption> plugInOptions
            = Arrays.asList(WorkOption.unplugPlug,
                    WorkOption.noncdb20, WorkOption.noncdb2pdb, WorkOption.sameverpdb, WorkOption.unplugRelocate);
    /**
     * Constructor for instantiating the post upgrade step and connection object.
     * 
     * @param upgCfg Configuration for the current job.
     * @param logger Logger
     * @param job current upgrade job
     */
    public SetPdbSpecificParameters(UpgradeConfig upgCfg, UpgLogger logger, UpgradeJob job) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.job = job;
        // The SQL helper is built once for the job's stage and reused for every lookup query and
        // ALTER statement in the step.
        this.sql = ExecuteSql.smartExec(logger, upgCfg, job.getStage());
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        setPdbSpecificParameters();
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("SET_PDB_PARAM_MSG");
    }

    @Override
    public String getDetails() {
        String details;
        // Only FAILURE uses the template that also takes the error message; PENDING and SUCCESS
        // both use the NONE template.
        if (setPdbParamsStatus == PostStatus.FAILURE) {
            details = lang.txt("SET_PDB_PARAM_DETAILS",
                    upgCfg.getDbName(), lang.txt(setPdbParamsStatus.name()), setPdbParamErrMsg);
        } else {
            details = lang.txt("SET_PDB_PARAM_DETAILS_NONE",
                    upgCfg.getDbName(), lang.txt(setPdbParamsStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails() {
        String details;
        // Same choice as getDetails, but every text and the status name go through lang.entxt.
        if (setPdbParamsStatus == PostStatus.FAILURE) {
            details = lang.entxt("SET_PDB_PARAM_DETAILS",
                    upgCfg.getDbName(), lang.entxt(setPdbParamsStatus.name()), setPdbParamErrMsg);
        } else {
            details = lang.entxt("SET_PDB_PARAM_DETAILS_NONE",
                    upgCfg.getDbName(), lang.entxt(setPdbParamsStatus.name()));
        }
        return details;
    }

    private void setPdbSpecificParameters() {
        Matcher pdbParamMatcher;
        String paramName;
        String paramValue;
        String pdbName;
        String scopeClause;

        StringBuilder notModifiable = new StringBuilder();
        try {
            // The whole file is read at once; a missing or unreadable file raises IOException,
            // caught below, so no parameter is set and the step fails.
            for (String line : Files.readAllLines(Paths.get(upgCfg.getLocalAddAfterUpgradePFile()))) {
                pdbParamMatcher = pdbParamPattern.matcher(line);
                // Lines not of the commented '# [PDB].name = value' form are skipped. Example: '#
                // [PDB1].open_cursors = 300 # keep' gives group 1 PDB1, group 2 open_cursors and
                // group 3 300, dropping the trailing # comment; a quoted value keeps its quotes.
                if (pdbParamMatcher.find()) {
                    pdbName = pdbParamMatcher.group(1);
                    paramName = pdbParamMatcher.group(2);
                    paramValue = pdbParamMatcher.group(3);
                    // The scope is looked up before the modifiable check. A null scope, from an
                    // unknown parameter or a failed query, sends the line to the not-modifiable
                    // branch just as a false check does.
                    scopeClause = determineScopeOfAlterClause(paramName, sql);

                    if (checkIfParamIsModifiable(paramName, sql) && scopeClause != null) {
                        // Membership is checked against the PDB list for the job's stage. For
                        // plug-in work options, a target name found in the PDB options replaces
                        // the pfile name and counts as listed even if the stage list lacks it.
                        boolean isPdbOnList = upgCfg.getPdbNamesList(job.getStage()).contains(pdbName);
                        if (plugInOptions.contains(upgCfg.getWorkOption())) {
                            Optional<String> newName = retrieveTargetPdbName(pdbName);
                            if (newName.isPresent()){
                                pdbName = newName.get();
                                isPdbOnList = true;
                            }
                        }
                        if (isPdbOnList) {
                            // Example: open_cursors with value 300 and issys_modifiable IMMEDIATE
                            // gives 'ALTER SYSTEM SET open_cursors=300 SCOPE=both;', which runs in
                            // that PDB because pdbName is passed to quickSQL.
                            String setParamQuery = "ALTER SYSTEM SET " + paramName + "=" + paramValue + " " + scopeClause + ";";

                            logger.info(lang.txt("SET_PDB_PARAM_EXEC", paramName, paramValue));
                            try {
                                sql.quickSQL(pdbName, setParamQuery);
                            } catch (SQLException e) {
                                setPdbParamsStatus = PostStatus.FAILURE;
                                setPdbParamErrMsg = e.getMessage();
                                logger.error(lang.txt("SET_PDB_PARAM_SQL_ERR", paramName, paramValue));
                            }
                        } else {
                            logger.error(lang.txt("SET_PDB_PARAM_NAME_ERROR", pdbName));
                            setPdbParamsStatus = PostStatus.FAILURE;
                            // Here the name is appended without the duplicate test used in the
                            // not-modifiable branch.
                            notModifiable.append(paramName).append(" ");
                        }
                    } else {
                        // Appends the name only if it does not already occur as text in the
                        // collected list.
                        if (notModifiable.indexOf(paramName) == -1) {
                            notModifiable.append(paramName).append(" ");
                        }
                        logger.error(lang.txt("SET_PDB_PARAM_NOT_MODIFIABLE", paramName));
                        setPdbParamsStatus = PostStatus.FAILURE;
                    }
                }
            }

            // If no line matched, or every line was applied, PENDING becomes SUCCESS. Otherwise a
            // non-empty name list replaces any stored SQL message, so the failure details list the
            // parameters.
            if (setPdbParamsStatus == PostStatus.PENDING) {
                logger.info(lang.txt("SET_PDB_PARAM_SUCCESS"));
                setPdbParamsStatus = PostStatus.SUCCESS;
            } else if (notModifiable.length() > 0) {
                setPdbParamErrMsg = lang.txt("SET_PDB_PARAM_ERR", notModifiable.toString());
            }
        } catch (IOException e) {
            setPdbParamsStatus = PostStatus.FAILURE;
            setPdbParamErrMsg = e.getMessage();
            logger.error(lang.txt("SET_PDB_PARAM_IO_ERR", setPdbParamErrMsg));
        }
    }

    /**
     * 
     * @param paramName the parameter name
     * @param sql persistent ExecuteSql instance
     * @return boolean if a PDB-specific parameter is actually modifiable.
     */
    private boolean checkIfParamIsModifiable(String paramName, ExecuteSql sql) {
        // Only a result equal to 'true', ignoring case, counts as modifiable. No row (null) or a
        // query error gives false, and the error also fails the step.
        String queryModifiable
                = "SELECT ispdb_modifiable from sys.V$SYSTEM_PARAMETER WHERE name='" + paramName + "';";
        String queryResult;

        try {
            queryResult = sql.simpleQuery(queryModifiable);
            if (queryResult == null) {
                return false;
            }
            return queryResult.equalsIgnoreCase("true");
        } catch (SQLException e) {
            setPdbParamsStatus = PostStatus.FAILURE;
            setPdbParamErrMsg = e.getMessage();
            logger.error(lang.txt("SET_PDB_PARAM_IS_MODIFIABLE_SQL_ERR"));
        }
        return false;
    }

    /**
     * 
     * @param paramName Parameter name from PFILE
     * @param sql persistent instance ExecuteSql
     * @return scope string or null if parameter does not exist or the query fails
     */
    private String determineScopeOfAlterClause(String paramName, ExecuteSql sql) {
        String querySysModifiable
                = "SELECT issys_modifiable from sys.V$SYSTEM_PARAMETER WHERE name='"
                + paramName + "';";
        String scopeClause;
        String queryResult;

        try {
            queryResult = sql.simpleQuery(querySysModifiable);
            if (queryResult == null) {
                return null;
            }
            // issys_modifiable maps to the clause: DEFERRED to DEFERRED, FALSE to SCOPE=spfile
            // with a warning because the value is written only to the spfile, and any other value,
            // such as IMMEDIATE, to SCOPE=both.
            if (queryResult.equalsIgnoreCase("DEFERRED")) {
                scopeClause = "DEFERRED";
            } else if (queryResult.equalsIgnoreCase("FALSE")) {
                scopeClause = "SCOPE=spfile";
                logger.infoBoth("SET_PDB_PARAM_WARNING", paramName);
            } else {
                scopeClause = "SCOPE=both";
            }
            logger.info(lang.txt("SET_PDB_PARAM_SYS_VALUE", queryResult, paramName));

            return scopeClause;

        } catch (SQLException e) {
            setPdbParamsStatus = PostStatus.FAILURE;
            setPdbParamErrMsg = e.getMessage();
            logger.error(lang.txt("SET_PDB_PARAM_IS_SYS_MODIFIABLE_SQL_ERR"));
        }
        return null;
    }

    /**
     * Maps a source PDB name to its target name through the initial container and its PDB options.
     * An unknown container, or a target name of N/A in any case, gives empty, so the caller keeps
     * the pfile name.
     */
    private Optional<String> retrieveTargetPdbName(String pdbName)  {
        logger.info(lang.entxt("START"));
        Optional<Container> pdbContainer = upgCfg.getInitialContainer(pdbName);
        if (pdbContainer.isPresent()) {
            PDBOptions pdbOptions = upgCfg.getPdbOptions(pdbContainer.get());
            if (!pdbOptions.getTargetName().equalsIgnoreCase("N/A")) {
                logger.info(lang.txt("SET_PDB_PARAM_RETRIEVE_NAME", pdbOptions.getTargetName()));
                logger.info(lang.entxt("END"));
                return Optional.of(pdbOptions.getTargetName());
            }

        }
        logger.info(lang.entxt("END"));
        return Optional.empty();
    }

    /**
     * Accessor
     *
     * @return the pdbParamPattern
     */
    protected Pattern getPdbParamPattern() {
        return pdbParamPattern;
    }

    /**
     * Returns the current status, which is PENDING until executeStep has run.
     */
    public PostStatus getSetPdbParamStatus() {
        return this.setPdbParamsStatus;
    }
}
