/*
 * Applies a recorded change vector to a file on a cluster node. The remote file is copied into a
 * local temporary file and the changes are applied there. The result is copied into a temporary
 * file on the node and then flushed into the target path. Nested finally blocks remove the remote
 * and local temporary files, and the whole sequence runs under a lock on the class.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RemoteLineEdit
  implements Executable {
  private final Language lang = Language.getInstance();
  private final Editable undo;
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  public RemoteLineEdit(final Undoable undo, final UpgLogger logger,
                        final UpgradeConfig uc) {
    this.undo = (Editable) undo;
    this.logger = logger;
    this.uc = uc;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    // Holding the class lock lets only one RemoteLineEdit in this JVM run at a time, so two edits
    // that share a fileId never write the same remote temporary file together.
    synchronized (RemoteLineEdit.class) {
      try {
        final File localTempFile = File.createTempFile("autoupgrade-remote-temp",
                                                       ".witness");
        logger.info(lang.entxt("RLE_M1", undo.path().toString(),
                               localTempFile.toString(), undo.node()));
        ClusterwareUtils.copyFrom(undo.path().toString(),
                                  localTempFile.toString(),
                                  undo.node(), logger, uc);
        RollbackUtils.applyChangesVector(undo.changeVector(),
                                         localTempFile.toPath(),
                                         undo.type(), logger);
        try {
          logger.info(lang.entxt("RLE_M2", undo.node()));
          final String tempDirPath = ClusterwareUtils.getTempLocation(undo.node(),
                                                                      logger, uc);
          // For example, a temp location /tmp/stage and fileId abc give /tmp/stage/abc, joined
          // with the local JVM's separator.
          final String remoteTempFile = tempDirPath + File.separator + undo
                                                                       .fileId();
          try {
            logger.info(lang.entxt("RLE_M3", localTempFile.toString(),
                                   remoteTempFile,
                                   undo.node()));
            ClusterwareUtils.copyTo(localTempFile.toString(), remoteTempFile,
                                    undo.node(),
                                    logger, uc);
            ClusterwareUtils.flushFileContent(remoteTempFile, undo.path().toString(),
                                              undo.node(), logger, uc);
          } finally {
            // Runs whether or not the copy or flush succeeded; if it fails itself, its exception
            // replaces any earlier one and reaches the outer catch.
            ClusterwareUtils.remoteDelete(remoteTempFile, undo.node(),
                                          logger, uc);
          }
        } finally {
          Files.deleteIfExists(localTempFile.toPath());
        }
      } catch (CLU100 | IOException e) {
        // Only CLU100 and IOException are logged and swallowed; other exceptions leave the method
        // without logging END.
        logger.warn(e.getMessage(), e);
      }
      logger.info(lang.entxt("END"));
    }
  }
}
