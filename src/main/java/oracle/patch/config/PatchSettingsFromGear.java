package oracle.patch.config;

import java.util.Optional;

/**
 * Makes temporary {@link PatchSettings} out of the gear, for the links that need settings before
 * the {@code SettingsMaker} link makes the real ones (the validation of the gold image asks the
 * download server, whose client reads the settings). The caller drops them with
 * {@link PatchSettings#reset()} once done.
 */
public final class PatchSettingsFromGear {

  private PatchSettingsFromGear() {
    // static methods only
  }

  /**
   * Creates the settings from what the gear holds so far and sets them as the current ones.
   *
   * @param gear the gear of the patch utility
   * @return the settings created
   */
  public static PatchSettings setSettingsFromGear(PatchSettingsGear gear) {
    PatchSettingsBuilder builder = new PatchSettingsBuilder()
            .setDepMode(gear.getDeployMode())
            .setUpgLogger(gear.getLogger())
            .setSysParams(gear.getRawSettings())
            .setDebug(gear.isDebug())
            .setConsole(gear.isConsole())
            .setFollower(gear.isFollower())
            .setLoadPassword(gear.isLoadPassword())
            .setFirstExecution(gear.isFirstExecution());
    Optional.ofNullable(gear.getGlobalLogsBase()).ifPresent(dir -> builder.setGlobalLogsBase(dir).setGlobalLogsDir(dir));
    Optional.ofNullable(gear.getConfigFilesBase()).ifPresent(builder::setConfigFilesBase);
    Optional.ofNullable(gear.getUserConfigFile()).ifPresent(builder::setConfigFilePath);
    Optional.ofNullable(gear.getStateFile()).ifPresent(builder::setStateFile);
    Optional.ofNullable(gear.getSqlFileDir()).ifPresent(builder::setSqlFileDir);
    Optional.ofNullable(gear.getBuildInfo()).ifPresent(builder::setBuild);
    return builder.createAndSet();
  }
}
