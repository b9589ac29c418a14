package oracle.upgrade.autoupgrade.utils.schema;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class UpgradeUtilities
{
  private final UpgLogger logger;
  private final Language  lang = Language.getInstance();

  /**
   * Constructor for UpgradeUtilities
   *
   * @param logger
   */
  public UpgradeUtilities(UpgLogger logger)
  {
    this.logger = logger;
  }

  /**
   * Similar to the writeAryToFile in UpgradeUtilities, but auto-logs and returns statusPrefix info on failure
   *
   * @param aryList
   * @param fileName
   * @throws AutoUpgException
   */
  public void autoWriteAryToFile(List<String> aryList, String fileName) throws AutoUpgException
  {
    String msgloc;
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("BEGIN") + lang.entxt("WRITING_FILE", fileName));
    try
    {
      oracle.upgrade.commons.helpers.UpgradeUtilities.writeAryToFile(aryList, fileName);
    }
    catch (CommonException e)
    {
      msgloc = lang.txt("ERROR_WRITING_FILE", fileName, " ");
      AutoUpgException ex = AutoUpgException.convertToUpgrade(e);
      ex.setStatusErrorMsg(msgloc);
      throw ex;
    }
    logger.info(lang.entxt("END") + lang.entxt("WRITING_FILE", fileName));

    logger.info(lang.entxt("STOP"));
  }

  /**
   * Similar to the readFileToAry in UpgradeUtilities, but auto-logs on failure
   *
   * @param fileName
   * @return
   * @throws COM103
   */
  public List<String> autoReadFileToAry(String fileName) throws COM103
  {
    List<String> retFileAry;
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));
    try
    {
      retFileAry = new ArrayList<>(oracle.upgrade.commons.helpers.UpgradeUtilities.readFileToAry(fileName));
    }
    catch (COM103 e)
    {
      String errStr = lang.entxt("UNEXPECTED_ERR");
      logger.info(errStr, e);
      throw e;
    }
    logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));

    logger.info(lang.entxt("STOP"));

    return retFileAry;
  }

  /**
   * Similar to the copyFile in UpgradeUtilities, but auto-logs and returns statusPrefix info on failure
   *
   * @param src
   * @param target
   * @throws AutoUpgException
   */
  public void autoCopyFile(String src, String target) throws AutoUpgException
  {
    String msgloc;

    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("COPY_FILE", src, target));
    try
    {
      oracle.upgrade.commons.helpers.UpgradeUtilities.copyFile(src, target);
    }
    catch (AutoUpgException e)
    {
      msgloc = lang.txt("COPY_FILE_FAILED", src, target);
      e.setStatusErrorMsg(msgloc);
      throw e;
    }
    logger.info(lang.entxt("STOP"));
  }
}
