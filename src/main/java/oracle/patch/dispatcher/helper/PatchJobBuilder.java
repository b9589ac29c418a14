/*
 * Builds a PatchJobDefinition from the stages added through the inherited CommonJobBuilder
 * methods. It also turns generic actions into SimplePatchJobAction objects. Each of these actions
 * records the thread that runs it so that stopNow can interrupt that thread. A stage counts as
 * successful only if that thread is not interrupted when the action returns.
 */
package oracle.patch.dispatcher.helper;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import oracle.commons.dispatcher.helper.CommonJobBuilder;
import oracle.commons.dispatcher.helper.GenericAction;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.dispatcher.def.PatchJobAction;
import oracle.patch.dispatcher.def.PatchJobCreator;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.dispatcher.def.PatchJobValidation;
import oracle.patch.dispatcher.def.SimplePatchJobAction;
import oracle.patch.pojo.PatchStage;

public class PatchJobBuilder extends
    CommonJobBuilder<PatchStage, CommonException, PatchJobAction,
        PatchJobValidation, PatchJobStage, PatchJobDefinition, PatchJobBuilder> {

  private final PatchJobCreator creator;

  public PatchJobBuilder(final PatchJobCreator creator,
      final UpgLogger logger) {
    super(PatchJobStage::new, creator, logger, PatchStage.DISPATCH);
    this.creator = creator;
    // pending is always a generic method
    addGenericMethod(PatchStage.PENDING, () -> {
    }, true);
  }

  @Override
  public PatchJobAction getGenericAction(
      GenericAction<CommonException> genericAction) {
    return new SimplePatchJobAction(this.creator.getConfig(),
        this.creator.getJob(), this.logger) {
      // Set by executePatchStage to the running thread and null until then, which is what stopNow
      // waits for.
      Thread thread;

      @Override
      public boolean executePatchStage() throws CommonException {
        thread = Thread.currentThread();
        genericAction.executeAction();
        // if thread is not interrupted, stage is successful.
        return !Thread.currentThread().isInterrupted();
      }

      @Override
      public void stopNow() {
        // Polls for up to 5 seconds, every 200 ms, until thread is set, so a stop that comes just
        // before the stage starts can still find a thread to interrupt.
        Utilities.probeFor(TimeUnit.SECONDS, 5L,
            () -> Optional.ofNullable(thread).isPresent(),
            TimeUnit.MILLISECONDS, 200L, logger);
        Optional.ofNullable(thread).ifPresent(Thread::interrupt);
      }

    };
  }

  @Override
  public PatchJobDefinition create() {
    // stages is the inherited collection filled by the addJobStage calls, so create must come
    // after every stage has been added.
    return new PatchJobDefinition(stages, logger);
  }
}
