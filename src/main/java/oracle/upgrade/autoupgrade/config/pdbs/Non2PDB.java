package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * The PDB options of a non-CDB turned into a PDB of the target CDB. The PDB takes the name the
 * configuration file gives it, else the name of the database: its SID, without the instance number when
 * the database is a cluster resource. Its files are copied when a copy option is given (the target CDB
 * must then be able to place them), else taken as they are, and the non-CDB is not kept.
 */
public final class Non2PDB implements PDBConfigurable {
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final String oracleSid;
    private final List<String> errors;
    private final UpgradeSettingsGear gear;
    private final boolean isClusterwareResource;
    private final String instanceNumber;
    private final NestedOptions nested;

    public Non2PDB(String prefix, List<Container> pdbs, UpgLogger logger, UpgradeConfigValidator ucv,
                   String oracleSid, List<String> errors, UpgradeSettingsGear gear,
                   boolean isClusterwareResource, String instanceNumber) {
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.oracleSid = oracleSid;
        this.errors = errors;
        this.gear = gear;
        this.isClusterwareResource = isClusterwareResource;
        this.instanceNumber = instanceNumber;
        this.nested = new NestedOptions(prefix, logger, ucv, errors);
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        for (Container container : pdbs) {
            String targetName = nested.targetName(container.getName(), defaultPdbName());
            PdbConversionOption conversionOption = nested.conversionOption(container.getName());
            int parallelCreation = nested.parallelCreation(container.getName());
            if (targetName == null || conversionOption == null || parallelCreation < 0
                    || !validateOnTargetCDB(conversionOption)) {
                continue;
            }
            boolean isCopy = conversionOption.getBaseOption() == PdbConversionOption.BaseOption.COPY;
            logger.debug("non-CDB " + oracleSid + " becomes PDB " + targetName + " " + conversionOption);
            pdbOptions.put(container, PDBOptionsBuilder.newBuilder()
                    .targetName(targetName)
                    .pdbConversionOption(conversionOption)
                    .setPdbParallelCreation(parallelCreation)
                    .setKeepSourcePdb(isCopy)
                    .setNonCdbToPdbRequired(true)
                    .build());
        }
        return pdbOptions;
    }

    /**
     * @return the SID of the database, without the instance number of a cluster resource
     */
    private String defaultPdbName() {
        if (isClusterwareResource && instanceNumber != null && !instanceNumber.equals("N/A")
                && oracleSid.length() > instanceNumber.length() && oracleSid.endsWith(instanceNumber)) {
            return oracleSid.substring(0, oracleSid.length() - instanceNumber.length());
        }
        return oracleSid;
    }

    /**
     * A copy option of NONE leaves the placing of the files to the target CDB: it must say where to
     * put them. Checked only while the target CDB is up.
     */
    private boolean validateOnTargetCDB(PdbConversionOption conversionOption) {
        if (conversionOption.getBaseOption() != PdbConversionOption.BaseOption.COPY
                || !UpgradeConfigUtils.isTargetCDBUp(gear, prefix)) {
            return true;
        }
        FileParser parser = gear.getConfigFileParser();
        UpgradeSourceDBValidator targetCDB = new UpgradeSourceDBValidator(
                UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetHome, prefix, "N/A"),
                UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetCdb, prefix, "N/A"),
                gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.targetBase),
                UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetTnsAdminDir, prefix, "N/A"),
                UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetLdapAdminDir, prefix, "N/A"),
                gear, true, null);
        if (!conversionOption.validateTargetCDB(targetCDB, logger)) {
            errors.add(nested.copyOptionError(conversionOption));
            return false;
        }
        return true;
    }
}
