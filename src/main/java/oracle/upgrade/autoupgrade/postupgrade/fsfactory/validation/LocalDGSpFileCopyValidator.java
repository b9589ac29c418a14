/*
 * Finds the standby instance's spfile, or failing that its init file, in the source config base's
 * dbs directory. It then decides whether that file should be copied under the same name into the
 * target config base's dbs directory. getSourcePath and getTargetPath are only meaningful after
 * continueExecution, which sets both paths. They stay null if it was never called or no file was
 * found.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.drain.DrainUtils;
import oracle.upgrade.autoupgrade.utils.errors.UPG2002;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class LocalDGSpFileCopyValidator implements FsVerifiable {
  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final UpgradeConfig uc;
  private final Instance instance;
  /**
   * Not final because the paths are only known once continueExecution has located the file.
   */
  private Path sourceFile;
  private Path targetFile;
  private final Map<String, Exception> exceptionMap = new HashMap<>();
  private final int jobId;

  public LocalDGSpFileCopyValidator(UpgLogger logger, UpgradeConfig uc, Instance instance, int jobId) {
    this.logger = logger;
    this.uc = uc;
    this.instance = instance;
    this.jobId = jobId;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));
    Path spfilePath;

    try {
      spfilePath = findSpfileOrInitFile();
      logger.info(lang.entxt("DG_SPFILE_LOCATION", spfilePath, this.jobId));
    } catch (UPG2002 e) {
      exceptionMap.put(this.instance.getInstanceName(), e);
      return false;
    }

    sourceFile = spfilePath;
    // The target keeps the name of whichever file was found, so an init file found at the source
    // stays an init file at the target.
    targetFile = Paths.get(uc.getTargetOracleBaseConfig(), "dbs", spfilePath.getFileName().toString());

    if (Files.exists(targetFile)) {
      logger.info(lang.entxt("DG_SPFILE_EXISTS_IN_TARGET", targetFile, this.jobId));
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  private Path findSpfileOrInitFile() throws UPG2002 {

    // The spfile is preferred; the init file is only looked for when no spfile exists.
    Path spfilePath = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", DrainUtils.getSpfileNameForStBy(this.instance));
    if (Files.exists(spfilePath)) {
      return spfilePath;
    }

    Path initPath = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", DrainUtils.getInitNameForStBy(this.instance));
    if (Files.exists(initPath)) {
      return initPath;
    }

    // The message names the dbs directory, the parent of the spfile path, because both candidates
    // are looked for there.
    String errorText = lang.entxt("DG_SPFILE_NOT_EXISTS", spfilePath.getParent(), this.jobId);
    logger.error(errorText);
    throw new UPG2002(errorText);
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
