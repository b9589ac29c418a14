/*
 * Decides whether a Data Guard broker file should be copied from a source directory to a target
 * directory. Execution proceeds only when the broker file sits at its default source location,
 * exists there, and is not already in the target. The check only reads the file system. When it
 * stops because the broker file is missing, the error is stored under the instance name for
 * exceptions() to return.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.UPG2001;

public class LocalCopyBrokerValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();
  private final Instance instance;
  private final UpgLogger logger;
  private final Path sourceFile;
  private final Path targetFile;
  private final Path brokerFile;
  private final Map<String, Exception> exceptionMap = new HashMap<>();
  private final int jobId;

  public LocalCopyBrokerValidator(
          Instance instance,
          UpgLogger logger,
          Path sourceDir,
          Path targetDir,
          Path brokerFile,
          int aJobId
  ) {
    this.jobId = aJobId;
    this.instance = instance;
    this.logger = logger;
    // Only the broker file's name is kept for both paths. For example, brokerFile /x/dr1.dat with
    // sourceDir /s gives sourceFile /s/dr1.dat.
    this.sourceFile = sourceDir.resolve(brokerFile.getFileName());
    this.targetFile = targetDir.resolve(brokerFile.getFileName());
    this.brokerFile = brokerFile;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));
    // Path.equals compares the paths as given, without resolving them. A path to the same file
    // written differently (relative, or containing ..) therefore counts as not default, and the
    // copy is skipped with no exception recorded.
    if (!brokerFile.equals(sourceFile)) {
      logger.info(lang.entxt("DG_BROKER_FILE_NOT_IN_DEFAULT_LOCATION", brokerFile, sourceFile, this.jobId));
      return false;
    }

    logger.info(lang.entxt("LAM_M1", brokerFile));
    if (!Files.exists(brokerFile)) {
      String errorText = lang.entxt("DG_BROKER_FILE_DOES_NOT_EXIST", brokerFile, this.jobId);
      logger.error(errorText);
      exceptionMap.put(this.instance.getInstanceName(), new UPG2001(errorText));
      return false;
    }

    logger.info(lang.entxt("LAM_M1", targetFile));
    // A broker file already in the target is left alone and treated as nothing to do, not as an
    // error.
    if (Files.exists(targetFile)) {
      logger.info(lang.entxt("DG_BROKER_FILE_IN_TARGET", targetFile, this.jobId));
      return false;
    }

        logger.info(lang.entxt("DG_BROKER_FILE_VALIDATION_SUCCEEDED", sourceFile, this.jobId));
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
