/*
 * Post-upgrade check that each PDB known to the upgrade configuration ends up open and
 * unrestricted. executeStep first calls openDbForValidation to open the CDB root and any unopened
 * PDBs. It then reads the name, open mode and restricted flag of every PDB from v$pdbs in
 * CDB$ROOT. PDBs found mounted or restricted go into invalidPdbs, their plug-in violations are
 * logged, and UPG1524 is thrown. The pdbStatus and pdbStatusException fields set there are what
 * getDetails and getENDetails later turn into report text, so those methods reflect the last
 * executeStep run.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1524;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.PdbOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class ValidatePdbStatus extends BackBone implements PostUpgradeStep {
    /**
     * Names of PDBs found mounted or restricted; executeStep fills it and getPdbDetails later
     * lists it sorted.
     */
    private final List<String> invalidPdbs = new ArrayList<>();
    private final UpgradeConfig uc;
    private final UpgradeJob job;
    private final ExecuteSql sql;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Stays PENDING until executeStep succeeds or fails; getFullDetails picks its text by this
     * value.
     */
    private PostActions.PostStatus pdbStatus = PostActions.PostStatus.PENDING;
    /**
     * Set only when the v$pdbs query fails; when the failure comes from invalid PDBs it stays null
     * and the details list the PDBs instead.
     */
    private AutoUpgException pdbStatusException;

    /**
     * Checks after the upgrade that the PDBs are open and not restricted.
     *
     * @param uc     UpgradeConfig
     * @param logger UpgLogger
     * @param job    UpgradeJob
     */
    public ValidatePdbStatus(UpgradeConfig uc, UpgLogger logger, UpgradeJob job) {
        super(job.getJobId());
        this.uc = uc;
        this.logger = logger;
        this.job = job;
        // The SQL executor is built from the stage the job reports when this step is created.
        this.sql = ExecuteSql.smartExec(logger, uc, job.getStage());
    }


    @Override
    public void executeStep() throws AutoUpgException {
        this.logger.info(lang.entxt("START"));
        // Joins the three columns with the ':_:' marker so each result row is one string that
        // split can take apart below.
        String statusQuery = String.format("select name || '%s' || open_mode || '%s' || restricted from sys.v$pdbs;", ":_:", ":_:");

        // Runs before the query so that v$pdbs reflects the PDBs this step has just opened.
        openDbForValidation();
        Map<String, PdbStatus> statusMap = new HashMap<>();

        try {
            List<String> results = sql.quickSQL("CDB$ROOT", statusQuery);
            logger.info(results.toString());

            for (String row : results) {
                // Limit -1 keeps trailing empty fields: 'PDB1:_:MOUNTED:_:' gives
                // ['PDB1','MOUNTED',''], so values[2] exists and, not being NO, counts as
                // restricted.
                String[] values = row.split(":_:", -1);
                String pdbName = values[0];
                PdbOpenMode pdbOpenMode = PdbOpenMode.getOpenMode(values[1]);
                // Only NO, in any case, means logins are allowed; any other value, such as YES, is
                // treated as restricted.
                DBLoginStatus dbLoginStatus = values[2].equalsIgnoreCase("NO") ? DBLoginStatus.ALLOWED : DBLoginStatus.RESTRICTED;
                // Rows for PDBs that the upgrade configuration has no container for are dropped
                // here and never checked.
                this.uc.getContainer(pdbName)
                        .ifPresent(container -> statusMap.put(pdbName, new PdbStatus(pdbOpenMode, dbLoginStatus)));
            }
        } catch (SQLException e) {
            // A failed query is recorded as FAILURE with its converted exception, so
            // getFullDetails shows the exception text; it is reported to the progress manager
            // before being rethrown.
            this.pdbStatus = PostActions.PostStatus.FAILURE;
            this.pdbStatusException = AutoUpgException.convertToUpgrade(new SQL100(e));
            ProgressManager.processAuException(this, logger, pdbStatusException, e.getMessage());
            throw pdbStatusException;
        }

        logger.info(statusMap.toString());
        // The lambda parameter pdbStatus shadows the field of the same name, and the field is not
        // changed in this loop. A mounted PDB is invalid whatever its restricted flag; an open one
        // is invalid only if restricted.
        statusMap.forEach((pdb, pdbStatus) -> {
            if (pdbStatus.pdbOpenMode == PdbOpenMode.MOUNTED) {
                this.invalidPdbs.add(pdb);
            } else if (pdbStatus.pdbLoginStatus == DBLoginStatus.RESTRICTED) {
                this.invalidPdbs.add(pdb);
            }
        });

        // An empty invalid list, including the case where no configured PDB was returned, counts
        // as SUCCESS.
        this.pdbStatus = this.invalidPdbs.isEmpty() ? PostActions.PostStatus.SUCCESS : PostActions.PostStatus.FAILURE;
        if (this.pdbStatus == PostActions.PostStatus.FAILURE) {
            String errMsg;

            // Try to log information about restricted status and plugin violation problems (if required)
            try {
                // Violation lookup is best effort: any exception leaves errMsg empty, so the
                // caller still gets UPG1524 with the PDB list.
                errMsg = logPluginViolations(invalidPdbs);
            } catch (Exception e) {
                // This is in case something went wrong while logging the problem, we should not fail the main steps
                // just for this reason.
                errMsg = "";
            }
            throw new UPG1524(errMsg, invalidPdbs);
        }
        this.logger.info(lang.entxt("STOP"));
    }

    /**
     * Opens CDB$ROOT if needed, trying a normal open first and then one with the after-upgrade
     * pfile. It then gathers every configured PDB of the job's stage that is not yet open,
     * skipping those whose container status is ERROR. When openPdbsInAllNodes reports true the
     * method ends there; otherwise each gathered PDB is opened with DBUtils.openPDBInFinalMode.
     */
    void openDbForValidation() {
        logger.info(lang.entxt("START"));

        Database db = Database.useSmartDB(logger, uc, getJob().getStage());

        // Check whether the CDB is open
        boolean isDBNotOpened = !db.isDBOpened("CDB$ROOT", false);

        if (isDBNotOpened) {
            // Open the CDB
            logger.warn(lang.entxt("EXPECTED_DATABASE_TO_BE_OPENED", "CDB$ROOT"));
            String noPfile = "";
            db.dbOpenNormal(noPfile);
            // If the database could not be opened, try again with the after-upgrade pfile
            boolean isDBNotOpenedWithSpFile = !db.isDBOpened("CDB$ROOT", false);
            if (isDBNotOpenedWithSpFile) {
                String afterUpgradePfile = PFileLocation.getAfterPFileLocation(this.uc);
                db.dbOpenNormal(afterUpgradePfile);
            }
        }

        // Collect the containers that are not open yet, skipping those in error.
        List<String> pdbList = this.uc.getPdbNamesList(getJob().getStage());
        List<String> pdbNewList = new ArrayList<>();
        for (String pdbName : pdbList) {
            Optional<Status> opcStatus = getFromConName(pdbName, ContextValues.container_status);
            // Containers whose recorded status is ERROR are left as they are and not opened.
            if (opcStatus.isPresent() && opcStatus.get().equals(Status.ERROR)) {
                logger.warn(lang.entxt("PDB_ERROR_SKIP_OPEN", pdbName));
                continue;
            }
            boolean isPDBNotOpened = !db.isDBOpened(pdbName, false);
            if (isPDBNotOpened) {
                logger.warn(lang.entxt("EXPECTED_DATABASE_TO_BE_OPENED", pdbName));
                pdbNewList.add(pdbName);
            }
        }
        // With nothing to open, return before the RAC helper is built.
        if (pdbNewList.isEmpty()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        AfterUpgradeRACSetup afterUpgradeRACSetup = new AfterUpgradeRACSetup(this.uc, logger, getJob().getJobId());
        // Check if we are running on RAC and open PDBs on all nodes, if we are on RAC
        if (afterUpgradeRACSetup.openPdbsInAllNodes()) {
            logger.info(lang.entxt("STOP"));
            return;

        }
        for (String pdbName : pdbNewList) {
            DBUtils.openPDBInFinalMode(pdbName, this.uc, getJob().getStage(), logger);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * For each invalid PDB, builds a no-plugin non-CDB-to-PDB property set naming that PDB, so
     * CheckPluginCompatibility can query its plug-in violations. That PDB's violations are joined
     * by newlines, logged as a warning and appended to the result directly after the previous
     * PDB's text. A failed query for one PDB logs a warning and appends the exception text
     * instead, and the loop goes on with the next PDB.
     */
    private String logPluginViolations(List<String> invalidPdbs) {
        StringBuilder sb = new StringBuilder();
        invalidPdbs.forEach((pdb) -> {
            // Create a non-CDB to PDB configuration that contains the pdb name in CON_NAME (requirement for
            // getPDBPlugInViolations)
            NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                    .noPlugin()
                    .job(job.getJobId())
                    .logger(logger)
                    .uc(uc)
                    .stage(job.getStage())
                    .container(pdb)
                    .build();
            CheckPluginCompatibility pluginQuery = new CheckPluginCompatibility(properties);
            try {
                String violations = pluginQuery.getPDBPlugInViolations(true).stream()
                        .map(PluginViolation::getReportableString).collect(Collectors.joining(Constants.NEW_LINE));
                sb.append(violations);
                // Report the violations as a warning
                logger.warnBoth("PDB_VIOLATIONS", pdb, violations);
            } catch (SQLException e) {
                logger.warnBoth("PDB_VIOLATIONS_QUERY_ERROR", pdb);
                sb.append(e.toString());
            }
        });
        return sb.toString();
    }

    @Override
    public String getMessage() {
        return lang.txt("PDB_STATUS_MSG");
    }

    @Override
    public String getDetails() {
        return getFullDetails(false);
    }

    @Override
    public String getENDetails() {
        return getFullDetails(true);
    }

    /**
     * Builds the report body from pdbStatus. SUCCESS and PENDING give the status in brackets
     * followed by the bracketed NONE text. A query failure gives the status and the exception
     * text. An invalid-PDB failure gives the status, a newline and the list from getPdbDetails.
     * The body is then wrapped in a template naming the database, in English or localized form as
     * useEnglish asks.
     */
    private String getFullDetails(boolean useEnglish) {
        String details;
        switch (this.pdbStatus) {
            case SUCCESS:
            case PENDING:
                details = String.format("[%s] [%s]", this.pdbStatus.name(), useEnglish ? lang.entxt("NONE") : lang.txt("NONE"));
                break;
            case FAILURE:
                if (this.pdbStatusException != null) {
                    details = String.format("[%s] [%s]", this.pdbStatus.name(), pdbStatusException.toString());
                } else {
                    details = String.format("[%s]%s%s", this.pdbStatus.name(), Constants.NEW_LINE, getPdbDetails(useEnglish));
                }
                break;
            default:
                // Any other PostStatus value is rejected rather than reported.
                throw new IllegalArgumentException(this.pdbStatus.name());
        }
        String fullDetails;

        if (useEnglish) {
            fullDetails = details.equals(lang.entxt("NONE")) ?
                    lang.entxt("PDB_STATUS_DETAILS_NONE", this.uc.getDbName()) :
                    lang.entxt("PDB_STATUS_DETAILS", this.uc.getDbName(), details);
        } else {
            fullDetails = details.equals(lang.txt("NONE")) ?
                    lang.txt("PDB_STATUS_DETAILS_NONE", this.uc.getDbName()) :
                    lang.txt("PDB_STATUS_DETAILS", this.uc.getDbName(), details);
        }
        return fullDetails;
    }

    /**
     * Lists invalid PDBs in natural string order, one tab-indented, newline-ended line each; for
     * [PDB2, PDB1] the PDB1 line comes first.
     */
    private String getPdbDetails(boolean useEnglish) {
        StringBuilder sb = new StringBuilder();

        invalidPdbs.stream()
                .sorted()
                .forEach(pdb -> {
                    if (useEnglish) {
                        sb.append('\t').append(lang.entxt("PDB_STATUS_ISSUES", pdb)).append(Constants.NEW_LINE);
                    } else {
                        sb.append('\t').append(lang.txt("PDB_STATUS_ISSUES", pdb)).append(Constants.NEW_LINE);
                    }
                });
        return sb.toString();
    }

}
