/*
 * Error check for plug-in upgrades. It fails when the target CDB's max_string_size is not STANDARD
 * and differs from the source container's MAX_STRING_SIZE entry in sys.props$. Every missing input
 * passes: an in-place upgrade, an 11 source, an unreachable target, or an empty result from either
 * query. A failure returns the container name and target CDB joined by DELIMITER_CHAR.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "frealvar", fixable = false, lastModified = "09/03/20")
public class max_string_size_on_db extends UpgradeCheck {

    public max_string_size_on_db(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V12201;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws SQLException {

        // In-place upgrades and 11g sources need no comparison with the target cdb
        boolean noStringConversion = uc.getWorkOption().isInPlaceUpgrade()
                || uc.getSourceVersion().startsWith("11");

        // Source versions starting with "11" and in-place upgrades skip the comparison entirely.
        if (noStringConversion) {
            return Action.newJavaResult("SUCCESS");
        }

        // Without a reachable target CDB the values cannot be compared, so the check passes.
        if (engine.targetCdbUnavailable()) {
            return Action.newJavaResult("SUCCESS");
        }

        final ExecuteSql sqlTarget = ExecuteSql.execFromTargetCDB(logger, uc);

        final String query =
                String.join(Constants.NEW_LINE,
                        "select VALUE from sys.v$parameter where NAME='max_string_size';");
        // Runs against the target CDB session, not the source.
        List<String> maxStringSizeCDBList = sqlTarget.quickSQL(query);

        // If the target reports no row for the parameter, the check passes.
        if (maxStringSizeCDBList.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }

        String maxStringSizeInTarget = maxStringSizeCDBList.get(0);
        logger.info("maxStringSizeInTarget: " + maxStringSizeInTarget);
        // The comparison ignores case, and a STANDARD target accepts any source setting.
        boolean isStandardInTarget = maxStringSizeInTarget.equalsIgnoreCase("STANDARD");

        if (isStandardInTarget) {
            return Action.newJavaResult("SUCCESS");
        }

        // Check the same thing in the pdb on the source db.
        List<String> result = sql.quickSQL(conName,
                "select upper(value$) from sys.props$ where upper(name) = 'MAX_STRING_SIZE';");

        // A source container with no MAX_STRING_SIZE property row passes.
        if (result.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }

        String maxStringSizeInSource = result.get(0);
        logger.info("maxStringSizeInSource " + maxStringSizeInSource);
        // Example: target EXTENDED with source EXTENDED passes, while target EXTENDED with source
        // STANDARD fails. Case is ignored, and the source value is already upper-cased by the
        // query.
        boolean maxStringSizeAreTheSame =
                maxStringSizeInTarget.equalsIgnoreCase(maxStringSizeInSource);

        if (maxStringSizeAreTheSame) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(DELIMITER_CHAR, conName, uc.getTargetCdb()));
    }
}
