/*
 * Checks engine for patching, fixing the common engine's type parameters to patch config, stage,
 * context and job; PatchCheck subclasses receive it in their constructors.
 */
package oracle.patch.checks;

import java.nio.file.Path;

import oracle.commons.pojo.IDbiUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;

/**
 * Checks engine for patching.
 */
public class PatchChecksEngine extends CommonChecksEngine<PatchConfig, PatchStage, PatchContext, PatchJob> {

    /**
     * Steady data, config, stage, database helpers, the three parameter-file paths, the files base
     * and the logger all go unchanged to the common engine; this class adds no state of its own.
     */
    public PatchChecksEngine(final SteadyData<PatchConfig, PatchStage> steadyData,
                             final PatchConfig config,
                             final PatchStage stage,
                             final IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> dbiUtils,
                             final Path BEFORE_UPG_PFILE,
                             final Path DURING_UPG_PFILE,
                             final Path AFTER_UPG_PFILE,
                             final Path FILES_BASE,
                             final UpgLogger logger) {
        super(steadyData, config, stage, dbiUtils, BEFORE_UPG_PFILE, DURING_UPG_PFILE, AFTER_UPG_PFILE, FILES_BASE, logger);
    }
}
