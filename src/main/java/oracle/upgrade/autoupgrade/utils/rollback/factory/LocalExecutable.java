/*
 * Runs one local undo step by choosing a handler from the undo object's type and delegating to it,
 * with START and END log messages around the work. The type checks run in the order UnMergable,
 * Removable, Editable, so an object that matches several goes to the first match. Any other type
 * is rejected with IllegalArgumentException.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.factory.local.LocalFileRemover;
import oracle.upgrade.autoupgrade.utils.rollback.factory.local.LocalFileUpdater;
import oracle.upgrade.autoupgrade.utils.rollback.factory.local.LocalLineEdit;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Removable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;

public class LocalExecutable
  implements Executable {
  private final Language lang = Language.getInstance();
  private final Undoable undo;
  private final UpgLogger logger;

  public LocalExecutable(final Undoable undo, final UpgLogger logger) {
    this.undo = undo;
    this.logger = logger;
  }

  @Override
  public void execute()
    throws AutoUpgException {

    logger.info(lang.entxt("START"));

    Executable executable;
    // A null undo fails every instanceof test and reaches the else branch, where getClass throws
    // NullPointerException.
    if (undo instanceof UnMergable) {
      executable = new LocalFileUpdater(undo, logger);
    } else if (undo instanceof Removable) {
      executable = new LocalFileRemover(undo, logger);
    } else if (undo instanceof Editable) {
      executable = new LocalLineEdit(undo, logger);
    } else {
      throw new IllegalArgumentException(undo.getClass().getName());
    }
    // Exceptions from the delegate are not caught here, so they reach the caller and END is not
    // logged.
    executable.execute();
    logger.info(lang.entxt("END"));
  }
}

/**
 * Way to execute undo tasks locally. Given the type of
 * undo operation the appropriate action is scheduled for
 * execution.
 * 
 * @see LocalFileRemover
 * @see LocalFileUpdater
 * @see LocalLineEdit
 */
