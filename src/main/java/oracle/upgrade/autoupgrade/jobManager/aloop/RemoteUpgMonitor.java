/*
 * Periodic event that pulls container progress from the remote hosts of distributed upgrades into
 * the local jobs. For each job in the shared table that is a distributed upgrade in the PDBSUPG
 * stage and has cached host metadata, it visits each host. On that host it takes each container
 * that is in the config's PDBSUPG list and hosted there, unless the container already has a
 * non-RUNNING status. For each such container it copies the remote state buffer file locally,
 * deserializes the job map it holds and copies five context values from the remote job with the
 * same database name. If the remote file is absent and the remote Java process is gone, the
 * container is marked ERROR.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.ddbu.ConfigCrafter;
import oracle.upgrade.autoupgrade.ddbu.ExecutionAgent;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class RemoteUpgMonitor extends TimerEvent {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final UpgradeSettings settings;
  private final Map<Integer, UpgradeJob> jobsTable;

  public RemoteUpgMonitor(UpgradeSettings settings,
                          Map<Integer, UpgradeJob> jobsTable) {
    // Writes to its own log file and shares incident loggers with the main logger.
    this.logger = new UpgLoggerBuilder(settings.getGlobalLogsDir())
        .newAppender("remote_upg_mon.log")
        .shareIncidentLoggers(settings.getLogger())
        .create();
    this.jobsTable = jobsTable;
    this.settings = settings;
  }

  @Override
  public int timer() {
    // Runs every 60 seconds; under EventLoop the first run comes 70 seconds after it is added.
    return 60;
  }

  @Override
  int initialDelay() {
    return 10;
  }

  @SuppressWarnings("unchecked")
  private void collectConNameState(UpgradeJob job, HostMeta hostMeta,
        String conName) {

    logger.info(lang.entxt("START"));
    // Collect copy of Job table for remote container
    Path fileToCopy = Paths.get(hostMeta.getWorkDir(),
                                ConfigCrafter.getDirName(),
                                "cfgtoollogs",
                                "upgrade",
                                "auto",
                                "config_files",
                                Parameters.STATE_BUFFER.val());
    try {
      logger.info(lang.entxt("RUM_MX_M4", fileToCopy));
      // The local copy goes to the config files base under the same file name as the remote one,
      // and each call overwrites it.
      Path localPath = Paths.get(settings.getConfigFilesBase(),
                                 Parameters.STATE_BUFFER.val());
      UpgradeConfig uc = settings.findConfigFromSID(job.getOracleSid());
      // A missing remote file has two outcomes. If the process with the host's recorded PID is no
      // longer running, the container is set to ERROR, so later runs skip it. If it is still
      // running, this call returns and the next run tries again.
      if (!ClusterwareUtils.fileExists(fileToCopy.toString(),
                                       hostMeta.getHostname(), logger, uc)) {
        boolean isAURunning =
            ExecutionAgent.newInstance(uc, hostMeta.getHostname(),
                                        fileToCopy.getParent().toString(),
                                        ConfigCrafter.getCraftedConfigPath(uc)
                                                    .toFile().getAbsolutePath(),
                                        logger)
                                      .isJavaProcessRunning(hostMeta.getPID());
        if (!isAURunning) {
          logger.warn(lang.entxt("RUM_MX_M10",
                                 BootSettingConstants.UTILITY_NAME,
                                 conName, hostMeta.getHostname()));
          job.saveToDB(conName, ContextValues.container_status, Status.ERROR);
          return;
        }

        logger.info(lang.entxt("RUM_MX_M9", fileToCopy));
        return;
      } else {
        ClusterwareUtils.copyFrom(fileToCopy.toString(), localPath.toString(),
                                  hostMeta.getHostname(), logger, uc, true);
      }

      // Move copy of remote job to main job
      if (!Files.exists(localPath)) {
        // If the copy produced no local file, nothing is merged.
        return;
      }
      Object rawObject = ObjectSerializer.deserialize(localPath.toString(), logger);
      // Unchecked cast: if the file holds something else, the ClassCastException is caught below
      // and logged as a warning.
      Map<Integer, UpgradeJob> remoteState = (Map<Integer, UpgradeJob>) rawObject;
      logger.info(lang.entxt("RUM_MX_M3", remoteState.size()));

      List<ContextValues> keys = Arrays.asList(ContextValues.container_stage,
                                               ContextValues.container_status,
                                               ContextValues.progress_dbupgrade,
                                               ContextValues.progress_postchecks,
                                               ContextValues.progress_postfixups);
      for (Map.Entry<Integer, UpgradeJob> entry: remoteState.entrySet()) {
        UpgradeJob remoteJob = entry.getValue();
        // Remote jobs are matched by database name, not by their map key.
        if (!job.getDbName().equals(remoteJob.getDbName())) {
          continue;
        }
        // Only these five keys are copied, and only when the remote job has them; absent keys keep
        // their local values.
        for (ContextValues key: keys) {
          Optional<Object> opcData = remoteJob.getFromDB(conName, key);
          opcData.ifPresent(o -> {
              logger.info(lang.entxt("RUM_MX_M5", String.valueOf(o),
                          job.getJobId(), hostMeta.getHostname()));
              job.saveToDB(conName, key, o);
          });
        }
      }
    } catch (EOFException eof) {
      // An EOFException is logged at info level with its message only, and the merge for this
      // container stops.
      logger.info(eof.getMessage());
    } catch (Exception e) {
      // Any other exception is logged as a warning, and the caller goes on with the next
      // container.
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }

  private void processHostMetas(UpgradeJob job, UpgradeConfig uc,
      List<HostMeta> hostMetas) {
    logger.info(lang.entxt("START"));
    List<String> conNames = uc.getPdbNamesList(Stage.PDBSUPG);
    logger.info(conNames.toString());
    for (HostMeta hostMeta : hostMetas) {
      logger.info(hostMeta.toString());
      for (String conName : conNames) {
        // Example: with PDBSUPG containers A and B and a host holding B and C, only B is collected
        // from that host.
        if (!hostMeta.getPDBs().contains(conName)) continue;
        Optional<Status> contStatus =
          job.getFromDB(conName, ContextValues.container_status);
        // A container with no stored status is still collected; only a status other than RUNNING
        // skips it, such as the ERROR set in collectConNameState.
        if (contStatus.isPresent() &&
          !contStatus.get().equals(Status.RUNNING)) {
          logger.info(lang.txt("RUM_MX_M11", conName));
          continue;
        }
        logger.info(lang.entxt("RUM_MX_M2", conName, hostMeta.getHostname()));
        collectConNameState(job, hostMeta, conName);
      }
    }
    logger.info(lang.entxt("END"));
  }

  @Override
  public void run() {
    logger.info(lang.entxt("START"));
    for (Map.Entry<Integer, UpgradeJob> entry : jobsTable.entrySet()) {
      int jobId = entry.getKey();
      UpgradeJob job = entry.getValue();
      UpgradeConfig uc = settings.findConfigFromSID(job.getOracleSid());

      // Only distributed upgrades currently in the PDBSUPG stage are watched; all other jobs are
      // skipped on every run.
      if (!UpgradeUtilities.isDistributedUpgrade(uc)) continue;

      if (job.getStage() != Stage.PDBSUPG) continue;

      logger.info(lang.entxt("RUM_MX_M7", job.getJobId()));
      Optional<List<HostMeta>> opcMetas =
              job.getFromCache(ContextValues.all_hosts_meta_info);

      // Without host metadata there is nothing to collect
      if (!opcMetas.isPresent()) continue;

      List<HostMeta> hostMetas = opcMetas.get();
      logger.info(lang.entxt("RUM_MX_M1", jobId, job.getDbName()));
      processHostMetas(job, uc, hostMetas);
    }
    logger.info(lang.entxt("END"));
  }
}
