package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Queries the rules of this package put to the databases of a configuration.
 */
final class ValidSql {

    private ValidSql() {
    }

    /**
     * @return the first row the source database answers, empty if it answers none or can't be reached
     */
    static Optional<String> source(UpgradeConfig uc, String query, UpgLogger logger) {
        return firstRow(CommonDatabase.useSource(uc, logger), query);
    }

    /**
     * @return the first row the target CDB answers, empty if it answers none or can't be reached
     */
    static Optional<String> targetCdb(UpgradeConfig uc, String query, UpgLogger logger) {
        return firstRow(CommonDatabase.useTargetCDB(uc, logger), query);
    }

    private static Optional<String> firstRow(CommonDatabase<?> db, String query) {
        return Optional.ofNullable(db.getExecuteSql().simpleQueryNoError(query)).map(String::trim);
    }

    /**
     * @return the value as a literal of a query
     */
    static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
