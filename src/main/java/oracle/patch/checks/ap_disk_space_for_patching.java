package oracle.patch.checks;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.BaseImageInstall;
import oracle.patch.pojo.PatchMethod;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.Unit;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
	contact = "devuser1",
	fixable = false,
	lastModified = "03/27/24")

public class ap_disk_space_for_patching extends PatchCheck {
	public ap_disk_space_for_patching(final PatchChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		introducedInRelease = Constants.NONE;
		stage = PatchStage.PRECHECKS;
		severity = Severity.ERROR;
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws IOException {
		if (!config.isIncludeCreateTargetHome()) {
			return Action.newJavaResult(
				"SUCCESS");
		}

		// No disk check when a Gold Image is used
		if (PatchUtilities.useGoldImage(config)) {
			return Action.newJavaResult(
				"SUCCESS");
		}

		// if target home does not exist, use existing parent path up to 2 levels
		final Path target = PatchUtilities.getExistingParentPathUpMaxLevels(
			Paths.get(config.getTargetHome()),
			2,
			logger);

		// for clone, use size of source home; otherwise, use size of base image
		final long sourceHomeDiskSpace;
		if (config.getPatchMethod() == PatchMethod.CLONE) {
			sourceHomeDiskSpace = Utilities.getUsedSpace(
				config,
				config.getSourceHome(),
				logger);
		} else {
			sourceHomeDiskSpace = ((BaseImageInstall) PatchUtilities.getBaseImage(job)
				.orElseThrow(IllegalStateException::new))
					.getExtractedSize();
		}

		final long requiredDiskSpace = (long) (sourceHomeDiskSpace * 1.2);// 20% extra space on top of the source size
		final long targetHomeAvailableSpace = Utilities.getUsableSpace(
			config,
			target.toString(),
			logger);

		if (targetHomeAvailableSpace < requiredDiskSpace) {
			// not enough disk space for target home
			return Action.newJavaResult(
				String.join(
					"#",
					String.valueOf(engine.convertUnits(
						Unit.Bytes,
						requiredDiskSpace,
						Unit.MB)),
					String.valueOf(engine.convertUnits(
						Unit.Bytes,
						targetHomeAvailableSpace,
						Unit.MB))));
		}

		return Action.newJavaResult(
			"SUCCESS");
	}
}
