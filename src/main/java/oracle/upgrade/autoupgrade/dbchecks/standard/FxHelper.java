package oracle.upgrade.autoupgrade.dbchecks.standard;

import java.nio.file.Path;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;

/**
 * Helper class for Checks and Fixup executions.
 */
public class FxHelper {

    private FxHelper() {

    }

    /**
     * Saves a new composed state for the context value linked to the stage
     * for each container name of the configuration.
     *
     * @param stage     the stage of the operation
     * @param job       the job of the operation
     * @param config    the config of upgrade
     * @param dbiUtils  the dbiutils
     * @param logger    the logger
     * @param <STAGE>   stage
     * @param <CONTEXT> context
     * @throws IllegalArgumentException if the stage has no context value
     */
    public static <STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>>
    void saveComposedState(final STAGE stage,
                           final CommonJob<STAGE, CONTEXT, ?> job,
                           final CommonConfig config,
                           final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils,
                           final UpgLogger logger
    ) {
        final Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        final Optional<CONTEXT> opc = dbiUtils.stageToContextValue(stage);
        logger.info(lang.entxt("ABT_M1", job.getStage().name()));
        logger.info(lang.entxt("ABT_M2", config.getSid()));
        // forcing the context value to be initiated
        final CONTEXT contextValue = opc.orElseThrow(IllegalArgumentException::new);
        dbiUtils.configToConNames().forEach(conName -> {
            logger.info(lang.entxt("ABT_M3", conName, contextValue.name()));
            job.saveToDB(conName, contextValue,  new ComposedState());
            job.saveToDB(conName, ContextMapper.<CONTEXT>getCommonContext(ContextMapper.CommonContext.container_stage), stage);
          });
        logger.info(lang.entxt("END"));
    }

    public static Path stageToDir(final StageMethods stage, final CommonConfig config) {
        return config.getPath(stage.getDirectory());
    }

}
