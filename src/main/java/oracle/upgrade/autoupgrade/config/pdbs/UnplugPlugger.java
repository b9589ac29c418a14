package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * The PDB options of PDBs unplugged from their CDB and plugged into the target CDB: each takes the name,
 * copy option and parallel clause the configuration file gives it; its own name and NOCOPY if it gives
 * none. A PDB whose files are copied stays in the source CDB.
 */
public final class UnplugPlugger implements PDBConfigurable {
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final NestedOptions nested;

    public UnplugPlugger(String prefix, List<Container> pdbs, UpgLogger logger, UpgradeConfigValidator ucv,
                         List<String> errors) {
        this.pdbs = pdbs;
        this.logger = logger;
        this.nested = new NestedOptions(prefix, logger, ucv, errors);
    }

    @Override
    public Map<Container, PDBOptions> execute() {
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        for (Container container : pdbs) {
            String targetName = nested.targetName(container.getName(), container.getName());
            PdbConversionOption conversionOption = nested.conversionOption(container.getName());
            int parallelCreation = nested.parallelCreation(container.getName());
            if (targetName == null || conversionOption == null || parallelCreation < 0) {
                continue;
            }
            logger.debug("PDB " + container.getName() + " is plugged as " + targetName + " " + conversionOption);
            pdbOptions.put(container, PDBOptionsBuilder.newBuilder()
                    .targetName(targetName)
                    .pdbConversionOption(conversionOption)
                    .setPdbParallelCreation(parallelCreation)
                    .setKeepSourcePdb(conversionOption.getBaseOption() == PdbConversionOption.BaseOption.COPY)
                    .build());
        }
        return pdbOptions;
    }
}
