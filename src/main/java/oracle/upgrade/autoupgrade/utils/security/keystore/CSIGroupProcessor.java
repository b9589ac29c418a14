package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Keeps the customer support identifier (CSI) of the download site account in the keystore,
 * under the alias <code>CSI</code>. Part of the MOS group of the keystore console:
 * <code>add MOS -csi &lt;number&gt;</code>, <code>delete MOS -csi</code>, <code>list MOS -csi</code>.
 */
class CSIGroupProcessor implements GroupProcessor {
  static final String CSI_ALIAS = "CSI";

  /** Caches of the patch utility built from the download site credentials. */
  private static final String[] CACHES_TO_RESET = {"oracle.patch.updater.mapping.AruMapManager"};

  private final KeyStoreManager keyStoreManager;
  private final PasswordConsoleUtils utils;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  private final Pattern addPattern = Pattern.compile("^\\s*-csi\\s+(\\d{1,20})\\s*$", Pattern.CASE_INSENSITIVE);

  CSIGroupProcessor(final KeyStoreManager keyStoreManager, final UpgLogger logger) {
    this.keyStoreManager = keyStoreManager;
    this.utils = new PasswordConsoleUtils(logger);
    this.logger = logger;
  }

  @Override
  public void process(final PasswordConsoleOption option, final String optionParams) throws CommonException {
    logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));
    switch (option) {
      case ADD:
        final Matcher matcher = addPattern.matcher(optionParams);
        if (!matcher.matches()) {
          utils.printToScreenAndLog("CSI_INVALID_ID");
          return;
        }
        final String csi = matcher.group(1);
        keyStoreManager.deleteAlias(CSI_ALIAS);
        keyStoreManager.addAlias(CSI_ALIAS, csi::toCharArray);
        runResetUsingReflection(logger);
        break;
      case DELETE:
        deleteCSI();
        break;
      case LIST:
        listCSI();
        break;
      case SAVE:
        break;
      default:
        utils.printToScreenAndLog("PC_OPTION_NOT_IMPLEMENTED", option, getGroupId());
    }
  }

  /**
   * Removes the CSI from the keystore, telling the user when there is none.
   */
  void deleteCSI() throws CommonException {
    if (keyStoreManager.deleteAlias(CSI_ALIAS)) {
      runResetUsingReflection(logger);
    } else {
      utils.printToScreenAndLog("CSI_NO_DELETE", BootSettings.utilityName.get());
    }
  }

  /**
   * Tells the user whether the keystore holds a CSI.
   */
  void listCSI() throws CommonException {
    utils.printToScreenAndLog(keyStoreManager.hasAlias(CSI_ALIAS) ? "CSI_LOADED" : "CSI_NOT_LOADED");
  }

  /**
   * Empties the caches of the patch utility built from the former credentials. The patch
   * utility may not be part of the running utility, so its classes are reached by name.
   *
   * @param logger the logger
   */
  void runResetUsingReflection(final UpgLogger logger) {
    for (String className : CACHES_TO_RESET) {
      try {
        final Method reset = Class.forName(className).getMethod("reset");
        reset.invoke(null);
        logger.info(lang.entxt("LOG_ONE_VALUE", className));
      } catch (ClassNotFoundException e) {
        logger.info(lang.entxt("LOG_ONE_VALUE", e.getMessage()));
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        logger.warn(lang.entxt("LOG_ONE_VALUE", className), e);
      }
    }
  }

  @Override
  public String getGroupId() {
    return PasswordGroup.MOS.name();
  }
}
