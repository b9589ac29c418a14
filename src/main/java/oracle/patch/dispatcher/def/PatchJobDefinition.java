/*
 * Holds the list of patch stages for a job together with a supplier of scheduled background tasks,
 * and passes both to the generic staged job definition.
 */
package oracle.patch.dispatcher.def;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.pojo.PatchStage;

public class PatchJobDefinition extends
		JobDefinitionWithStages<CommonException, PatchJobAction, PatchJobValidation, PatchStage, PatchJobStage> {

	public PatchJobDefinition(List<PatchJobStage> stageList, UpgLogger logger) {
		// Without a thread supplier, an empty list is supplied, so the definition has no scheduled
		// tasks.
		this(stageList, Collections::emptyList, logger);
	}

	public PatchJobDefinition(List<PatchJobStage> stageList, Supplier<List<ScheduledFuture<?>>> threadSupplier,
			UpgLogger logger) {
		super(stageList, threadSupplier, logger);
	}

}
