/*
 * Decides whether an upgrade check should run for the current configuration. The instance
 * filterByScope first drops checks that have not opted into same-version PDB deployment, then
 * hands off to the static filter. That filter weighs the check's RunScope against whether an RU
 * run is active and whether the classic preupgrade or the AutoUpgrade check set is in use.
 * Subclasses adjust runScope and includedForSameVersionDeploy; the defaults are PREUP_AUTOUP and
 * false, so a check runs in both modes but is excluded from same-version deployment.
 */
package oracle.upgrade.commons.dbinspector.tools;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public abstract class UpgradeCheck extends Check<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

    protected final ChecksEngine engine;
    protected final UpgradeConfig uc;
    protected RunScope runScope = RunScope.PREUP_AUTOUP;

    protected boolean includedForSameVersionDeploy = false;

    public UpgradeCheck(ChecksEngine engine) {
        super(engine);
        this.engine = engine;
        // uc is an alias of the config field inherited from Check, read only after super(engine)
        // has run.
        uc = config;
    }

    public RunScope getRunScope() {
        return runScope;
    }

    @Override
    public boolean filterByScope() {
        // same version PDB deployment only runs checks included for it
        if (uc.getWorkOption() == WorkOption.sameverpdb && !isIncludedForSameVersionDeploy()) {
            return false;
        }
        return filterByScope(uc, runScope);

    }

    /**
     * This method is used by AutoUpgrade to determine if the check must run for
     * same version PDB deployment
     */
    public boolean isIncludedForSameVersionDeploy() {
        return includedForSameVersionDeploy;
    }

    /**
     * Example: a DATAPATCH check is rejected when isRunRu is false. When isRunRu is true it passes
     * the RU tests and autoupg_all is true, so it runs under the AUTOUPGRADE set but not under
     * classic preupgrade, because DATAPATCH is absent from preupg_all.
     */
    public static boolean filterByScope(UpgradeConfig uc, RunScope runScope) {
        boolean autoupg_all = runScope.equals(RunScope.AUTOUPGRADE)
                || runScope.equals(RunScope.PREUP_AUTOUP)
                || runScope.equals(RunScope.DATAPATCH)
                || runScope.equals(RunScope.AUTOPATCH)
                || runScope.equals(RunScope.ALL);

        boolean preupg_all = runScope.equals(RunScope.PREUPGRADE)
                || runScope.equals(RunScope.PREUP_AUTOUP)
                || runScope.equals(RunScope.ALL);
        // do not run this check during RU
        boolean isNotForRu = uc.isRunRu()
                && runScope != RunScope.DATAPATCH
                && runScope != RunScope.ALL
                && runScope != RunScope.AUTOPATCH;
        if (isNotForRu) {
            return false;
        }

        // checks exclusive to RU run only during RU
        boolean skipCheckExclusiveForRu = !uc.isRunRu()
                && runScope == RunScope.DATAPATCH;
        if (skipCheckExclusiveForRu) {
            return false;
        }


        // The set is fixed by isClassicPreupgrade alone, so exactly one of the two scope groups
        // decides the result.
        ChecksSet checksSet = uc.isClassicPreupgrade() ? ChecksSet.PREUPGRADE : ChecksSet.AUTOUPGRADE;
        if (checksSet == ChecksSet.AUTOUPGRADE && autoupg_all) {
            return true;
        }
        if (checksSet == ChecksSet.PREUPGRADE && preupg_all) {
            return true;
        }
        return false;
    }

    /**
     * The set of checks a run uses: the classic preupgrade checks or the AutoUpgrade checks
     */
    public enum ChecksSet {
        PREUPGRADE,
        AUTOUPGRADE
    }
}
