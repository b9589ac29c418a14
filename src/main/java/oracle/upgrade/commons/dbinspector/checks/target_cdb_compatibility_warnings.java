/*
 * Same target CDB plug-in check as target_cdb_compatibility, but with WARNING severity and
 * reporting only violations that match CheckPluginCompatibility.WARNING_PREDICATE, still narrowed
 * by work option in getPredicate.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.function.BiPredicate;

import oracle.commons.annotations.CheckInfo;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.UpgradeConfig;

@CheckInfo(contact = "asmith", fixable = false,
        lastModified = "07/11/23")
public class target_cdb_compatibility_warnings extends target_cdb_compatibility {

    public target_cdb_compatibility_warnings(ChecksEngine engine) {
        super(engine);
        severity = Severity.WARNING;
    }

    /**
     * Used by both the local and the remote path of the inherited check, because both build their
     * filter through getPredicate.
     */
    @Override
    BiPredicate<PluginViolation, UpgradeConfig> getBasePredicate() {
        return CheckPluginCompatibility.WARNING_PREDICATE;
    }
}
