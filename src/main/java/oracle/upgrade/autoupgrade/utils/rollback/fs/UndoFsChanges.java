package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.factory.ClusterExecutable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.LocalExecutable;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Undo the changes the job made to files (network files, oratab, password files, ...), as recorded
 * in the undo container of the job: the latest change of each instance is undone first, locally or
 * on the remote node that holds the file.
 */
public class UndoFsChanges extends BackBone implements RestoreStep
{
  private final Language lang;
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public UndoFsChanges(final UpgradeConfig uc, final UpgLogger logger, final int jobId)
  {
    super(jobId);
    this.lang = Language.getInstance();
    this.uc = uc;
    this.logger = logger;
  }

  @Override
  public void runStep()
  {
    logger.info(lang.entxt("START"));
    final Map<String, List<Undoable>> undoActions = getJob().getUndoContainer().undoActions();
    for (Map.Entry<String, List<Undoable>> entry : undoActions.entrySet()) {
      logger.info(lang.entxt("ORANFS_M2", entry.getKey()));
      final List<Undoable> undos = new ArrayList<>(entry.getValue());
      Collections.reverse(undos);
      for (Undoable undo : undos) {
        logger.info(undo.toString());
        final Executable executable = undo.isRemote() ? new ClusterExecutable(undo, logger, uc)
            : new LocalExecutable(undo, logger);
        try {
          executable.execute();
        }
        catch (AutoUpgException | RuntimeException e) {
          logger.warn(e.getMessage(), e);
        }
      }
    }
    logger.info(lang.entxt("END"));
  }
}
