package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ClusterReplacerTarget implements Replaceable {
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final Instance instance;

	private final UpgradeConfig uc;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private final StringBuilder source;

	private Path target = null;

	/**
	 * 
	 * Creates an instance of {@link ClusterReplacerTarget}
	 * 
	 * @param logger    logger object
	 * 
	 * @param instance  the instance that will be changed
	 * 
	 * @param tmpTarget the temporary location of the file to copy
	 * 
	 * @param uc        upgrade configuration for that upgrade
	 */
	public ClusterReplacerTarget(final UpgLogger logger, final Instance instance, final StringBuilder tmpTarget,
			final UpgradeConfig uc) {

		this.instance = instance;

		this.logger = logger;

		this.source = tmpTarget;

		this.uc = uc;

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));

		try {

			logger.info(lang.entxt("CR_M1", target, source, instance.getHostName()));

			ClusterwareUtils.copyTo(source.toString(), target.toString(), instance.getHostName(), logger, uc);

			logger.info(lang.entxt("CR_M2", instance.getHostName()));

		} catch (final CLU100 | IOException ioe) {

			logger.warn(ioe.getMessage(), ioe);

			exceptionMap.put(instance.getInstanceName(), ioe);

			return false;

		}

		logger.info(lang.entxt("END"));

		return true;

	}

	@Override
	public void setSource(Path source) {
		// Dummy. Class has self temp location;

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
