package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * Handles the -preupgrade option: the pre-upgrade checks and fixups of one database, described on the
 * command line by comma separated {@code <name>=<value>} entries instead of a configuration file.
 * <p>
 * The entries are {@code sid} and {@code source_home} (both required, the environment's ORACLE_SID and
 * ORACLE_HOME when not given), {@code dir} (where the logs and reports go, the current directory when not
 * given), {@code pdbs} or {@code exclusion_list} (blank separated PDB names), {@code target_home} and
 * {@code target_version}. They are written to a configuration file under the logs directory, which the
 * run then reads as if it had been given with -config. When the PDBs listed leave the root container out,
 * so do the checks.
 */
public final class PreCreateConfigPreUpgrade extends CLILink<UpgradeSettingsGear> {
  private static final String DIR = "dir";
  private static final List<ConfigParameter> ENTRY_PARAMETERS = Arrays.asList(
      UpgradeConfigParameters.sid,
      UpgradeConfigParameters.sourceHome,
      UpgradeConfigParameters.pdbs,
      UpgradeConfigParameters.exclusion_list,
      UpgradeConfigParameters.targetHome,
      UpgradeConfigParameters.targetVersion);

  private final Language lang = Language.getInstance();

  @Override
  public void process(UpgradeSettingsGear gear) {
    String preupgrade = gear.getPreupgrade();
    if (preupgrade == null) {
      gear.getLogger().info(lang.entxt("SKIPPING_LINK", getClass().getName()));
      nextLink(gear);
      return;
    }
    Map<String, String> entries = parseEntries(preupgrade);
    entries.putIfAbsent(UpgradeConfigParameters.sid.getName(), Constants.ORACLE_SID_ENV);
    entries.putIfAbsent(UpgradeConfigParameters.sourceHome.getName(), Constants.ORACLE_HOME_ENV);
    for (ConfigParameter required : Arrays.asList(UpgradeConfigParameters.sid, UpgradeConfigParameters.sourceHome)) {
      if (entries.get(required.getName()) == null) {
        throw new ConfigurationError(lang.txt("UCF_LOCAL_PARAM_NO_VAL", required.getName()));
      }
    }

    String pdbList = entries.get(UpgradeConfigParameters.pdbs.getName());
    gear.setPreupgradeExcludeCDBROOT(pdbList != null
        && Arrays.stream(pdbList.split(",")).noneMatch(pdb -> pdb.trim().equalsIgnoreCase("CDB$ROOT")));

    try {
      gear.setUserConfigFile(writeConfigFile(entries).toString());
    } catch (IOException | CommonException e) {
      throw new ConfigurationError(e.getMessage(), e);
    }
    nextLink(gear);
  }

  /**
   * @param preupgrade value of the -preupgrade option
   * @return the value of each entry, by name; PDB lists comma separated
   * @throws ConfigurationError for an entry that is not {@code <name>=<value>} or whose name is unknown
   */
  private Map<String, String> parseEntries(String preupgrade) {
    Map<String, String> entries = new LinkedHashMap<>();
    for (String entry : preupgrade.split(",")) {
      if (entry.trim().isEmpty()) {
        continue;
      }
      int eq = entry.indexOf('=');
      String name = eq > 0 ? entry.substring(0, eq).trim().toLowerCase(Locale.ENGLISH) : "";
      String value = eq > 0 ? entry.substring(eq + 1).trim() : "";
      boolean known = name.equals(DIR) || ENTRY_PARAMETERS.stream().anyMatch(p -> p.getName().equals(name));
      if (!known || value.isEmpty()) {
        throw new ConfigurationError(lang.txt("INVALID_VALUE", "-" + UpgradeCliOption.PREUPGRADE.val(), entry.trim()));
      }
      if (name.equals(UpgradeConfigParameters.pdbs.getName()) || name.equals(UpgradeConfigParameters.exclusion_list.getName())) {
        value = String.join(",", value.trim().split("\\s+"));
      }
      entries.put(name, value);
    }
    return entries;
  }

  /**
   * Writes the configuration file of the database, under {@code <dir>/config}.
   *
   * @return the path of the file
   */
  private Path writeConfigFile(Map<String, String> entries) throws IOException, CommonException {
    final String utilityName = BootSettings.utilityName.get();
    final String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("N/A");
    Path baseDir = Paths.get(entries.getOrDefault(DIR, Constants.USER_DIR)).toAbsolutePath();
    Path configFile = baseDir.resolve("config").resolve("preupgrade.cfg");

    List<String> content = new ArrayList<>();
    content.add(lang.txt("CONFIG_VALUES_COMMENT", utilityName));
    content.add(lang.txt("NCS_GLOBAL_PARAMETERS"));
    content.add(UpgradeConfigParameters.globalLogDir.getGlobalKey() + "=" + baseDir);
    content.add(lang.txt("NCS_DB_LOCAL_PARAMETERS", entries.get(UpgradeConfigParameters.sid.getName())));
    content.add(UpgradeConfigParameters.logsDirectory.getLocalKey(prefix) + "=" + baseDir);
    for (ConfigParameter param : ENTRY_PARAMETERS) {
      String value = entries.get(param.getName());
      if (value != null) {
        content.add(param.getLocalKey(prefix) + "=" + value);
      }
    }

    CommonConfigUtils.makeConfigFile(configFile.toString(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    Files.createDirectories(configFile.getParent());
    Utilities.writeAryToFile(configFile, content);
    return configFile;
  }
}
