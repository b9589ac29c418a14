package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.Serializable;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What a job needs to know about TDE for one of its containers while it moves it into another
 * CDB: whether its keys travel with it (in the encrypted XML file of the unplug, or in an export
 * file) and under which keystore aliases the secrets are found.
 */
public class TdeContext implements Serializable {
  private static final long serialVersionUID = 1845320114512977312L;

  private static final Language lang = Language.getInstance();

  private final String sid;
  private final String pdbName;
  private final PasswordRequired passwordRequired;

  private TdeContext(String sid, String pdbName, PasswordRequired passwordRequired) {
    this.sid = sid;
    this.pdbName = pdbName;
    this.passwordRequired = passwordRequired;
  }

  /**
   * @param info      the TDE analysis of the keystore the container uses
   * @param container the container of the job
   * @return the TDE context of the container
   */
  static TdeContext newInstance(TDEPasswordInfo info, Container container) {
    final String pdb = TDEUtils.containerIsPdb(info.getContainer()) ? TDEUtils.getPdbNameFromContainerOrNull(container)
        : null;
    return new TdeContext(info.getSid(), pdb, info.getPasswordRequired());
  }

  /**
   * @return true when the container holds TDE keys
   */
  public boolean hasTde() {
    return passwordRequired != PasswordRequired.NO_TDE && passwordRequired != PasswordRequired.FAILURE;
  }

  /**
   * @param useTde122Syntax true when the database is at 12.2 or later at the conversion
   * @return true when the unplug must put the keys in the XML file, encrypted with a secret
   */
  public boolean isXmlEncryptRequired(boolean useTde122Syntax) {
    return useTde122Syntax && hasTde();
  }

  /**
   * @param uc        configuration of the job
   * @param container the container moved
   * @param logger    to use for logging
   * @return true when the keys must be exported to a file for the import in the target CDB
   */
  public boolean isKeyExportRequired(UpgradeConfig uc, Container container, UpgLogger logger) {
    final boolean required = hasTde() && !uc.isSkipTdeKeyImport();
    logger.info(lang.entxt("LOG_THREE_VALUES", container != null ? container.getName() : sid, hasTde(), required));
    return required;
  }

  /**
   * @param uc configuration of the job
   * @return the keystore aliases of the container's secrets
   */
  public KeyStoreAliasHelper getAliasHelper(UpgradeConfig uc) {
    return new KeyStoreAliasHelper(uc, pdbName);
  }

  @Override
  public String toString() {
    return "TdeContext{sid=" + sid + ", pdb=" + pdbName + ", passwordRequired=" + passwordRequired + '}';
  }
}
