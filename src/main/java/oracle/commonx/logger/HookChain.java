package oracle.commonx.logger;

/**
 * <p>
 * Singleton class that keeps track of whether the upgrade JVM hook is active.
 * 
 */
public class HookChain {
	private static HookChain instance = null;
	private boolean upgradeHookActive = false;

	private HookChain() {}

	public static synchronized HookChain getInstance() {
		if (instance == null) {
			instance = new HookChain();
		}
		return instance;
	}

	public boolean isUpgradeHookActive() {
		return upgradeHookActive;
	}

	public void setUpgradeHookActive(boolean upgradeHookIsActive) {
		this.upgradeHookActive = upgradeHookIsActive;
	}
}
