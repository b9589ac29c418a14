package oracle.upgrade.autoupgrade.config.pdbs;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * The PDB options of the PDBs upgraded in a CDB that already runs the target release (PDBs plugged in
 * from an older release): they keep their names and files, and the ones plugged in from a non-CDB, as
 * the CDB's pending plug-in violations tell, still need their conversion to a PDB.
 */
public final class Non2PDBUpg implements PDBConfigurable {
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final List<String> errors;
    private final UpgradeSettingsGear gear;

    public Non2PDBUpg(String prefix, List<Container> pdbs, UpgLogger logger, List<String> errors,
                      UpgradeSettingsGear gear) {
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.errors = errors;
        this.gear = gear;
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        UpgradeSourceDBValidator dbValidator = gear.getValidator(prefix);
        for (Container container : pdbs) {
            boolean nonCdbToPdbRequired;
            try {
                nonCdbToPdbRequired = dbValidator.isNonCdbToPdbRequired(container.getName(), prefix);
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                errors.add(lang.txt("ERROR_SUMMARY", e.getMessage()));
                continue;
            }
            pdbOptions.put(container, PDBOptionsBuilder.newBuilder()
                    .targetName(container.getName())
                    .pdbConversionOption(PdbConversionOption.createNoCopyInstanceForEmptyConfigFile())
                    .setNonCdbToPdbRequired(nonCdbToPdbRequired)
                    .build());
        }
        return pdbOptions;
    }
}
