/*
 * Base for stage actions that need no background threads. Both thread hooks are final no-ops, so
 * subclasses cannot add any.
 */
package oracle.patch.dispatcher.def;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;

public abstract class SimplePatchJobAction extends PatchJobAction {

	public SimplePatchJobAction(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
		super(config, job, jobLogger);
	}

	@Override
	public final void startThreads() {

	}

	@Override
	public final void stopThreads() {

	}

}
