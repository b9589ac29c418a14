package oracle.upgrade.autoupgrade.utils.rollback.factory;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.factory.cluster.RemoteFileRemover;
import oracle.upgrade.autoupgrade.utils.rollback.factory.cluster.RemoteFileUpdater;
import oracle.upgrade.autoupgrade.utils.rollback.factory.cluster.RemoteLineEdit;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Removable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ClusterExecutable
  implements Executable {

  private final Language lang = Language.getInstance();
  private final Undoable undo;
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  public ClusterExecutable(final Undoable undo, final UpgLogger logger,
                           final UpgradeConfig uc) {
    this.undo = undo;
    this.logger = logger;
    this.uc = uc;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    Executable executable;
    if (undo instanceof UnMergable) {
      executable = new RemoteFileUpdater(undo, logger, uc);
    } else if (undo instanceof Removable) {
      executable = new RemoteFileRemover(undo, logger, uc);
    } else if (undo instanceof Editable) {
      executable = new RemoteLineEdit(undo, logger, uc);
    } else {
      throw new IllegalArgumentException(undo.getClass().getName());
    }

    try {
      executable.execute();
    } catch (AutoUpgException e) {
      logger.error(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
}

/**
 * Way to execute undo tasks in a cluster environment.
 * In a cluster environment, files need to have their
 * content copied from the remote nodes to the current
 * node. Then changes need to be applied to the local
 * file. Thereafter, the local file should be written
 * to the temporary remote location and then moved into
 * place.
 *
 * @see RollbackUtils
 * @see RemoteFileRemover
 * @see RemoteFileUpdater
 * @see RemoteLineEdit
 */
