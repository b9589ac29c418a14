package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * This class is used to copy files across the nodes
 *
 */
public class ClusterReplacer implements Replaceable {
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final Instance instance;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private final UpgradeJob job;

	private final String fileName;

	private final boolean isUndoTracking;

	private Path source = null;

	private Path target = null;

	private ClusterReplacer(final UpgLogger logger, final Instance instance, final UpgradeJob job, final String fileName,
			final boolean isUndoTracking) {

		this.instance = instance;

		this.logger = logger;

		this.job = job;

		this.fileName = fileName;

		this.isUndoTracking = isUndoTracking;

	}

	public static ClusterReplacer newInstance(final UpgLogger logger, final Instance instance, final UpgradeJob job) {

		return new ClusterReplacer(logger, instance, job, null, false);

	}

	/**
	 *
	 * Creates a new instance that will also handle undo tracking.
	 *
	 * Once {@link ClusterReplacer#continueExecution()} is called, then undo object
	 * will be created for that operation.
	 * 
	 * @param logger        Logger object
	 * 
	 * @param instance      instance that will be affected
	 * 
	 * @param job           current running job
	 * 
	 * @param fileBaseName file base name, please check UndoFactory doc for more
	 *                      information.
	 * 
	 * @return Replaceable object that tracks the undo operation
	 */
	public static ClusterReplacer newInstanceWithUndoTracking(final UpgLogger logger, final Instance instance,
			final UpgradeJob job, final String fileBaseName) {

		return new ClusterReplacer(logger, instance, job, fileBaseName, true);

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));

		try {

			final CommonConfig config = Settings.getInstance().findConfigFromSID(job.getOracleSid());

			logger.info(lang.entxt("CR_M1", target, source, instance.getHostName()));

			ClusterwareUtils.copyTo(source.toString(), target.toString(), instance.getHostName(), logger, config);

			logger.info(lang.entxt("CR_M2", instance.getHostName()));

		} catch (final CLU100 | IOException ioe) {

			logger.warn(ioe.getMessage(), ioe);

			exceptionMap.put(instance.getInstanceName(), ioe);

			return false;

		} finally {

			if (isUndoTracking) {

				job.getUndoContainer().addUndoAction(instance.getInstanceName(),
						UndoFactory.newRemoteRemoval(target, instance.getHostName(), fileName));

			}

		}

		logger.info(lang.entxt("END"));

		return true;

	}

	@Override
	public void setSource(Path source) {
		this.source = source;

	}

	@Override
	public void setTarget(Path target) {
		this.target = target;

	}

	@Override
	public Map<String, Exception> exceptions() {
		return exceptionMap;
	}

}
