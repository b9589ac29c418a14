/*
 * Runs a patch job through its stage definition. At construction it registers the definition with
 * the application under the job and seeds the progress tracker with the runner's stages. The
 * progress JSON is written after every run, whether runJob returns or throws.
 */
package oracle.patch.dispatcher.def;

import oracle.commons.dispatcher.RunJobDefinition;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.reporting.ReportingManager;

public class RunAutoPatchJob extends
RunJobDefinition<PatchStage, PatchContext, PatchJob, 
							CommonException, PatchJobAction, PatchJobValidation, PatchJobStage, 
							PatchJobDefinition> {
	
	private final PatchJobDefinition definition;
	
	public RunAutoPatchJob(PatchJob job,  PatchJobDefinition jobDefinition, UpgLogger logger) {
		super(job, jobDefinition, logger,PatchContext.dispatcher_stage);
		definition = jobDefinition;
		AutoPatchMain.getInstance().jobDefinitions.put(job,definition);
		

		// Called after super and the field assignment, so the progress manager sees a fully set up
		// runner.
		ReportingManager.getProgressManager().initJobStages(this);
		
	}

	@Override
	public boolean runJob()  throws CommonException {
	try
	{	
		boolean ret = super.runJob();
		 

		return ret ; 
	}
	finally
	{
		// Placed in finally so the JSON is still written when a stage throws.
		ReportingManager.getProgressManager().writeJson()  ; 
	}	
	}
	
	public PatchJobDefinition getDefinition()
	{
		return definition ; 
	}

}
