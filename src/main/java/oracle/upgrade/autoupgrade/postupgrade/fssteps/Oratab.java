/*
 * Edits the oratab file after an upgrade on the local node and on cluster nodes. It either
 * replaces the source entry with the target or removes the source entry. A factory method fixes
 * the edit type and the base directory. executeStep then gives FsStepsUtils one callback per node
 * kind, and each callback builds a file-edit orchestrator from a validator, a terraformer, a
 * content updater and a flusher. All orchestrators share exceptionMap, and after the run statusMap
 * is rebuilt from it so getDetails and getENDetails can report each node.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabRemove;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabReplace;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFileEditValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFileEditValidator;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.EditType;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class for handling the OraTab file post file system upgrade steps.
 */
public class Oratab extends BackBone implements PostUpgradeStep {

  /* FOR NLS */
  private final Language lang = Language.getInstance();

  /* File related instances */
  private final UpgradeConfig uc;
  /* Logger related instances */
  private final UpgLogger logger;

  /* Action related instances */
  private final EditType editType;

  /* Oratab file related instances */
  private final String oratabName = "oratab";
  /**
   * Directory that holds oratab, resolved once in the constructor from the base path and the
   * platform.
   */
  private final Path oratabDirectory;

  /* Instance variables for logging */
  private final String fileName;
  /**
   * Logger supplied by the caller; it gets the START and END markers alongside the step's own
   * oratab.log logger.
   */
  private final UpgLogger stageLogger;
  /**
   * Outcome per instance name, seeded by FsStepsUtils.initStatusMap in the constructor and rebuilt
   * from exceptionMap once executeStep finishes.
   */
  protected final Map<String, PostActions.PostStatus> statusMap = new HashMap<>();
  /**
   * Exceptions per instance name, handed to every orchestrator this step builds; the details
   * methods read the entry of a node whose status is FAILURE.
   */
  protected final Map<String, Exception> exceptionMap = new HashMap<>();

  /**
   * OraTab class constructor
   *
   * @param jobId  - Job ID
   * @param uc     - Upgrade configuration
   * @param logger - Logger object
   * @param editType - Edit type (remove or replace)
   * @param basePath - Base path
   */
  private Oratab(final int jobId, final UpgradeConfig uc, final UpgLogger logger,
      final EditType editType, final Path basePath) {
    super(jobId);
    this.uc = uc;
    this.stageLogger = logger;

    // Opens a separate, non-shared oratab.log under the job's postupgrade directory, tagged with
    // the SID, so this step's messages stay out of the stage log.
    final String appenderName = "oratab.log";
    final String logsBase = uc.path(UpgradeDirectory.POSTUPGRADE_DIR.name());
    this.logger = UpgradeUtilities.createNonSharedLogger(logsBase, appenderName, uc.getSID());

    this.editType = editType;

    // Solaris keeps oratab under var/opt/oracle and other platforms under etc; with base "/" this
    // gives /var/opt/oracle or /etc, and with base /tmp/x on Linux it gives /tmp/x/etc.
    if (Constants.IS_SOLARIS) {
      this.oratabDirectory = basePath.resolve("var").resolve("opt").resolve("oracle");
    } else {
      this.oratabDirectory = basePath.resolve("etc");
    }

    // The name logger here is the constructor parameter, not the field, so the resolved directory
    // goes to the caller's stage logger.
    logger.info(this.lang.entxt("LOG_ONE_VALUE", this.oratabDirectory));
    FsStepsUtils.initStatusMap(uc, statusMap);
    // Full oratab path, for example /etc/oratab, given to the local validator and printed in the
    // details text.
    this.fileName = this.oratabDirectory.resolve(this.oratabName).toString();
  }

  /**
   * Returns a new instance of Oratab class with replace action 
   *
   * @param jobId  - Job ID
   * @param upgcfg - Upgrade configuration
   * @param logger - Logger object
   * @return Oratab instance
   */
  public static Oratab replaceSourceWithTarget(final int jobId, final UpgradeConfig upgcfg,
      final UpgLogger logger) {
    // Defaults the base path to the filesystem root, so the system oratab itself is the one
    // edited.
    return replaceSourceWithTarget(jobId, upgcfg, logger, Paths.get("/"));
  }

  /**
   * Returns a new instance of Oratab class with replace action 
   *
   * @param jobId  - Job ID
   * @param upgcfg - Upgrade configuration
   * @param logger - Logger object
   * @param basePath - Base path
   * @return Oratab instance
   */
  public static Oratab replaceSourceWithTarget(final int jobId, final UpgradeConfig upgcfg,
      final UpgLogger logger, final Path basePath) {
    return new Oratab(jobId, upgcfg, logger, EditType.REPLACE, basePath);
  }

  /**
   * Returns a new instance of Oratab class with remove action 
   *
   * @param jobId  - Job ID
   * @param upgcfg - Upgrade configuration
   * @param logger - Logger object
   * @return Oratab instance
   */
  public static Oratab removeSourceEntry(final int jobId, final UpgradeConfig upgcfg,
      final UpgLogger logger) {
    // Same as the four-argument overload with the root as base path.
    return new Oratab(jobId, upgcfg, logger, EditType.REMOVE, Paths.get("/"));
  }

  /**
   * Returns a new instance of Oratab class with remove action 
   *
   * @param jobId  - Job ID
   * @param upgcfg - Upgrade configuration
   * @param logger - Logger object
   * @param basePath - Base path
   * @return Oratab instance
   */
  public static Oratab removeSourceEntry(final int jobId, final UpgradeConfig upgcfg,
      final UpgLogger logger, final Path basePath) {
    return new Oratab(jobId, upgcfg, logger, EditType.REMOVE, basePath);
  }

  /* Update related methods */

  /**
   * Returns the appropriate oratab Updatable content strategy according to the enabled 
   * {@link EditType}
   *
   * @param instance - Current instance
   */
  private Updatable getUpdateInstance(Instance instance) {
    // The private constructor is reached only through the factories, so editType is REPLACE or
    // REMOVE; REPLACE picks the replacing strategy and REMOVE falls to the else branch.
    if (this.editType == EditType.REPLACE) {
      return new OratabReplace(this.logger, this.uc, instance, getJob());
    } else {
      return new OratabRemove(this.logger, this.uc, instance, getJob());
    }
  }

  /* Helpers related methods */

  /**
   * Helper method to start a single node file copy operation. 
   * This instance specific method uses the factory pattern approach and creates 
   * an instance of an {@link Orchestrable} which is in
   * charge of orchestrating the operations in the correct order. 
   * <br /> 
   * The client specifies the behavior of the object based on the User request
   *
   * @param instance - Current instance
   */
  private void copyFileToTargetLocal(final Instance instance) {
    this.logger.infoBoth("START");

    // Local pipeline: the validator gets the full path, the terraformer only the bare name, and
    // the flusher is tied to the configured instance name rather than the instance argument.
    final Orchestrable orchestrator = FsOrchestratorBuilder
        .newFileEditBuilder().exceptionsMap(this.exceptionMap)
        .validator(new LocalFileEditValidator(this.fileName, this.logger, instance.getInstanceName()))
        .terraformer(new LocalTerraformer(this.uc, this.logger, this.oratabName))
        .contentUpdater(getUpdateInstance(instance))
        .fsReplacer(new LocalFlusher(this.logger, this.uc.getInstanceName())).build();

    orchestrator.processFile();
    this.logger.infoBoth("END");
  }

  /**
   * Helper method to start a cluster node file copy operation.
   * This cluster specific method uses the factory pattern approach and creates 
   * an instance of an {@link Orchestrable} which is in
   * charge of orchestrating the operations in the correct order. 
   * <br /> 
   * The client specifies the behavior of the object based on the instance state
   *
   * @param instance - Current instance
   */
  private void copyFileToTargetRemote(final Instance instance) {
    this.logger.infoBoth("START");

    // Recomputes the same path already held in the fileName field; this local variable shadows it.
    final String fileName = this.oratabDirectory.resolve(this.oratabName).toString();
    // Cluster pipeline: unlike the local one, the validator, terraformer and flusher all take the
    // target Instance, so the edit is aimed at that node.
    final Orchestrable orchestrator = FsOrchestratorBuilder
        .newFileEditBuilder().exceptionsMap(this.exceptionMap)
        .validator(new ClusterFileEditValidator(fileName, this.logger, instance, this.uc))
        .terraformer(new ClusterAtomicTerraformer(this.uc, this.logger, this.oratabName, instance))
        .contentUpdater(getUpdateInstance(instance))
        .fsReplacer(new ClusterFlusher(this.logger, instance, this.uc)).build();
    orchestrator.processFile();
    this.logger.infoBoth("END");
  }

  @Override
  public void executeStep() {
    this.logger.info(this.lang.entxt("START"));
    this.stageLogger.info(this.lang.entxt("START"));

    // Windows has no oratab; this return comes before the try block, so the finally block below
    // does not run and the oratab.log logger is stopped here instead.
    if (Constants.IS_WINDOWS) {
      // nothing to do on Windows platform
      this.logger.stopLogger();
      return;
    }

    // A REMOVE step does nothing unless the configuration requests RAC removal; a REPLACE step
    // always goes on.
    if (this.editType == EditType.REMOVE && !this.uc.isRemoveRac()) {
      // removal only applies when RAC removal is requested
      this.logger.infoBoth("NOT_UPDATED", oratabName);
      this.logger.stopLogger();
      return;
    }

    try {
      // Locks on AutoUpgradeMain.class so that oratab edits from several jobs in the same JVM run
      // one at a time, because they can target the same file.
      synchronized (AutoUpgradeMain.class) {
        // FsStepsUtils.execute chooses which callback runs for which node; both callbacks give
        // their orchestrators this step's exceptionMap.
        FsStepsUtils.execute(this.uc, this.logger, getJob(), this.oratabName,
            this::copyFileToTargetLocal, this::copyFileToTargetRemote);
      }
    } catch (final Exception e) {
      // An exception that escapes here is only logged; this catch does not add it to exceptionMap.
      this.logger.errorBoth(e.getMessage(), e);
    } finally {
      // Runs whether or not execution failed: observers are notified, statusMap is rebuilt from
      // exceptionMap, and the oratab.log logger is stopped last, after its final message.
      this.setChangedAndNotify();
      FsStepsUtils.evaluateExceptions(this.uc, this.statusMap, this.exceptionMap);
      this.logger.info(this.lang.entxt("END"));
      this.stageLogger.info(this.lang.entxt("END"));
      this.logger.stopLogger();
    }
  }

  /* For outside consumption go with NLS language */

  @Override
  public String getMessage() {
    return this.lang.txt("NETWORKFILES_MSG");
  }

  @Override
  public String getDetails() {
    // Appends one message per cluster node. A FAILURE node also shows its stored exception, and
    // any other status prints without one. Each node name must have an entry in statusMap, and a
    // failed node must also have one in exceptionMap.
    final StringBuilder sb = new StringBuilder();
    for (final Instance instance : this.uc.getRACInfo().getNodes()) {
      final String iName = instance.getInstanceName();
      if (this.statusMap.get(iName) == PostActions.PostStatus.FAILURE) {
        sb.append(this.lang.txt("ORATAB_DETAILS", this.uc.getDbName(),
            this.fileName != null ? this.fileName : "",
            this.lang.txt(this.statusMap.get(iName).name()), this.exceptionMap.get(iName).toString()));
      } else {
        sb.append(this.lang.txt("ORATAB_DETAILS_NONE", this.uc.getDbName(),
            this.fileName != null ? this.fileName : "",
            this.lang.txt(this.statusMap.get(iName).name())));
      }
    }
    return sb.toString();
  }

  /* For outside consumption go with EN language */
  @Override
  public String getENDetails() {
    // Same text as getDetails, but every message and status name comes from entxt, the English
    // catalogue, instead of the NLS language.
    final StringBuilder sb = new StringBuilder();
    for (final Instance instance : this.uc.getRACInfo().getNodes()) {
      final String iName = instance.getInstanceName();
      if (this.statusMap.get(iName) == PostActions.PostStatus.FAILURE) {
        sb.append(this.lang.entxt("ORATAB_DETAILS", this.uc.getDbName(),
            this.fileName != null ? this.fileName : "",
            this.lang.entxt(this.statusMap.get(iName).name()), this.exceptionMap.get(iName).toString()));
      } else {
        sb.append(this.lang.entxt("ORATAB_DETAILS_NONE", this.uc.getDbName(),
            this.fileName != null ? this.fileName : "",
            this.lang.entxt(this.statusMap.get(iName).name())));
      }
    }
    return sb.toString();
  }

}
