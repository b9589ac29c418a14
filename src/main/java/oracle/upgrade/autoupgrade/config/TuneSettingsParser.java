package oracle.upgrade.autoupgrade.config;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Parses the value of the tune_setting parameter, a comma separated list of
 * {@code <setting>=<value>} pairs, e.g. {@code distributed_upgrade=true,query_hint_parallel=8}.
 * A setting given without a value is switched on ({@code true}).
 */
public final class TuneSettingsParser {
  private final Language lang = Language.getInstance();
  private final String rawTuneSetting;

  private TuneSettingsParser(String rawTuneSetting) {
    this.rawTuneSetting = rawTuneSetting;
  }

  /**
   * @param rawTuneSetting value of the tune_setting parameter, N/A if not given
   * @return the parser of the value
   */
  public static TuneSettingsParser newInstance(String rawTuneSetting) {
    return new TuneSettingsParser(rawTuneSetting);
  }

  /**
   * @return the value of each setting given
   * @throws ConfigurationError if a setting is unknown or has an empty value
   */
  public Map<TuneSetting, String> mapTuneSettings() {
    Map<TuneSetting, String> settings = new EnumMap<>(TuneSetting.class);
    if (rawTuneSetting == null || rawTuneSetting.trim().isEmpty() || rawTuneSetting.trim().equals("N/A")) {
      return settings;
    }
    for (String entry : rawTuneSetting.split(",")) {
      String trimmed = entry.trim();
      if (trimmed.isEmpty()) {
        continue;
      }
      int eq = trimmed.indexOf('=');
      String name = (eq < 0 ? trimmed : trimmed.substring(0, eq)).trim();
      String value = eq < 0 ? "true" : trimmed.substring(eq + 1).trim();
      TuneSetting setting;
      try {
        setting = TuneSetting.valueOf(name.toUpperCase(Locale.ENGLISH));
      } catch (IllegalArgumentException e) {
        throw new ConfigurationError(lang.txt("INVALID_VALUE", UpgradeConfigParameters.tune_setting.getName(), trimmed), e);
      }
      if (value.isEmpty()) {
        throw new ConfigurationError(lang.txt("INVALID_VALUE", UpgradeConfigParameters.tune_setting.getName(), trimmed));
      }
      settings.put(setting, value);
    }
    return settings;
  }
}
