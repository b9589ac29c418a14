package oracle.upgrade.commons.dbinspector.tools;

import java.util.Comparator;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.pojo.UpgradeLevel;
import oracle.commonx.pojos.Container;

/**
 * Orders the fixups of a stage into the batches they run in. Fixups of checks that keep a
 * container order run by level (CDB$ROOT first, then PDBs and application roots, then application
 * root clones, then application PDBs); other fixups run with the first level. Within a level the
 * fixups that run in parallel come before those that run alone. Two fixups that compare equal run
 * in the same batch.
 *
 * @param <STAGE> stage of the job
 */
public class FixupTriggerComparator<STAGE extends Enum<STAGE> & StageMethods>
        implements Comparator<FixUpTrigger<STAGE, ?, ?>> {

    private final CommonConfig config;
    private final STAGE stage;
    private final IDbiUtils<?, STAGE, ?, ?> dbiUtils;

    public FixupTriggerComparator(CommonConfig config, STAGE stage, IDbiUtils<?, STAGE, ?, ?> dbiUtils) {
        this.config = config;
        this.stage = stage;
        this.dbiUtils = dbiUtils;
    }

    @Override
    public int compare(FixUpTrigger<STAGE, ?, ?> fx1, FixUpTrigger<STAGE, ?, ?> fx2) {
        int cmp = Integer.compare(level(fx1), level(fx2));
        if (cmp != 0) {
            return cmp;
        }
        return Boolean.compare(fx1.isSerialFixUp(), fx2.isSerialFixUp());
    }

    private int level(FixUpTrigger<STAGE, ?, ?> fx) {
        if (!config.isCdb() || !fx.getCheck().getRootOrder().useOrdering()) {
            return UpgradeLevel.ZERO_ROOT.getVal();
        }
        if ("CDB$ROOT".equalsIgnoreCase(fx.getConName())) {
            return UpgradeLevel.ZERO_ROOT.getVal();
        }
        Optional<Container> container = dbiUtils.getContainer(fx.getConName(), stage);
        if (!container.isPresent()) {
            return UpgradeLevel.ONE_PDBS_AND_APPROOT.getVal();
        }
        try {
            return container.get().getUpgradeLevel().getVal();
        } catch (IllegalStateException e) {
            // application seeds keep no level of their own
            return UpgradeLevel.FOUR_APP_PDBS.getVal();
        }
    }
}
