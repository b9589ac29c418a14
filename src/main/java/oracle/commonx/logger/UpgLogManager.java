package oracle.commonx.logger;

import java.util.logging.LogManager;

public class UpgLogManager extends LogManager {
	private static UpgLogManager instance;

	public UpgLogManager() {
		instance = this;
	}

	/**
	 * Skips the reset while the upgrade hook is active; {@link #resetFinally()} performs it later.
	 */
	@Override
	public void reset() {
		if (HookChain.getInstance().isUpgradeHookActive()) {
			return;
		}
		super.reset();
	}

	private void reset0() {
		super.reset();
	}

	public static void resetFinally() {
		instance.reset0();
	}
}
