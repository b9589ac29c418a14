package oracle.patch.utils.ux;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfigParameters;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;

import org.apache.commons.cli.CommandLine;

/**
 * Writes a sample configuration file of the patch utility, that the user completes before the
 * first run. The values of the database to patch are taken from the environment (ORACLE_SID,
 * ORACLE_HOME, TNS_ADMIN) when it defines them.
 */
public final class PatchConfigFileMaker {

  /**
   * Name of the file written when the command line does not give one
   */
  static final String DEFAULT_FILE_NAME = "sample_patch_config.cfg";

  private static final Language lang = Language.getInstance();

  private PatchConfigFileMaker() {
    // static methods only
  }

  /**
   * Writes the sample configuration file.
   *
   * @param taskOptions the values of the command line option asking for the file: the kind of file,
   *                    then optionally the name of the file to write
   * @param buildInfo   the build information of the utility, written as comments
   * @param commandLine the parsed command line
   * @return the path of the file written
   */
  public static String createConfigFile(String[] taskOptions, Map<String, String> buildInfo, CommandLine commandLine) {
    final Path configFile = Paths.get(taskOptions != null && taskOptions.length > 1 ? taskOptions[1] : DEFAULT_FILE_NAME)
        .toAbsolutePath();

    final String utilityName = BootSettings.utilityName.get();
    final String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("patch1");
    final String sid = Constants.ORACLE_SID_ENV != null ? Constants.ORACLE_SID_ENV : "ORCL";
    final Path sourceHome = Paths.get(Constants.ORACLE_HOME_ENV != null ? Constants.ORACLE_HOME_ENV
        : Paths.get(Constants.FILE_SEP, "u01", "app", "oracle", "product", "19", "dbhome_1").toString());
    final Path logsBase = configFile.getParent().resolve(utilityName.replace(" ", "").toLowerCase());

    final List<String> content = new ArrayList<>();
    content.add(lang.txt("CONFIG_VALUES_COMMENT", utilityName));
    new TreeMap<>(buildInfo).forEach((key, value) -> content.add(String.format("# %s=%s", key, value)));
    content.add("");
    content.add(lang.txt("NCS_GLOBAL_PARAMETERS"));
    content.add(String.format("global.%s=%s", PatchConfigParameters.globalLogDir.getName(), logsBase.resolve("global")));
    content.add("");
    content.add(lang.txt("NCS_DB_LOCAL_PARAMETERS", sid));
    content.add(local(prefix, PatchConfigParameters.logsDirectory, logsBase.resolve("jobs")));
    content.add(local(prefix, PatchConfigParameters.sid, sid));
    content.add(local(prefix, PatchConfigParameters.sourceHome, sourceHome));
    if (Constants.TNS_ADMIN_ENV != null) {
      content.add(local(prefix, PatchConfigParameters.sourceTnsAdminDir, Constants.TNS_ADMIN_ENV));
    }
    content.add(local(prefix, PatchConfigParameters.targetHome, sourceHome + ".target"));
    content.add(local(prefix, PatchConfigParameters.folder, logsBase.resolve("patches")));
    content.add(local(prefix, PatchConfigParameters.patch, PatchApply.RECOMMENDED));
    content.add(local(prefix, PatchConfigParameters.download, "YES"));
    content.add(local(prefix, PatchConfigParameters.method, PatchMethod.OUTOFPLACE));
    content.add(local(prefix, PatchConfigParameters.dbAvailability, DbAvailability.OFFLINE));
    content.add(local(prefix, PatchConfigParameters.restoration, "YES"));

    try {
      Files.write(configFile, content, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ConfigurationError(lang.txt("ERROR_WRITING_FILE", configFile, e.getLocalizedMessage()), e);
    }
    return configFile.toString();
  }

  private static String local(String prefix, oracle.commonx.utils.pojos.ConfigParameter parameter, Object value) {
    return String.format("%s.%s=%s", prefix, parameter.getName(), value);
  }
}
