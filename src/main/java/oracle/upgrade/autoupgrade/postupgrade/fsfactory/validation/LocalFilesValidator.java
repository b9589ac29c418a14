/*
 * Prepares the copy of one network file from a source directory to a target directory. Unlike a
 * pure check, it may create the target directory and an empty target file. Both constructors
 * resolve the same file name against the two directories, taking it as a string or from a
 * NetworkFile value. continueExecution returns true only when the source is readable and a
 * readable target file exists afterwards. I/O failures are stored under the config's instance
 * name.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class LocalFilesValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Path targetDir;
  private final Path sourceFile;
  private final Path targetFile;
  private final UpgradeConfig uc;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public LocalFilesValidator(
          UpgradeConfig uc,
          UpgLogger logger,
          Path sourceDir,
          Path targetDir,
          String networkFile
  ) {
    this.uc = uc;
    this.logger = logger;
    this.targetDir = targetDir;
    this.sourceFile = sourceDir.resolve(networkFile);
    this.targetFile = targetDir.resolve(networkFile);
  }

  public LocalFilesValidator(
          UpgradeConfig uc,
          UpgLogger logger,
          Path sourceDir,
          Path targetDir,
          NetworkFile networkFile
  ) {
    this.uc = uc;
    this.logger = logger;
    this.targetDir = targetDir;
    this.sourceFile = sourceDir.resolve(networkFile.val());
    this.targetFile = targetDir.resolve(networkFile.val());
  }

  @Override
  public boolean continueExecution() {

    logger.info(lang.entxt("START"));
    // With IGNORE_READ_ONLY it stops before touching any file, and END is not logged.
    if (uc.getNetworkFileOption() == NetworkFileOption.IGNORE_READ_ONLY) {
      return false;
    }

    if (!Files.exists(sourceFile)) {
      logger.info(lang.entxt("FILE_DOES_NOT_EXIST", this.sourceFile));
      return false;
    }

    if (!Files.isReadable(sourceFile)) {
      logger.warnBoth("FILE_NOT_READABLE", this.sourceFile);
      return false;
    }

    // createDirectories also creates missing parents. For example, target /a/b/c with only /a
    // present creates b and c.
    if (!Files.exists(targetDir)) {
      logger.info(lang.entxt("MKDIR", targetDir));
      try {
        Files.createDirectories(targetDir);
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
        exceptionMap.put(uc.getInstanceName(), ioe);
        return false;
      }
    }

    // An existing target is kept as is and only has to be readable; its content is not checked.
    if (Files.exists(targetFile)) {
      if (!Files.isReadable(targetFile)) {
        logger.warnBoth("FILE_NOT_READABLE", targetFile);
        return false;
      }
    } else {
      try {
        // An empty target is created here, so a true result guarantees that the target path
        // exists.
        Files.createFile(targetFile);
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
        exceptionMap.put(uc.getInstanceName(), ioe);
        return false;
      }
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }

  @Override
  public Path getSourcePath() {
    return this.sourceFile;
  }

  @Override
  public Path getTargetPath() {
    return this.targetFile;
  }
}
