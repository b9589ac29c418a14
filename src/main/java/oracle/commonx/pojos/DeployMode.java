/*
 * Lists the run modes and groups them through predicate methods. Whether a mode is allowed depends
 * on which utility the global boot settings name. Each utility has its own fixed list of permitted
 * modes.
 */
package oracle.commonx.pojos;

import java.util.Arrays;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;

public enum DeployMode {
	// modes
	ANALYZE,

	DEPLOY,

	FAST_DEPLOY,

	UPGRADE,

	FIXUPS,

	POSTFIXUPS,

	DOWNLOAD,

	CREATE_HOME;

	public boolean isUpgradeOrPostFixups() {
		return this == UPGRADE || this == POSTFIXUPS;
	}

	public boolean isUpgrade() {
		return this == UPGRADE;
	}

	public boolean isDeploy() {
		return this == DEPLOY || this == FAST_DEPLOY || this == CREATE_HOME;
	}

	public boolean isAnalyze() {
		return this == ANALYZE;
	}

	public boolean isFixups() {
		return this == FIXUPS;
	}

	/**
	 * FAST_DEPLOY is reported to the user as UPGRADE, and every other mode maps to itself.
	 */
	public DeployMode userDeployMode() {
		return this == FAST_DEPLOY ? UPGRADE : this;
	}

	public boolean isDownload() {
		return this == DOWNLOAD;
	}

	public boolean databaseRequired() {
		// Only DOWNLOAD and CREATE_HOME run without a database.
		List<DeployMode> modesNoDB = Arrays.asList(DOWNLOAD, CREATE_HOME);
		return !modesNoDB.contains(this);
	}

	private static final List<DeployMode> AUTOPATCH_SUPPORTED_MODES = Arrays.asList(ANALYZE, DEPLOY, FIXUPS, DOWNLOAD,
			CREATE_HOME);
	private static final List<DeployMode> AUTOUPGRADE_SUPPORTED_MODES = Arrays.asList(ANALYZE, DEPLOY, UPGRADE, FIXUPS,
			POSTFIXUPS, CREATE_HOME);

	/**
	 * valueOf is case-sensitive. An unknown name throws IllegalArgumentException before the
	 * support check runs, and a null name throws NullPointerException.
	 */
	public static void validateMode(String userDefinedMode) {
		DeployMode deployMode = DeployMode.valueOf(userDefinedMode);
		if (!deployMode.isModeSupported()) {
			throw new IllegalArgumentException();
		}
	}

	public boolean isModeSupported() {
		// The answer depends on global boot state, so the same mode can be accepted in one run and
		// rejected in another. With no utility set, every mode is unsupported.
		Utility utility = BootSettings.getOptions().getUtility().orElse(null);
		if (utility == null) {
			return false;
		}
		switch (utility) {
			case AUTOPATCH:
				return AUTOPATCH_SUPPORTED_MODES.contains(this);
			case AUTOUPGRADE:
				return AUTOUPGRADE_SUPPORTED_MODES.contains(this);
			default:
				return false;
		}
	}
}
