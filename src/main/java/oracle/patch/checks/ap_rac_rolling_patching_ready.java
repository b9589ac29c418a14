/*
 * Checks whether every patch to be installed into the new target home supports online RAC rolling
 * application, returning SUCCESS or a serialized table of the patches that do not. checkCode skips
 * when the rolling option is DISABLED or no target home is being created, then tests each patch
 * with a recursive helper that descends into merge inventories. Past both skips, the outcome is
 * also stored in the job context as rac_rolling_ready YES or NO.
 */
package oracle.patch.checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.MergePatchInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
		contact = "devuser2",
		fixable = false,
		lastModified = "01/05/25")

public class ap_rac_rolling_patching_ready extends PatchCheck {
	public ap_rac_rolling_patching_ready(final PatchChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		introducedInRelease = Constants.NONE;
		stage = PatchStage.PRECHECKS;
		// in force or auto mode the check only warns
		if (config.getRacRollingOption() == RacRollingOptions.FORCE
				|| config.getRacRollingOption() == RacRollingOptions.AUTO) {
			severity = Severity.WARNING;
		} else {
			severity = Severity.ERROR;
		}
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws IOException {
		logger.info(lang.entxt("START"));
		try {
			// Skip the check in case the precheck is not required
			if (!isPrecheckRequired()) {
				return Action.newJavaResult(
						"SUCCESS");
			}

			if (!config.isIncludeCreateTargetHome()) {
				return Action.newJavaResult(
						"SUCCESS");
			}

			// Create a set from the patches to install
			final Set<Patchable> patchesToInstall = new LinkedHashSet<Patchable>(
					PatchUtilities.getPatchesToInstall(job));

			// Create the list of patches which don't meet criteria
			final Set<Patchable> failingPatches = patchesToInstall.stream()
					.filter(pt -> isOnlineRACSNotSupported(pt))
					.collect(Collectors.toSet());

			// The LinkedHashSet drops duplicate patches, but failingPatches is collected with
			// toSet, so row order need not follow install order.
			if (!failingPatches.isEmpty()) {
				// Prepare the table rows
				final List<String> rows = new ArrayList<String>();
				for (final Patchable patch : failingPatches) {
					rows.add(patch.getDescription()
							+ DELIMITER_CHAR + patch.getPatchId());
				}

				final String header = "Patch Name" + DELIMITER_CHAR + "Patch ID";
				// Each row pairs description and patch ID with DELIMITER_CHAR, and the string
				// serializeTable returns is both logged and returned as the failure result.
				final String failedPatches = engine.serializeTable(rows, "#", header);
				logger.info(lang.entxt(
						"LOG_ONE_VALUE",
						failedPatches));

				addJobContext(PatchContext.rac_rolling_ready, "NO");
				return Action.newJavaResult(failedPatches);
			}

			addJobContext(PatchContext.rac_rolling_ready, "YES");
			return Action.newJavaResult(
					"SUCCESS");
		} finally {
			logger.info(lang.entxt("STOP"));
		}

	}

	/**
	 * True when a zip patch lacks online RAC support, or when any patch inside a merge inventory
	 * does, followed recursively so merges of merges are covered; any other Patchable type counts
	 * as supported.
	 */
	private boolean isOnlineRACSNotSupported(final Patchable patch) {
		if (patch instanceof ZipInventory) {
			final ZipInventory zi = (ZipInventory) patch;
			return !zi.isOnlineRACSupported();
		} else if (patch instanceof MergePatchInventory) {
			final MergePatchInventory mpi = (MergePatchInventory) patch;
			for (final Patchable p : mpi.getInventoryList()) {
				if (isOnlineRACSNotSupported(p)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Only DISABLED turns the precheck off; FORCE and AUTO keep it running but, through the
	 * constructor, lower a failure to a warning.
	 */
	private boolean isPrecheckRequired() {
		logger.info(lang.entxt("START"));
		try {
			// Check if RRR has been disabled
			if (config.getRacRollingOption() == RacRollingOptions.DISABLED) {
				logger.info(lang.entxt("RRR_SKIPPING"));
				return false;
			} else {
				// Log information related to enablement of RRR
				logger.info(lang.entxt("RRR_REQUIRED"));
				return true;
			}
		} finally {
			logger.info(lang.entxt("STOP"));
		}
	}

}
