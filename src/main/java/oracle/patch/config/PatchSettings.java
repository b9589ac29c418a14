package oracle.patch.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchSysParameter;

/**
 * This class is intended to provide API to settings defined during init phase of the patch utility.
 * This class holds parsed configuration.
 */
public final class PatchSettings extends CommonSettings<PatchConfig, PatchSysParameter, PatchJob> {

  /**
   * Folder, under the global log directory, where the patches are extracted before they are installed
   */
  private static final String EXTRACTED_PATCHES_DIR = "extracted_patches";

  /**
   * File, under the configuration files base, keeping the ARU mapping records
   */
  private static final String ARU_MAP_FILE = "aru_map.json";

  private static PatchSettings settings = null;

  public PatchSettings(PatchSettingsBuilder builder) {
    super(builder);
  }

  public static void setInstance(PatchSettings iSettings) {
    settings = Objects.requireNonNull(iSettings);
    Settings.setInstance(settings);
  }

  public static PatchSettings getInstance() {
    if (settings == null) {
      throw new IllegalStateException();
    }
    return settings;
  }

  public static boolean isSettingsDefined() {
    return settings != null;
  }

  /**
   * Forgets the settings, e.g. the temporary ones made from the gear before the real ones exist.
   */
  public static void reset() {
    settings = null;
    Settings.reset();
  }

  /**
   * @return the folder where the patches are extracted before they are installed
   */
  public Path getExtractedPatchPath() {
    return Paths.get(getGlobalLogsDir(), EXTRACTED_PATCHES_DIR);
  }

  /**
   * @return the file that keeps the ARU mapping records
   */
  public Path getAruMapPath() {
    return Paths.get(getConfigFilesBase(), ARU_MAP_FILE);
  }

  @Override
  public PatchSysParameter getLsjNoConsoleTimerParameter() {
    return PatchSysParameter.LSJ_NO_CONSOLE_TIMER;
  }

  @Override
  public PatchSysParameter getSystemChecksAbortTimer() {
    return PatchSysParameter.DB_CHECKS_ABORT_TIMER;
  }

  /**
   * @return the HTTP codes of the download server's answers after which the request is sent again,
   * as given by the system parameter {@link PatchSysParameter#RETRY_HTTP_CODES} (comma separated),
   * 503 when it is not set
   */
  @Override
  public List<Integer> getRetryHttpCodes() {
    String codes = sysParam(PatchSysParameter.RETRY_HTTP_CODES);
    if (codes == null || codes.trim().isEmpty()) {
      return Collections.singletonList(503);
    }
    return Arrays.stream(codes.split(","))
            .map(String::trim)
            .filter(code -> code.matches("\\d+"))
            .map(Integer::valueOf)
            .collect(Collectors.toList());
  }

  /**
   * Method returns info that the object was initialized.
   * @return Initialized
   */
  @Override
  public String toString() {
    return "Initialized";
  }

}
