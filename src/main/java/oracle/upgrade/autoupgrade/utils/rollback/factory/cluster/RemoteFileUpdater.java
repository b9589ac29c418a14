/*
 * Removes a marked block from a file on a cluster node in three steps. The file is pulled into a
 * local temporary copy, the lines between the undo's start and end marks are stripped there, and
 * the copy is pushed back over the original path. Once the temporary file exists, it is deleted
 * whether or not these steps succeed.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.cluster;

import java.io.File;
import java.nio.file.Files;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Undo classes that appended some text to a file
 * rather than alter a previous version of the files,
 * use this updater.
 * 
 * @see UnMergable
 */
public class RemoteFileUpdater
  implements Executable {
  private final Language lang = Language.getInstance();
  private final UnMergable undo;
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  public RemoteFileUpdater(final Undoable undo, final UpgLogger logger,
                           final UpgradeConfig uc) {
    // The cast throws ClassCastException unless the undo is UnMergable, so callers must pass only
    // such objects.
    this.undo = (UnMergable) undo;
    this.logger = logger;
    this.uc = uc;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));

    try {
      final File tempFile = File.createTempFile("autoupgrade-remote-temp",
                                                ".witness");
      try {
        ClusterwareUtils.copyFrom(undo.path().toString(),
                                  tempFile.toString(), undo.node(),
                                  logger, uc);
        RollbackUtils.rmLines(undo.startMark(), undo.endMark(),
                              tempFile.toPath(), logger);
        ClusterwareUtils.copyTo(tempFile.toString(),
                                undo.path().toString(),
                                undo.node(), logger,
                                uc);
      } finally {
        // Runs even when a copy or the line removal fails, so the local temporary file does not
        // outlive this call.
        Files.deleteIfExists(tempFile.toPath());
      }
    } catch (Exception e) {
      // Any Exception from the steps above is only logged as a warning, and the caller is not told
      // of the failure.
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
}
