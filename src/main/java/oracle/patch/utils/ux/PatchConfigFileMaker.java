package oracle.patch.utils.ux;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfigParameters;
import oracle.patch.pojo.PatchConfigTemplate;

import org.apache.commons.cli.CommandLine;

/**
 * Writes a sample configuration file of the patch utility, that the user completes before the
 * first run. The file is made of the shipped templates ({@link PatchConfigTemplate}): the header,
 * the build information of the utility, then the sample entries. The values of the database to
 * patch are taken from the environment (ORACLE_SID, ORACLE_HOME, TNS_ADMIN) when it defines them.
 */
public final class PatchConfigFileMaker {

  /**
   * Name of the file written when the command line does not give one
   */
  static final String DEFAULT_FILE_NAME = "sample_patch_config.cfg";

  /**
   * An entry of the template, possibly commented out: prefix, parameter name and value
   */
  private static final Pattern TEMPLATE_ENTRY = Pattern.compile("^#?(\\w+)\\.(\\w+)=.*$");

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

    final List<String> content = new ArrayList<>(templateLines(PatchConfigTemplate.SAMPLE_USER_CONFIG_HEADER));
    content.add(lang.txt("CONFIG_VALUES_COMMENT", BootSettings.utilityName.get()));
    new TreeMap<>(buildInfo).forEach((key, value) -> content.add(String.format("# %s=%s", key, value)));
    content.add("");

    final Map<String, String> environment = environmentValues();
    for (String line : templateLines(PatchConfigTemplate.SAMPLE_USER_CONFIG)) {
      content.add(withEnvironment(line, environment));
    }

    try {
      Files.write(configFile, content, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ConfigurationError(lang.txt("ERROR_WRITING_FILE", configFile, e.getLocalizedMessage()), e);
    }
    return configFile.toString();
  }

  private static List<String> templateLines(PatchConfigTemplate template) {
    return new ResourceFinder(template.val()).getResourceAsText().lines().collect(Collectors.toList());
  }

  /**
   * @return the values of the sample entries that the environment defines, by parameter name
   */
  private static Map<String, String> environmentValues() {
    final Map<String, String> values = new HashMap<>();
    if (Constants.ORACLE_SID_ENV != null) {
      values.put(PatchConfigParameters.sid.getName(), Constants.ORACLE_SID_ENV);
    }
    if (Constants.ORACLE_HOME_ENV != null) {
      values.put(PatchConfigParameters.sourceHome.getName(), Constants.ORACLE_HOME_ENV);
    }
    if (Constants.TNS_ADMIN_ENV != null) {
      values.put(PatchConfigParameters.sourceTnsAdminDir.getName(), Constants.TNS_ADMIN_ENV);
    }
    return values;
  }

  /**
   * @param line        a line of the template
   * @param environment the values the environment defines
   * @return the line, with the value of the environment when it is an entry the environment defines
   * (an optional entry then no longer commented out)
   */
  private static String withEnvironment(String line, Map<String, String> environment) {
    final Matcher entry = TEMPLATE_ENTRY.matcher(line);
    if (entry.matches() && environment.containsKey(entry.group(2))) {
      return String.format("%s.%s=%s", entry.group(1), entry.group(2), environment.get(entry.group(2)));
    }
    return line;
  }
}
