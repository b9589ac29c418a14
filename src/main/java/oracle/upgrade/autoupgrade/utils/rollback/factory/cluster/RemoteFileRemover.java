/*
 * Deletes the file at the undo's path on the node that the undo names, using the clusterware
 * remote delete.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.cluster;

import java.io.IOException;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RemoteFileRemover
  implements Executable {
  private final Language lang = Language.getInstance();
  private final Undoable undo;
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  /**
   * uc is stored only to be passed on unchanged to the clusterware call.
   */
  public RemoteFileRemover(final Undoable undo, final UpgLogger logger,
                           final UpgradeConfig uc) {
    this.undo = undo;
    this.logger = logger;
    this.uc = uc;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    try {
      ClusterwareUtils.remoteDelete(undo.path().toString(),
                                    undo.node(),
                                    logger, uc);
    } catch (CLU100 | IOException e) {
      // CLU100 and IOException are only logged as warnings, so a failed remote delete does not
      // stop the rollback and END is still logged.
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
}
