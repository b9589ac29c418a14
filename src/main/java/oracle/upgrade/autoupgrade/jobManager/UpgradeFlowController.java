/*
 * Decides whether an upgrade job may be restored, on top of the generic JobFlowController wired to
 * AutoUpgradeMain's shared jobs, restore and abort tables. Three type checks tell the base
 * controller which console commands mean stop, restore and resume. analyzeRestore reads the job
 * and its UpgradeConfig, then runs a fixed sequence of checks. It reports the first failure
 * through processMsg and returns. The later checks differ by whether the job has reached its work
 * option's transition stage.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.commonx.utils.wallet.WalletType;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Stop;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeRestore;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeResume;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

public class UpgradeFlowController extends JobFlowController<UpgradeConfig, UpgradeJob> {

  public UpgradeFlowController(int jobId, UpgLogger logger, Cmd cmd) {
    super(UpgradeSettings.getInstance(), AutoUpgradeMain.jobsTable, AutoUpgradeMain.restoreQueue,
        AutoUpgradeMain.abortQueue, jobId, logger, cmd);
  }

  /**
   * Commands are classified with instanceof, so subclasses of Stop, UpgradeRestore and
   * UpgradeResume are matched too.
   */
  @Override
  protected boolean isStop(Cmd cmd) {
    return cmd instanceof Stop;
  }

  @Override
  protected boolean isRestore(Cmd cmd) {
    return cmd instanceof UpgradeRestore;
  }

  @Override
  protected boolean isResume(Cmd cmd) {
    return cmd instanceof UpgradeResume;
  }

  /**
   * During a system restore, a missing job gets a different message, the job need not be STOPPED,
   * and the GRP stage check is skipped. syncMsg and syncMsgloc are cleared only when every check
   * passes.
   */
  @Override
  public void analyzeRestore() {
    boolean isSystemRestore = Settings.getInstance().isSystemRestore();
    if (job == null) {
      if (!isSystemRestore) {
        processMsg("RJ_JOB_NOT_EXIST", jobId);
      } else {
        // Something strange is happening
        processMsg("JM_11", jobId);
      }
      return;
    } else {
      // Routine job status checks
      UpgradeConfig uc = Objects.requireNonNull(settings.findConfigFromSID(job.getOracleSid()));
      if (!settings.getDepMode().isDeploy() && !uc.isRunRu()) {
        processMsg("RJ_INV_DEP");
        return;
      }
      if (uc.getWorkOption() == WorkOption.unplugRelocate) {
        processMsg("RJ_RELOCATE_NOT_SUPPORTED", jobId);
        return;
      }
      // A job that was already restored can be restored again only when it runs RU and its config
      // is not a restoration. For example, isRunRu true and isRestoration false allows it.
      boolean allowRuRerun = uc.isRunRu() && !uc.isRestoration();
      if (JobsReporter.getReporter().getRestoredJobs().contains(jobsTable.get(jobId))
          && !allowRuRerun) {
        processMsg("JM_14", jobId);
        return;
      }
      if (job.getOperation() != Operation.STOPPED && !isSystemRestore) {
        processMsg("JF_NOT_STOPPED", jobId);
        return;
      }
      // An abort entry blocks restore only while its task is not done; finished aborts are
      // ignored.
      if (abortQueue.containsKey(jobId) && !abortQueue.get(jobId).isDone()) {
        processMsg("JF_BEING_ABORTED", jobId);
        return;
      }
      if (Restore.restoreInProgress(job, AutoUpgradeMain.restoreQueue)) {
        processMsg("JF_BEING_RESTORED", jobId);
        return;
      }
      if (uc.isRunRu() && !Utilities.checkPatch37073604(uc, logger)) {
        processMsg("PATCH37073604", uc.getSourceHome());
        return;
      }
      // On Windows, the credential file must exist; the exception's own message is what processMsg
      // receives.
      if (Utilities.isWindows()) {
        Database dbSource = Database.useSource(logger, uc, Stage.GRPRESTORE.name());
        DispatcherHelperEngine dispatcherHelperEngine = new DispatcherHelperEngine(uc, logger, dbSource, jobId);
        try {
          dispatcherHelperEngine.checkCredFileExists();
        } catch (AutoUpgException e) {
          processMsg(e.getMessage());
          return;
        }
      }

      // A job already at GRPRESTORE returns here, before the remaining checks and before the
      // message fields are cleared.
      if (job.getStage() == Stage.GRPRESTORE) {
        // already on this stage
        return;
      }

      // True only when the work option defines a transition stage and the job's current stage is
      // the same as or after it. Work options without one always take the first branch below.
      boolean reachedTransition = uc.getWorkOption().getTransitionStage()
          .map(stage -> JobDefinitions.getInstance().getStageOrder(job, job.getStage(), stage))
          .map(StageOrder::isSameOrAfter).orElse(false);

      // Before the transition, restore is refused for SE, for standby deploys, for configs with
      // neither restoration nor RU, and when the GRP stage order is BEFORE outside a system
      // restore.
      if (!reachedTransition) {
        if (uc.getDbEdition() == DbEdition.SE) {
          processMsg("RJ_JOB_DB_IS_SE", BootSettings.utilityName.get(), uc.getSid());
          return;
        }
        if (uc.getWorkOption().isStandbyDeploy()) {
          processMsg("RJ_JOB_DB_NO_BACKUP_STANDBY_DEPLOY", uc.getSid());
          return;
        }
        if (!uc.isRestoration() && !uc.isRunRu()) {
          processMsg("RJ_JOB_DB_NO_BACKUP", uc.getSid());
          return;
        }
        if (JobDefinitions.getInstance().getStageOrder(job, Stage.GRP) == StageOrder.BEFORE
            && !isSystemRestore) {
          processMsg("JF_WRONG_STAGE", jobId);
          return;
        }
        // When COMPATIBLE is raised, restore is blocked as soon as the job context holds
        // COMPATIBLE_PARAMETER_TASK.
        if (uc.isRaiseCompatible()
            && getJob().getJobContext(ContextValues.COMPATIBLE_PARAMETER_TASK).isPresent()) {
          processMsg("JF_COMPATIBLE", jobId);
          return;
        }
        // Job GRP was not executed but should have executed
        if (job.getGrpName(uc) == null && !uc.isRunRu()) {
          processMsg("RJ_JOB_NO_GRP", jobId);
          return;
        }
      } else {
        // Past the transition stage only copied PDBs and password keystores can be restored
        Optional<PdbConversionOption> usesNoCopyOption =
            uc.getPdbOptionMap().keySet().stream()
                .filter(Container::isPluggedIn)
                .map(c -> uc.getPdbOptions(c).getConversionOption())
                .filter(option -> option.getBaseOption() != PdbConversionOption.BaseOption.COPY)
                .findAny();
        if (usesNoCopyOption.isPresent()) {
          processMsg("RJ_NOCOPY_ONLY");
          return;
        }
        // For unplugPlug when sourceVersionAtConversionIsMin122 is false, the source's in-memory
        // wallet must be of PASSWORD type. A failed keystore query is reported, not thrown.
        if (uc.getWorkOption() == WorkOption.unplugPlug && !TDEUtils.sourceVersionAtConversionIsMin122(uc)) {
          try {
            if (KeyStoreUtils
                .getKeyStoreDetailsForDb(ExecuteSql.execFromSource(logger, uc), logger)
                .getInMemoryWalletType() != WalletType.PASSWORD) {
              processMsg("RJ_KEYSTORE_PASSWORD_ONLY");
              return;
            }
          } catch (SQLException e) {
            processMsg("RJ_KEYSTORE_QUERY_ERROR", uc.getSid());
            return;
          }
        }
      }
    }
    // At this point all syncMsgs and syncMsgloc should be cleared just in case
    syncMsg = null;
    syncMsgloc = null;
  }
}
