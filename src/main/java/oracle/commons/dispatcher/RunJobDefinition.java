package oracle.commons.dispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * Runs the stages of a job definition for a job, in order.
 * <p>
 * Before each stage the job is moved to that stage (with a new mark for its trace) and, when the
 * stage asks for it, the stage is recorded in the job context under the dispatcher key. When the
 * job runs again (a rerun after an error or a resumed job), the stages before the recorded one that
 * allow the skip are not executed again; the job goes on from the recorded stage. Once all stages
 * ran, the record is removed.
 *
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the keys of the job context
 * @param <JOB>     the job
 * @param <E>       the exception thrown by the stages
 * @param <A>       the actions of the stages
 * @param <V>       the validations of the stages
 * @param <S>       the stages
 * @param <D>       the job definition
 */
public class RunJobDefinition<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>, E extends Exception, A extends JobStageAction<E>,
        V extends JobStageValidation, S extends JobStageWithSkip<STAGE, E, A, V>,
        D extends JobDefinitionWithStages<E, A, V, STAGE, S>> extends CommonBackBone<STAGE, CONTEXT, JOB> {

    private static final String INDEX_SEPARATOR = "@";

    private final D jobDefinition;
    private final CONTEXT dispatcherStage;
    private volatile boolean stopRequested = false;

    /**
     * Instantiates a new runner.
     *
     * @param job             the job
     * @param jobDefinition   the stages to run
     * @param logger          the logger of the job
     * @param dispatcherStage the key of the job context under which the stage reached is recorded
     */
    public RunJobDefinition(final JOB job, final D jobDefinition, final UpgLogger logger,
                            final CONTEXT dispatcherStage) {
        super(job, logger);
        this.jobDefinition = jobDefinition;
        this.dispatcherStage = dispatcherStage;
    }

    /**
     * @return the job definition run
     */
    public D getJobDefinition() {
        return jobDefinition;
    }

    /**
     * Run the stages of the job definition.
     *
     * @return true when every stage executed reported success
     * @throws E               when a stage fails
     * @throws JobAbortRequest when the job was stopped
     */
    public boolean runJob() throws E {
        stopRequested = false;
        final List<S> stages = jobDefinition.getJobStages();
        final int resumeIndex = getResumeIndex(stages);
        final Map<STAGE, Integer> stageCount = new HashMap<>();
        boolean result = true;

        jobDefinition.resetExecution();
        jobDefinition.startThreads();
        try {
            for (int i = 0; i < stages.size(); i++) {
                checkStopRequest();
                final S jobStage = stages.get(i);
                final STAGE stage = jobStage.getStage();
                final int count = stageCount.merge(stage, 1, Integer::sum) - 1;

                if (i < resumeIndex && jobStage.isAllowSkip()) {
                    logger.info(lang.entxt("RJD_SKIP_STAGE", stage.name(), getJob().getJobId()));
                    continue;
                }

                jobDefinition.setCurrentStage(jobStage);
                updateStage(stage, count);
                if (jobStage.recordContext()) {
                    addJobContext(dispatcherStage, stage.name() + INDEX_SEPARATOR + i);
                }
                jobStage.init();
                updateOperation(Operation.EXECUTING);
                jobStage.executeStage();
                setEndMark();
                checkStopRequest();

                if (jobStage.isExecuted() && !jobStage.isSuccessful()) {
                    logger.info(lang.entxt("RJD_STAGE_NOT_SUCCESSFUL", stage.name(), getJob().getJobId()));
                    result = false;
                }
            }
            removeJobContext(dispatcherStage);
        } finally {
            // the stage the job stopped in stays current: the status and the restore rules read it
            jobDefinition.stopThreads();
        }
        return result;
    }

    /**
     * Stop the job: the stage being executed is stopped, the threads of the job are cancelled and
     * no further stage runs.
     */
    public void stopNow() {
        stopRequested = true;
        final Optional<S> current = jobDefinition.getCurrentStage();
        current.ifPresent(JobStage::stopNow);
        jobDefinition.stopThreads();
    }

    /**
     * @return true when the job was asked to stop
     */
    public boolean isStopRequested() {
        return stopRequested;
    }

    private void checkStopRequest() {
        if (stopRequested) {
            throw new JobAbortRequest();
        }
    }

    /**
     * @param stages the stages of the job
     * @return the position of the stage recorded by an earlier execution of the job, 0 when none
     */
    private int getResumeIndex(final List<S> stages) {
        final Optional<String> recorded = getJobContext(dispatcherStage);
        if (!recorded.isPresent()) {
            return 0;
        }
        final String value = recorded.get();
        final int separator = value.lastIndexOf(INDEX_SEPARATOR);
        final String name = separator < 0 ? value : value.substring(0, separator);
        if (separator >= 0) {
            try {
                final int index = Integer.parseInt(value.substring(separator + 1));
                if (index >= 0 && index < stages.size() && stages.get(index).getStage().name().equals(name)) {
                    return index;
                }
            } catch (NumberFormatException e) {
                logger.warn(e.toString());
            }
        }
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i).getStage().name().equals(name)) {
                return i;
            }
        }
        return 0;
    }
}
