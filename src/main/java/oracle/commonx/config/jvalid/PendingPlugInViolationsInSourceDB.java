package oracle.commonx.config.jvalid;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.schema.CommonDatabase;

/**
 * A PDB with plug-in violations of the error kind still pending opens restricted, and the jobs can't work on
 * it: the PDBs of a job must have none. A run that follows another one leaves the rule to the first run; a
 * database that can't be reached is left to the checks that need it.
 */
public final class PendingPlugInViolationsInSourceDB<CONFIG extends CommonConfig> extends AbstractValidable<CONFIG> {

    static final String VIOLATIONS_QUERY = "select distinct name from sys.pdb_plug_in_violations "
            + "where status <> 'RESOLVED' and type = 'ERROR';";

    private final UpgLogger logger;
    private final boolean follower;

    private PendingPlugInViolationsInSourceDB(UpgLogger logger, boolean follower) {
        this.logger = logger;
        this.follower = follower;
    }

    public static <CONFIG extends CommonConfig> PendingPlugInViolationsInSourceDB<CONFIG> newInstance(UpgLogger logger,
                                                                                                       boolean follower) {
        return new PendingPlugInViolationsInSourceDB<>(logger, follower);
    }

    @Override
    public boolean appliesTo(CONFIG config, DeployMode depMode) {
        return !follower && config.isCdb() && depMode != null && depMode.databaseRequired()
                && !depMode.isUpgradeOrPostFixups();
    }

    @Override
    public boolean isValidSetup(CONFIG config, DeployMode depMode) {
        clearBrokenRule();
        final Set<String> withViolations;
        try {
            withViolations = CommonDatabase.useSource(config, logger).getExecuteSql()
                    .quickSQL(null, VIOLATIONS_QUERY, false).stream()
                    .map(name -> name.trim().toUpperCase(Locale.ENGLISH))
                    .filter(name -> !name.isEmpty())
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            return true;
        }
        final List<String> pdbs = config.getPdbList().stream()
                .map(Container::getName)
                .filter(name -> withViolations.contains(name.toUpperCase(Locale.ENGLISH)))
                .collect(Collectors.toList());
        if (!pdbs.isEmpty()) {
            setBrokenRule("PPV_PENDING_VIOLATIONS", config.getSid(), String.join(", ", pdbs));
            logger.error(messageEN);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("PPV_SUMMARY");
    }
}
