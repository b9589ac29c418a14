/*
 * Runs one container's queue of drain steps as a Callable and returns the container name once the
 * queue is empty. Steps that drainActions records as already completed for this container are
 * removed without running. Every other step is run, then removed, then marked completed. On
 * failure the exception's status message is replaced with the failing step's own error text.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Queue;
import java.util.concurrent.Callable;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

public class ContainerStep implements Callable<String> {

    private final Container container;
    private final Queue<DrainStep> pdbStep;
    private final AutoUpgDrainActions drainActions;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    private ContainerStep(
            final Container container, final Queue<DrainStep> pdbStep,
            final AutoUpgDrainActions drainActions, final UpgLogger logger) {
        this.container = container;
        this.pdbStep = pdbStep;
        this.drainActions = drainActions;
        this.logger = logger;
    }

    public static ContainerStep newInstance(
            final Container container, final Queue<DrainStep> pdbStep,
            final AutoUpgDrainActions drainActions, final UpgLogger logger) {
        return new ContainerStep(container, pdbStep, drainActions, logger);
    }

    @Override
    public String call() throws AutoUpgException {

        DrainStep step = null;
        try {
            // peek is used instead of poll, so a step leaves the queue only after it succeeds or
            // is skipped. If it throws, it stays at the head, and the caller's queue keeps every
            // unfinished step.
            while ((step = pdbStep.peek()) != null) {
                final String className = UpgradeUtilities.getClassName(step.getClass());
                if (drainActions.drainStepAlreadyCompleted(step, container)) {
                    logger.info(lang.entxt("SKIPPING_DRAIN_STEP_CONTAINER", className,
                            container.getName()));
                    pdbStep.remove();
                    continue;
                }
                logger.info(lang.entxt("EXECUTING_DRAIN_STEP", className));
                logger.info(step.getMessage());
                step.executeStep();
                // The step is removed before it is marked completed, so a failure while marking
                // leaves it out of the queue but unrecorded.
                pdbStep.remove();
                drainActions.setDrainStepCompleted(step, container);

            }
            return container.getName();

        } catch (final Exception e) {

            if (e instanceof AutoUpgException) {
                AutoUpgException aue = (AutoUpgException) e;
                // step is null only if peek itself threw. Otherwise the current step's error text,
                // or the generic EXCEPTION_ERROR text, overwrites whatever status message the
                // exception already had.
                if (step != null) {
                    if (step.getErrorMessage().isPresent()) {
                        aue.setStatusErrorMsg(step.getErrorMessage().get());
                    } else {
                        aue.setStatusErrorMsg(lang.entxt("EXCEPTION_ERROR"));
                    }
                }
                throw aue;
            }

            // Any other exception is wrapped in UPG0600, and its localized message is used both as
            // the message and as the status text.
            final UPG0600 ex = new UPG0600(e, e.getLocalizedMessage());
            ex.setStatusErrorMsg(e.getLocalizedMessage());
            throw ex;
        }
    }
}
