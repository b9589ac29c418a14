/*
 * Builds per-PDB plug-in options and clone pairings for a configuration whose source is an
 * existing unplugged or relocated database. For every container in pdbs, execute finds its
 * matching ClonedDB and reads two settings from the configuration. The first is
 * target_pdb_copy_option, keyed by the prefix and a source-level nested name. The second is
 * parallel_pdb_creation_clause, keyed by the container name. Both are validated, and the result is
 * combined into a PDBOptions that uses the clone's name as the target and keeps the source PDB.
 * executeClones returns only the container-to-clone pairing. Both methods go through getClonedDB,
 * so every container must have a matching clone or an IllegalArgumentException ends the call.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * This class will generate PDB configurable for existing unplugged DB.
 */
public class UnplugRelocate implements PDBConfigurable {
    private final Language lang = Language.getInstance();
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final String oracleSid;
    private final String dbName;
    /**
     * Candidates matched to containers by remote unique name; if any one of them is a non-CDB,
     * every container is matched against dbName instead of its own name.
     */
    private final List<ClonedDB> clonedDbs;
    private final String prefix;

    public UnplugRelocate(final String prefix,
                          final List<Container> pdbs,
                          final UpgLogger logger,
                          final String oracleSid,
                          final String dbName,
                          final List<ClonedDB> clonedDbs) {
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.oracleSid = oracleSid;
        this.dbName = dbName;
        this.clonedDbs = clonedDbs;
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        // LinkedHashMap keeps the result in the same order as pdbs, so PDBs are processed in
        // configuration order.
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        for (Container container : this.pdbs) {
            ClonedDB clonedDB = getClonedDB(container);

            // target_pdb_copy_option
            String nestedName = clonedDB.isNonCDB() ? oracleSid : clonedDB.getRemoteDbName();
            // The nested part of the key is oracleSid for a non-CDB clone and the clone's remote
            // DB name otherwise. Lowercasing with Locale.ENGLISH keeps the lookup independent of
            // the default locale.
            String targetPdbCopyOptionKey = UpgradeConfigParameters.targetPdbCopyOption.getLocalNestedKey(prefix, nestedName).toLowerCase(Locale.ENGLISH);
            String targetPdbCopyOption = UpgradeConfigParameters.targetPdbCopyOption.getValue(targetPdbCopyOptionKey);
            // A value of N/A (any case) aborts the whole method with a ConfigurationError naming
            // the SID, so no partial map is ever returned.
            if (targetPdbCopyOption.equalsIgnoreCase("N/A")) {
                throw new ConfigurationError(lang.txt("UR_MX1", oracleSid));
            }
            PdbConversionOption conversionOption = PdbConversionOption.createCopyInstanceForConfigFile(targetPdbCopyOption);
            logger.debug("validating target_pdb_copy_option");
            // An invalid copy option is reported with the parameter name, the raw value and the
            // prefix.
            if (!conversionOption.validate(logger, true)) {
                throw new ConfigurationError(lang.txt("UCM_38",
                        UpgradeConfigParameters.targetPdbCopyOption.getName(),
                        targetPdbCopyOption, prefix));
            }
            // parallel_pdb_creation_clause
            String pdbParallelKey = prefix + "." + UpgradeConfigParameters.parallelPdbCreationClause.getName(container.getName()).toLowerCase(Locale.ENGLISH);
            String rawPdbParallelClause = UpgradeConfigParameters.parallelPdbCreationClause.getValue(pdbParallelKey);
            UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger);
            // Validation runs before parseInt so that a rejected value surfaces as
            // ConfigurationError UCM_85 rather than as a parse exception.
            boolean isValidPdbCreateDegree = ucv.validateParallelPdbCreationClause(rawPdbParallelClause);
            if (!isValidPdbCreateDegree) {
                throw new ConfigurationError(lang.entxt("UCM_85", rawPdbParallelClause, prefix));
            }
            int pdbParallelCreationClause = Integer.parseInt(rawPdbParallelClause);

            // The target PDB takes the clone's name, not the container's name.
            String targetPdbName = clonedDB.getName();

            // setKeepSourcePdb(true) is fixed for this configurable, so the source PDB is always
            // kept.
            pdbOptions.put(container, PDBOptionsBuilder.newBuilder()
                    .targetName(targetPdbName)
                    .setPdbParallelCreation(pdbParallelCreationClause)
                    .pdbConversionOption(conversionOption)
                    .setKeepSourcePdb(true)
                    .build()
            );
        }
        return pdbOptions;
    }

    /**
     * This method will generate a list of PDBs, to be cloned.
     * @return Map with the info of the list of source PDBs and target PDBs to be cloned.
     */
    @Override
    public Map<Container, ClonedDB> executeClones() {
        // A plain HashMap, so unlike execute this result carries no ordering.
        Map<Container, ClonedDB> cloneMap = new HashMap<>();
        for (Container container : this.pdbs) {
            ClonedDB clonedDB = getClonedDB(container);
            cloneMap.put(container, clonedDB);
        }
        return cloneMap;
    }

    /**
     * The method will find the {@link ClonedDB} that contains the {@link Container} PDB.
     * @param container PDB to be cloned.
     * @return References between source and PDB.
     */
    private ClonedDB getClonedDB(Container container) {
        // This is recomputed on each call over all clones, so a single non-CDB in clonedDbs makes
        // every container resolve by dbName to the same clone. For example, with one non-CDB clone
        // whose unique name is DB1 and dbName "db1", every container maps to that clone because
        // the comparison ignores case.
        boolean isNonCdb = clonedDbs.stream().anyMatch(ClonedDB::isNonCDB);
        String remoteName = isNonCdb ? dbName : container.getName();
        // findAny means that when several clones share the unique name, any one of them may be
        // returned. When none matches, the thrown exception's message is the name that was
        // searched for.
        return clonedDbs.stream()
                .filter(clone -> clone.getRemoteDbUniqueName().equalsIgnoreCase(remoteName))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(remoteName));
    }
}
