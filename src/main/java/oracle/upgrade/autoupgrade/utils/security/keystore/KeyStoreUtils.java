package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;

/**
 * Aliases of the database user secrets of the keystore (groups PWD and RMAN):
 * <code>GROUP.SID.USER</code>, SID and user in upper case.
 *
 * The keystore console takes them as <code>&lt;SID&gt; -user &lt;USER&gt;</code>.
 */
public final class KeyStoreUtils {

  private static final Pattern OPTIONS_PATTERN = Pattern.compile(
      "^([A-Za-z][A-Za-z0-9_$#]{0,127})\\s+-user\\s+([A-Za-z][A-Za-z0-9_$#]{0,127})$", Pattern.CASE_INSENSITIVE);

  private KeyStoreUtils() {
  }

  /**
   * @param group the group
   * @param sid the database
   * @param user the user
   * @return the alias of the user's secret
   */
  public static String getAlias(PasswordGroup group, String sid, String user) {
    return String.join(".", group.name(), sid.toUpperCase(), user.toUpperCase());
  }

  /**
   * Reads the options typed in the keystore console for a user secret.
   *
   * @param group the group
   * @param allOptions what the user typed after the group name
   * @return the secret described, or null if the options are not valid
   */
  public static KeyStorePasswordInfo parseOptions(PasswordGroup group, String allOptions) {
    if (allOptions == null) {
      return null;
    }
    final Matcher matcher = OPTIONS_PATTERN.matcher(allOptions.trim());
    if (!matcher.matches()) {
      return null;
    }
    return new KeyStorePasswordInfo(group, matcher.group(1).toUpperCase(), matcher.group(2).toUpperCase());
  }

  /**
   * Finds the configuration of a database.
   *
   * @param configList the configurations
   * @param sid the database
   * @param includeTargetCdb true to also accept the target CDB of a configuration
   * @return the configuration, or null if none has that database
   */
  public static CommonConfig verfiySid(List<? extends CommonConfig> configList, String sid, boolean includeTargetCdb) {
    if (configList == null || sid == null) {
      return null;
    }
    for (CommonConfig config : configList) {
      if (sid.equalsIgnoreCase(config.getSid())) {
        return config;
      }
    }
    if (includeTargetCdb) {
      for (CommonConfig config : configList) {
        if (sid.equalsIgnoreCase(config.getTargetCdb())) {
          return config;
        }
      }
    }
    return null;
  }

  /**
   * Finds the user whose secret the keystore holds for a database.
   *
   * @param group the group
   * @param sid the database
   * @return the user, upper case, or null if the keystore holds none
   * @throws CommonException if the keystore can't be read
   */
  public static String lookUpPasswordInfo(PasswordGroup group, String sid) throws CommonException {
    if (sid == null) {
      return null;
    }
    for (String alias : KeyStore.getInstance().getAllAliases()) {
      final String[] tokens = alias.split("\\.");
      if (tokens.length == 3 && tokens[0].equalsIgnoreCase(group.name()) && tokens[1].equalsIgnoreCase(sid)) {
        return tokens[2];
      }
    }
    return null;
  }
}
