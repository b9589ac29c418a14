/*
 * Translates a utility-independent CommonStage into the stage enum of the options
 * BootSettings.getOptions returns; getCommonStage wraps getCommonStageO and throws
 * IllegalArgumentException naming the stage when no mapping exists.
 */
package oracle.commons.boot;

import java.util.Optional;

public class StageMapper {

    /**
     * Common stages for all utilities
     */
    public enum CommonStage {
        PRECHECKS, PREFIXUPS, POSTCHECKS, POSTFIXUPS
    }

    public static <STAGE extends Enum<STAGE>> Optional<STAGE> getCommonStageO(CommonStage stage) {
        UtilityOptions<?, STAGE, ?> options = BootSettings.getOptions();
        // An implementation may return null; ofNullable turns that into an empty result.
        return Optional.ofNullable(options.getCommonStage(stage));
    }

    public static <STAGE extends Enum<STAGE>> STAGE getCommonStage(CommonStage stage) {
        Optional<STAGE> commonStageO = StageMapper.getCommonStageO(stage);
        return commonStageO.orElseThrow(() -> new IllegalArgumentException(stage.name()));
    }

}
