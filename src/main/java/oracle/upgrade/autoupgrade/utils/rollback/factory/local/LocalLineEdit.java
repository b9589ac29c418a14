/*
 * Applies the undo's change vector directly to its local path.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.local;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;

/**
 * Undo classes that made changes to file(s) in local
 * directories should use this updater.
 * 
 * @see Editable
 */
public class LocalLineEdit
  implements Executable {
  private final Language lang = Language.getInstance();
  private final Editable undo;
  private final UpgLogger logger;

  public LocalLineEdit(final Undoable undo, final UpgLogger logger) {
    // Throws ClassCastException unless the undo is Editable.
    this.undo = (Editable) undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    // The class lock makes all LocalLineEdit changes in this JVM run one at a time, so two edits
    // to one file cannot interleave. An exception from applyChangesVector propagates and skips the
    // END message.
    synchronized (LocalLineEdit.class) {
      RollbackUtils.applyChangesVector(undo.changeVector(), undo.path(),
                                       undo.type(), logger);
    }
    logger.info(lang.entxt("END"));
  }
}
