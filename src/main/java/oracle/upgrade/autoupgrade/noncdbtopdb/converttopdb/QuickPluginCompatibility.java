package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3001;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Checks the plug-in compatibility before the source is closed: the open source is described
 * into a file of its own (DBMS_PDB.DESCRIBE) and that file is checked in the target CDB, so the
 * job stops before any change when the container can not be plugged in.
 */
public class QuickPluginCompatibility extends CheckPluginCompatibility {

    /** ORA-65081: the database is not open read only. */
    private static final int SOURCE_NOT_READ_ONLY = 65081;

    private final BiPredicate<PluginViolation, UpgradeConfig> predicate;

    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this(nonCDBToPDBProperties, ERROR_PREDICATE);
    }

    /**
     * @param nonCDBToPDBProperties properties of the container
     * @param predicate             the violations reported
     */
    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties,
                                    BiPredicate<PluginViolation, UpgradeConfig> predicate) {
        super(nonCDBToPDBProperties);
        this.predicate = predicate;
    }

    @Override
    protected String getXmlFile() {
        return getNonCDBToPDBProperties().getQuickXmlDescFullPath();
    }

    /**
     * Describes the source and checks the description in the target CDB.
     *
     * @return the violations the predicate of this check selects
     * @throws SQLException when the description or the check fails
     */
    public List<PluginViolation> getReportableViolations() throws SQLException {
        return describeAndCheck().stream().filter(violation -> predicate.test(violation, upgcfg))
                .collect(Collectors.toList());
    }

    private List<PluginViolation> describeAndCheck() throws SQLException {
        createConversionDir();
        final String xmlFile = getXmlFile();
        deleteFileLogException(Paths.get(xmlFile));
        upgLogger.info(lang.entxt("PERFORMING_DESCRIBE", getNonCDBToPDBProperties().getConName(), xmlFile));
        if (isUnplugCase) {
            getExecuteSql(false).quickSQL("CDB$ROOT", String.format(
                    "exec dbms_pdb.describe(pdb_descr_file => '%s', pdb_name => '%s');",
                    xmlFile.replace("'", "''"), conName.replace("'", "''")));
        } else {
            getExecuteSql(false).quickSQL(String.format("exec dbms_pdb.describe(pdb_descr_file => '%s');",
                    xmlFile.replace("'", "''")));
        }
        try {
            return checkCompatibility(xmlFile);
        } finally {
            deleteFileLogException(Paths.get(xmlFile));
        }
    }

    @Override
    public void action() throws AutoUpgException {
        upgLogger.info(lang.entxt("NCDB_CHECK_PLUGIN", getXmlFile(), targetPdbName, upgcfg.getTargetCdb()));
        final List<PluginViolation> violations;
        try {
            violations = describeAndCheck();
        } catch (SQLException e) {
            if (e.getErrorCode() == SOURCE_NOT_READ_ONLY) {
                // the source can only be described read only: the check after the describe decides
                upgLogger.info(lang.entxt("NCDB_QUICK_CHECK_SKIPPED", getNonCDBToPDBProperties().getConName(),
                        e.getMessage()));
                return;
            }
            throw new UPG3001(e, lang.entxt("DATABASE_ERROR", e.getErrorCode()));
        }
        reportViolations(violations, predicate);
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_QUICK_CHECK_PLUGIN_MSG");
    }
}
