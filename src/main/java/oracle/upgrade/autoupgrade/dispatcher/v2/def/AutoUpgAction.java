package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.commons.dispatcher.JobStageAction;
import oracle.commons.utils.errors.CommonException;

/**
 * The overall action to do for this task
 */
public interface AutoUpgAction extends JobStageAction<CommonException> {


    /**
     * Start any threads needed by this stage
     */
      @Override
      default void startThreads() {
      }

      @Override
      default void stopThreads() {
      }


}
