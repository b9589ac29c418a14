/*
 * Applies SKIP entries from a check list configuration: checkSkipRules drops matching checks from
 * a list of checks, and fixUpsSkipRules drops the SKIP entries themselves from a fix-up list. Both
 * log the check list file once, only when at least one SKIP entry exists, and change the list they
 * are given in place.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.tools.Check;

public class Filters {

    private Filters() {
    }

    public static <STAGE extends Enum<STAGE>> void checkSkipRules(List<FxEntry<STAGE>> skipRules, UpgLogger logger,
                                                                   CommonConfig config, List<? extends Check<?, ?, ?, ?>> checksToRun) {
        List<FxEntry<STAGE>> skips = getSkips(skipRules);
        if (skips.size() == 0)
            return;
        logger.warnBoth("CRF_M2", config.getCheckListFile());
        // The loop walks the separate list from getSkips, so removing from checksToRun does not
        // disturb it; removeIf drops every check of that name, and a SKIP name with no matching
        // check is ignored without a log line.
        for (FxEntry<STAGE> fx : skips) {
            boolean checkIsPresentInFilteredChecks = checksToRun.stream()
                    .anyMatch(check -> check.getCheckName().equals(fx.getCheckName()));
            if (fx.getRunFix() == FxRun.SKIP && checkIsPresentInFilteredChecks) {
                logger.warnBoth("CRF_M1", fx.toString());
                checksToRun.removeIf(check -> check.getCheckName().equals(fx.getCheckName()));
            }
        }
    }

    public static <STAGE extends Enum<STAGE>> void fixUpsSkipRules(List<FxEntry<STAGE>> fixUpsToRun, UpgLogger logger, CommonConfig uc) {
        List<FxEntry<STAGE>> skipList = getSkips(fixUpsToRun);
        if (skipList.size() == 0)
            return;
        logger.warnBoth("CRF_M2", uc.getCheckListFile());
        for (FxEntry<STAGE> fx : skipList) {
            logger.warnBoth("CRF_M3", fx.toString());
            // remove matches by equals and deletes only the first equal entry; skipList is a
            // separate list, so removing here does not affect the loop.
            fixUpsToRun.remove(fx);
        }

    }

    /**
     * Collects into a new list and leaves the input unchanged.
     */
    private static <STAGE extends Enum<STAGE>> List<FxEntry<STAGE>> getSkips(List<FxEntry<STAGE>> checklist) {
        return checklist.stream().filter(entry -> entry.getRunFix() == FxRun.SKIP).collect(Collectors.toList());
    }

}
