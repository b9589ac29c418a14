/*
 * Checks, for a container database job, that each PDB named in the job configuration is open in
 * the mode its database role needs. It reads the open mode of every PDB from the source container,
 * keyed by trimmed upper-case name, then filters the configured PDBs: the seed and root are
 * skipped, as are PDBs the container did not report. The rest must be read write on a primary, or
 * read only or read write otherwise. Every failing PDB goes into one message.
 */
package oracle.commonx.config.jvalid;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.pojos.PdbOpenMode;

/**
 * The PDBs a job works on must be open in the container database: read write in a primary database, read
 * only in a standby one. The seed and the root are not checked. A database that can't be reached is left to
 * the checks that need it.
 */
public final class PDBsAreOpenInRightState<CONFIG extends CommonConfig> extends AbstractValidable<CONFIG> {

    /**
     * Compared against upper-cased configured names, so any letter case in the configuration
     * matches.
     */
    static final String SEED = "PDB$SEED";
    static final String ROOT = "CDB$ROOT";

    private final UpgLogger logger;
    private final DeployMode depMode;

    private PDBsAreOpenInRightState(UpgLogger logger, DeployMode depMode) {
        this.logger = logger;
        this.depMode = depMode;
    }

    public static <CONFIG extends CommonConfig> PDBsAreOpenInRightState<CONFIG> newInstance(UpgLogger logger,
                                                                                             DeployMode depMode) {
        return new PDBsAreOpenInRightState<>(logger, depMode);
    }

    @Override
    public boolean appliesTo(CONFIG config, DeployMode mode) {
        // The mode passed in wins; the one given at construction is used only when the call passes
        // null.
        final DeployMode effective = mode != null ? mode : depMode;
        return config.isCdb() && effective != null && effective.databaseRequired()
                && !effective.isUpgradeOrPostFixups();
    }

    @Override
    public boolean isValidSetup(CONFIG config, DeployMode mode) {
        // Reset first so a pass after an earlier failure does not keep the old reason.
        clearBrokenRule();
        final Map<String, PdbOpenMode> pdbModes = new HashMap<>();
        try {
            CommonDatabase.useSource(config, logger).getPdbStatusFromCDB()
                    .forEach((name, openMode) -> pdbModes.put(name.trim().toUpperCase(Locale.ENGLISH), openMode));
        } catch (SQLException e) {
            // A failed query counts as valid, leaving the report to the checks that need the
            // database.
            return true;
        }
        // A role that is not set is treated as primary.
        final boolean primary = config.getDbRole() == null || config.getDbRole() == DatabaseRole.PRIMARY;
        // E.g. on a primary, PDB1 read only fails; on a standby, PDB1 mounted fails while read
        // write passes.
        final List<String> notOpen = config.getPdbList().stream()
                .map(container -> container.getName().toUpperCase(Locale.ENGLISH))
                .filter(name -> !name.equals(SEED) && !name.equals(ROOT))
                .filter(name -> pdbModes.containsKey(name))
                .filter(name -> primary ? pdbModes.get(name) != PdbOpenMode.READ_WRITE
                        : pdbModes.get(name) != PdbOpenMode.READ_ONLY && pdbModes.get(name) != PdbOpenMode.READ_WRITE)
                .map(name -> name + " (" + pdbModes.get(name) + ")")
                .collect(Collectors.toList());
        // Each failing entry is the name followed by its mode in parentheses, joined by commas.
        if (!notOpen.isEmpty()) {
            setBrokenRule("POS_PDBS_NOT_OPEN", config.getSid(), String.join(", ", notOpen));
            logger.error(messageEN);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("POS_SUMMARY");
    }
}
