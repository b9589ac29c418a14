package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

/**
 * PasswordGroupProcessor processes PWD password console group. It contains the
 * addAlias, deleteAlias and listPasswordInfo methods that control the behavior
 * of the password console. The configList is a list of CommonConfig objects used
 * when validating a password.
 **/
public class PasswordGroupProcessor implements GroupProcessor {
  private final KeyStoreManager                keyStoreManager;
  private final PasswordConsoleUtils           utils;
  private final UpgLogger                      logger;
  private final Language                       lang = Language.getInstance();
  private final List<? extends CommonConfig>   configList;

  public PasswordGroupProcessor(KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger
  logger) {
    this.keyStoreManager = keyStoreManager;
    this.utils = new PasswordConsoleUtils(logger);
    this.logger = logger;
    this.configList = configList;
  }

  @Override
  public void process(PasswordConsoleOption option, String optionParams) throws CommonException {
    logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));
    switch (option) {
      case ADD:
        addAlias(optionParams);
        break;
      case DELETE:
        deleteAlias(optionParams);
        break;
      case LIST:
        listPasswordInfo();
        break;
      case SAVE:
        break;
      default:
        utils.printToScreenAndLog("PC_OPTION_NOT_IMPLEMENTED", option, PasswordGroup.PWD);
        break;
    }
  }

  /**
   * This method adds a password alias in the keystore. An existing alias for the same SID is
   * replaced, and the new alias is removed again if the password cannot be verified.
   *
   * @param allOptions
   * @throws CommonException
   */
  private void addAlias(String allOptions) throws CommonException {
    KeyStorePasswordInfo passInfo = KeyStoreUtils.parseOptions(PasswordGroup.PWD, allOptions);
    if (passInfo == null) {
      utils.printToScreenAndLog("PWDP_INVALID_OPTIONS", PasswordConsoleOption.ADD);
      return;
    }
    logger.info(lang.entxt("LOG_TWO_VALUES", passInfo.getSid(), passInfo.getUser()));
    CommonConfig config = KeyStoreUtils.verfiySid(configList, passInfo.getSid(), true);
    if (config == null) {
      utils.printToScreenAndLog("PWDP_INVALID_SID", passInfo.getSid());
      return;
    }
    String username = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.PWD, passInfo.getSid());
    if (username != null) {
      utils.printToScreenAndLog("PWDP_DELETE_EXISTING_ALIAS", username);
      keyStoreManager.deleteAlias(KeyStoreUtils.getAlias(PasswordGroup.PWD, passInfo.getSid(), username));
    }
    keyStoreManager.addAlias(passInfo.getAlias());
    if (!verifyPassword(config, passInfo.getSid())) {
      utils.printToScreenAndLog("PWDP_INVALID_CREDENTIAL");
      keyStoreManager.deleteAlias(passInfo.getAlias());
    }

    listPasswordInfo();
  }

  /**
   * This method deletes a password alias in the keystore
   *
   * @param allOptions
   * @throws CommonException
   */
  private void deleteAlias(String allOptions) throws CommonException {

    KeyStorePasswordInfo passInfo = KeyStoreUtils.parseOptions(PasswordGroup.PWD, allOptions);
    if (passInfo == null) {
      utils.printToScreenAndLog("PWDP_INVALID_OPTIONS", PasswordConsoleOption.DELETE);
      return;
    }
    logger.info(lang.entxt("LOG_TWO_VALUES", passInfo.getSid(), passInfo.getUser()));
    if (!keyStoreManager.deleteAlias(passInfo.getAlias())) {
      utils.printToScreenAndLog("PWDP_NO_ALIAS", passInfo.getSid(), passInfo.getUser(), BootSettings.utilityName.get());
    }
  }

  /**
   * This method lists the password alias info in the keystore.
   *
   * @throws CommonException
   */
  private void listPasswordInfo() throws CommonException {
    List<String> aliasList = KeyStore.getInstance().getAllAliases();

    if (aliasList.size() > 0) {
      for (String alias : aliasList) {
        String[] tokens = alias.split("\\.");
        if (tokens.length == 3 && tokens[0].equalsIgnoreCase("PWD")) {
          utils.printToScreenAndLog("PWDP_LIST_ALIAS", tokens[1], tokens[2]);
        }
      }
    }
  }

  /**
   * Verify if password is valid.
   *
   * @param config CommonConfig instance
   * @param sid the SID the password was given for
   * @return true if a connection with the password succeeded
   */
  private boolean verifyPassword(CommonConfig config, String sid) {
    ExecuteSql sql;

    //if we provide the target sys password check against the target
    if (config.getSid().equalsIgnoreCase(sid)) {
      sql = ExecuteSql.execFromSource(logger, config);
    } else {
      sql = ExecuteSql.execFromTargetCDB(logger, config);
    }

    List<String> sqlCommand = Collections.singletonList("select status from v$instance;");

    String result = null;
    try {
      result = sql.doSqlCmds(sqlCommand, null, null, true);
    } catch (SQLException se) {
      logger.error(se.getLocalizedMessage(), se);
      return false;
    }

    // SP2-0640 is reported when not connected
    if (result != null && result.indexOf("SP2-0640") == -1) {
      return true;
    }

    return false;

  }

  @Override
  public String getGroupId() {
    return PasswordGroup.PWD.name();
  }

}
