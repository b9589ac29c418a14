/*
 * Copies a source file to a target locally through PostUtils.copyReplaceFileAttributes and, when
 * built with undo tracking, registers a local removal of the target in the job's undo container.
 * Source and target must be set before continueExecution, and the returned status is the copy
 * helper's result.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * This class is used to copy files locally, keeping the file attributes
 *
 */
public class LocalReplacer implements Replaceable {

	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final String oracleSid;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private final UpgradeJob job;

	private final String fileName;

	private Path source = null;

	private Path target = null;

	/**
	 * The constructor is private, so callers use the factories, where a null job means no undo
	 * tracking.
	 */
	private LocalReplacer(final UpgLogger logger, final String oracleSid, final UpgradeJob job,
			final String fileName) {

		this.logger = logger;

		this.oracleSid = oracleSid;

		this.job = job;

		this.fileName = fileName;

	}

	public static LocalReplacer newInstance(final UpgLogger logger, final String oracleSid) {

		return new LocalReplacer(logger, oracleSid, null, null);

	}

	public static LocalReplacer newInstanceWithUndoTracking(final UpgLogger logger, final String oracleSid,
			final UpgradeJob job, final String fileName) {

		return new LocalReplacer(logger, oracleSid, job, fileName);

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));

		// The exception map is passed to the helper by reference, so any entries the helper adds
		// are what exceptions() returns.
		final boolean status = PostUtils.copyReplaceFileAttributes(source, target, oracleSid, exceptionMap, logger);

		// The undo action is added whether or not the copy succeeded.
		if (job != null) {

			job.getUndoContainer().addUndoAction(oracleSid, UndoFactory.newLocalRemoval(target, fileName));

		}

		logger.info(lang.entxt("END"));

		return status;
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
