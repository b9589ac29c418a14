/*
 * Copies each relative node of the given tree to the instance's host, sending every node's
 * temporary source to its target path through ClusterwareUtils. Nodes marked absolute are skipped.
 * Source and target come from the nodes themselves, so the setters do nothing. An empty list
 * copies nothing and returns true.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;

/**
 * This class is used to copy .I files to a cluster node, skipping the ones
 * with an absolute path
 *
 */
public class IFileClusterReplacer implements Replaceable {
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final String oracleSid;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private final List<IFileNode> tnsNamesTree;

	private final Instance instance;

	public IFileClusterReplacer(final UpgLogger logger, final String oracleSid, final List<IFileNode> tnsNamesTree,
			final Instance instance) {

		this.logger = logger;

		this.oracleSid = oracleSid;

		this.tnsNamesTree = tnsNamesTree;

		this.instance = instance;

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));
		try {

			for (final IFileNode node : tnsNamesTree) {
				if (node.isAbsolute())
					continue;

				// The configuration is looked up again for each copied node, always with the SID
				// given at construction.
				final CommonConfig config = Settings.getInstance().findConfigFromSID(oracleSid);

				logger.info(lang.entxt("CR_M1", node.getTarget().toString(), node.getTmpPathSource().toString(),
						instance.getHostName()));

				// The first failed copy ends the loop, so later nodes are not copied and earlier
				// copies stay in place.
				ClusterwareUtils.copyTo(node.getTmpPathSource().toString(), node.getTarget().toString(),
						instance.getHostName(), logger, config);

				logger.info(lang.entxt("CR_M2", instance.getHostName()));

			}

		} catch (final CLU100 | IOException ioe) {

			logger.warn(ioe.getMessage(), ioe);

			// Failures are keyed by SID rather than instance name, so a second failure on the same
			// object replaces the stored one.
			exceptionMap.put(oracleSid, ioe);

			return false;

		}

		logger.info(lang.entxt("END"));

		return true;
	}

	@Override
	public void setSource(Path source) {
		// Requires source and target from itself
	}

	@Override
	public void setTarget(Path target) {
		// Requires source and target from itself
	}

	@Override
	public Map<String, Exception> exceptions() {

		return exceptionMap;

	}

}
