/*
 * Deletes the undo's local file, logging the file id and the undo itself before the delete.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.local;

import java.io.IOException;
import java.nio.file.Files;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;

public class LocalFileRemover
  implements Executable {
  private final Language lang = Language.getInstance();
  private final Undoable undo;
  private final UpgLogger logger;

  public LocalFileRemover(final Undoable undo, final UpgLogger logger) {
    this.undo = undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    logger.info(undo.fileId());
    logger.info(undo.toString());
    try {
      // deleteIfExists treats a file that is already missing as success; other IOExceptions are
      // only logged as warnings, so END is still logged.
      Files.deleteIfExists(undo.path());
    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
}
