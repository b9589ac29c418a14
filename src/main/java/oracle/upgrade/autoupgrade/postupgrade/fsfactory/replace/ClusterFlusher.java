/*
 * Rewrites a file on a cluster node's host in three steps: it copies the local source to a
 * temporary location obtained for that host, flushes that copy into the target path, and deletes
 * the copy. Source and target must be set before continueExecution is called. Failures are logged,
 * stored under the instance name in the map returned by exceptions(), and reported as false.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ClusterFlusher implements Replaceable {
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final UpgradeConfig uc;

	private final Instance instance;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private Path source = null;

	private Path target = null;

	public ClusterFlusher(final UpgLogger logger, final Instance instance, final UpgradeConfig uc) {

		this.logger = logger;

		this.instance = instance;

		this.uc = uc;

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));

		// These checks run before the try, so an unset path throws NullPointerException to the
		// caller rather than being recorded in the exception map.
		Objects.requireNonNull(source);
		Objects.requireNonNull(target);

		try {

			final List<String> sourceL = Files.readAllLines(source);

			logger.info(lang.entxt("FILE_IS_CONTENT", sourceL.size(), source.toString()));

			logger.info(lang.entxt("RLE_M2", instance.getHostName()));

			final String tempDirPath = ClusterwareUtils.getTempLocation(instance.getHostName(), logger, uc);

			// The temporary path keeps the source's file name; for example, temp dir /tmp/t and
			// source /a/x.ora give /tmp/t/x.ora on Unix.
			final String tempFile = tempDirPath + File.separator + source.getFileName().toString();

			logger.info(lang.entxt("TMP_M1", instance.getHostName(), tempFile));

			try {

				ClusterwareUtils.copyTo(source.toString(), tempFile, instance.getHostName(), logger, uc);

				ClusterwareUtils.flushFileContent(tempFile, target.toString(), instance.getHostName(), logger, uc);

			} finally {

				// This runs after success or failure, so removal of the temporary copy is
				// attempted either way; a failure here is caught below like the others.
				ClusterwareUtils.remoteDelete(tempFile, instance.getHostName(), logger, uc);

			}

		} catch (final Exception e) {

			logger.warn(e.getMessage(), e);

			exceptionMap.put(instance.getInstanceName(), e);

			return false;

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
