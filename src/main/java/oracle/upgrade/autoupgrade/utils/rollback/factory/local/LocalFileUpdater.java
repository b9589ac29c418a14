package oracle.upgrade.autoupgrade.utils.rollback.factory.local;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;

/**
 * Undo classes that appended some text to a file
 * rather than alter a previous version of the files,
 * use this updater.
 * 
 * @see UnMergable
 */
public class LocalFileUpdater
  implements Executable {
  private final Language lang = Language.getInstance();
  private final UnMergable undo;
  private final UpgLogger logger;

  public LocalFileUpdater(final Undoable undo, final UpgLogger logger) {
    this.undo = (UnMergable) undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));

    try {
      RollbackUtils.rmLines(undo.startMark(), undo.endMark(),
                            undo.path(), logger);
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
}
