/*
 * Checks that a local file can be edited in place: it must exist, be writable and decode
 * completely as UTF-8. Source and target are the same path. A missing or unwritable file just
 * returns false. Read failures are also stored under the given instance name.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class LocalFileEditValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Path fileName;
  private final String instanceName;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public LocalFileEditValidator(String fileName, UpgLogger logger, String instanceName) {
    this.fileName = Paths.get(fileName);
    this.logger = logger;
    this.instanceName = instanceName;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("LAM_M1", this.fileName));
    if (!Files.exists(fileName)) {
      logger.info(lang.entxt("FILE_DOES_NOT_EXIST", this.fileName));
      return false;
    }
    logger.info(lang.entxt("LAM_M2", fileName));
    if (!Files.isWritable(fileName)) {
      logger.warnBoth("FILE_NOT_WRITABLE", this.fileName);
      return false;
    }
    try {
      // The lines are read and discarded; the call only proves the whole file decodes as UTF-8, so
      // bad bytes are caught before any edit.
      Files.readAllLines(fileName, StandardCharsets.UTF_8);
    } catch (MalformedInputException mie) {
      logger.errorBoth("NETWORKFILES_MALFORMED_INPUT", fileName.toString());
      exceptionMap.put(instanceName, mie);
      return false;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      exceptionMap.put(this.instanceName, e);
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public Path getSourcePath() {
    return this.fileName;
  }

  @Override
  public Path getTargetPath() {
    return this.fileName;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }
}
