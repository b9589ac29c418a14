package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3001;
import oracle.upgrade.autoupgrade.utils.errors.UPG3003;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Checks with DBMS_PDB.CHECK_PLUG_COMPATIBILITY in the target CDB that the description XML file
 * of the container can be plugged in, and fails on the error violations the conversion and the
 * upgrade do not resolve; the warnings are logged.
 */
public class CheckPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep {

    private static final String SEP = "_AUCOLAU_";

    /**
     * Violations the work of the job resolves: the non-CDB conversion (noncdb_to_pdb.sql), the
     * TDE keys imported by the job and, when the database is upgraded after the plug-in, the
     * version, SQL patch and APEX differences.
     */
    private static final BiPredicate<PluginViolation, UpgradeConfig> EXPECTED = (violation, uc) -> {
        if (violation.hasCause(PluginViolation.PluginCause.NONCDB_TO_PDB)
                || violation.hasCause(PluginViolation.PluginCause.WALLET_KEY)) {
            return true;
        }
        final boolean upgraded = Utilities.cmpVersions(uc.getSourceVersion(), uc.getTargetVersion()) != 0;
        return upgraded && (violation.hasCause(PluginViolation.PluginCause.VERSION)
                || violation.hasCause(PluginViolation.PluginCause.SQL_PATCH)
                || violation.hasCause(PluginViolation.PluginCause.APEX));
    };

    /** Error violations left unresolved by the job. */
    public static final BiPredicate<PluginViolation, UpgradeConfig> ERROR_PREDICATE =
            (violation, uc) -> violation.isError() && !"RESOLVED".equalsIgnoreCase(violation.getStatus())
                    && !EXPECTED.test(violation, uc);

    /** Warning violations left unresolved by the job. */
    public static final BiPredicate<PluginViolation, UpgradeConfig> WARNING_PREDICATE =
            (violation, uc) -> violation.isWarning() && !"RESOLVED".equalsIgnoreCase(violation.getStatus())
                    && !EXPECTED.test(violation, uc);

    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    /**
     * @return the description XML file checked
     */
    protected String getXmlFile() {
        return getNonCDBToPDBProperties().getXmlDescFullPath();
    }

    @Override
    public void action() throws AutoUpgException {
        upgLogger.info(lang.entxt("NCDB_CHECK_PLUGIN", getXmlFile(), targetPdbName, upgcfg.getTargetCdb()));
        final List<PluginViolation> violations;
        try {
            violations = checkCompatibility(getXmlFile());
        } catch (SQLException e) {
            throw new UPG3001(e, lang.entxt("DATABASE_ERROR", e.getErrorCode()));
        }
        reportViolations(violations, ERROR_PREDICATE);
    }

    /**
     * Logs the warning violations and fails on those the predicate selects.
     *
     * @param violations the violations found
     * @param failOn     the violations that stop the job
     * @throws UPG3003 when some violation is selected
     */
    void reportViolations(List<PluginViolation> violations, BiPredicate<PluginViolation, UpgradeConfig> failOn)
            throws UPG3003 {
        violations.stream().filter(violation -> WARNING_PREDICATE.test(violation, upgcfg))
                .forEach(violation -> upgLogger.warn(lang.entxt("NCDB_PLUGIN_WARNING", targetPdbName,
                        violation.getReportableString())));
        final List<PluginViolation> errors = violations.stream()
                .filter(violation -> failOn.test(violation, upgcfg)).collect(Collectors.toList());
        if (!errors.isEmpty()) {
            final String text = errors.stream().map(PluginViolation::getReportableString)
                    .collect(Collectors.joining(Constants.NEW_LINE));
            upgLogger.error(lang.entxt("NCDB_PLUGIN_VIOLATIONS", targetPdbName, upgcfg.getTargetCdb(), text));
            throw new UPG3003(text);
        }
        upgLogger.info(lang.entxt("NCDB_PLUGIN_COMPATIBLE", targetPdbName, upgcfg.getTargetCdb()));
    }

    /**
     * Runs DBMS_PDB.CHECK_PLUG_COMPATIBILITY for a description XML file in the root of the
     * target CDB under the name of the new PDB and reads back the violations it recorded.
     *
     * @param xmlFile the description XML file
     * @return the pending violations of the new PDB
     * @throws SQLException when the check or the query fails
     */
    List<PluginViolation> checkCompatibility(String xmlFile) throws SQLException {
        final ExecuteSql sql = getExecuteSql(true);
        final String checkCode = String.join(Constants.NEW_LINE,
                "DECLARE",
                "  compatible BOOLEAN := FALSE;",
                "BEGIN",
                String.format("  compatible := sys.DBMS_PDB.CHECK_PLUG_COMPATIBILITY(pdb_descr_file => '%s', "
                        + "pdb_name => '%s');", xmlFile.replace("'", "''"), targetPdbName.replace("'", "''")),
                "  IF compatible THEN",
                "    DBMS_OUTPUT.PUT_LINE('YES');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('NO');",
                "  END IF;",
                "END;",
                "/");
        final List<String> result = sql.quickSQL("CDB$ROOT", checkCode, true);
        upgLogger.info(lang.entxt("NCDB_CHECK_PLUGIN_RESULT", targetPdbName, result));
        if (result.stream().anyMatch(line -> line.trim().equalsIgnoreCase("YES"))) {
            return new ArrayList<>();
        }
        return queryViolations(sql, true);
    }

    /**
     * Reads the plug-in violations of the PDB: in the target CDB while the container is plugged
     * in, else in the database the job works on at its stage.
     *
     * @param pendingOnly true to leave out the resolved and ignored violations
     * @return the violations
     * @throws SQLException when the query fails
     */
    public List<PluginViolation> getPDBPlugInViolations(boolean pendingOnly) throws SQLException {
        final ExecuteSql sql = getNonCDBToPDBProperties().isPlugin() ? getExecuteSql(true)
                : ExecuteSql.smartExec(upgLogger, upgcfg, getJob().getStage());
        return queryViolations(sql, pendingOnly);
    }

    private List<PluginViolation> queryViolations(ExecuteSql sql, boolean pendingOnly) throws SQLException {
        final String query = "select name||'" + SEP + "'||cause||'" + SEP + "'||type||'" + SEP
                + "'||nvl(error_number, 0)||'" + SEP + "'||nvl(line, 0)||'" + SEP + "'||message||'" + SEP
                + "'||status||'" + SEP + "'||action||'" + SEP + "'||nvl(con_id, 0)"
                + " from sys.pdb_plug_in_violations where upper(name) = upper('" + targetPdbName.replace("'", "''")
                + "')" + (pendingOnly ? " and status = 'PENDING'" : "") + " order by time;";
        final List<PluginViolation> violations = new ArrayList<>();
        for (String row : sql.quickSQL("CDB$ROOT", query)) {
            final String[] items = row.split(SEP, -1);
            if (items.length < 9) {
                upgLogger.warn(lang.entxt("NCDB_PLUGIN_ROW_SKIPPED", row));
                continue;
            }
            violations.add(new PluginViolation(items[0], items[1], items[2], toInt(items[3]), toInt(items[4]),
                    items[5], items[6], items[7], toInt(items[8])));
        }
        return violations;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_CHECK_PLUGIN_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
