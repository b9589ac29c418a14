/*
 * Copies per-container state from a previously saved jobs table into the current job. The
 * constructor finds the serialized table next to the config file. execute deserializes it and
 * keeps only jobs whose database name matches this job's. For each container of this job's stage,
 * it copies steady data and the fixup list into the current job's context through saveToConName.
 */
package oracle.upgrade.autoupgrade.ddbu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StateRefresher extends BackBone {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  /**
   * Path of the serialized jobs table, in the same directory as the config file.
   */
  private final String serializedFile;

  private StateRefresher(UpgradeConfig uc, UpgLogger logger, int jobId,
                         String configFileLocation) {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
    String parent = new File(configFileLocation)
      .getParentFile().getAbsolutePath();
    serializedFile = Paths
      .get(parent, Parameters.JOBS_TABLE.val()).toString();
  }

  public static StateRefresher newInstance(UpgradeConfig uc, UpgLogger logger,
                                           int jobId,
                                           String configFileLocation) {
    return new StateRefresher(uc, logger, jobId, configFileLocation);
  }

  /**
   * The unchecked cast expects the file to hold a ConcurrentHashMap of job id to UpgradeJob; any
   * other content fails with ClassCastException on return.
   */
  @SuppressWarnings("unchecked")
  private Map<Integer, UpgradeJob> getJobsTableContext()
    throws CommonException {
    logger.info(lang.entxt("START"));
    try {
      Object rawObject =
        ObjectSerializer.deserialize(serializedFile, logger);
      logger.info(lang.entxt("END"));
      return (ConcurrentHashMap<Integer, UpgradeJob>) rawObject;
    } catch (IOException io) {
      IO102 ex = new IO102(io);
      throw ex;
    }
  }

  public void execute() throws CommonException {
    logger.info(lang.entxt("START"));
    // The table must already exist on disk; every call reads it again.
    final Map<Integer, UpgradeJob> remoteContext = getJobsTableContext();
    logger.info(lang.entxt("SR_MX_M3", remoteContext.size()));
    logger.info(remoteContext.toString());

    for (final Map.Entry<Integer, UpgradeJob> remoteJobEntry : remoteContext
      .entrySet()) {
      final UpgradeJob originalJob = remoteJobEntry.getValue();
      /*
      match DBs by name
       */
      if (getJob().getDbName()
        .compareToIgnoreCase(originalJob.getDbName()) != 0) {
        continue;
      }

      logger.info(lang.entxt("SR_MX_M1", originalJob.getJobId(),
        getJob().getJobId(), getJob().getDbName()));
      // copy steady data and fixup lists of each container from the remote job
      uc.getPdbNamesList(getJob().getStage()).forEach(conName -> {
        ContextValues value1 = ContextValues.steady_data;
        Optional<SteadyData<UpgradeConfig, Stage>> opcSteady =
          originalJob.getFromDB(conName, value1);

        // Only values the remote job actually holds are saved; missing ones leave the current
        // context untouched.
        opcSteady.ifPresent(data -> {
          logger.info(lang.entxt("SR_MX_M2", value1.name(), ((UpgradeJob) getJob()).getJobId()));
          saveToConName(conName, value1, data);
        });

        ContextValues value2 = ContextValues.fix_ups_list;
        Optional<List<FxEntry<Stage>>> opcFxList =
          originalJob.getFromDB(conName, value2);

        opcFxList.ifPresent(data -> {
          logger.info(lang.entxt("SR_MX_M2", value2.name(), ((UpgradeJob) getJob()).getJobId()));
          saveToConName(conName, value2, data);
        });
      });
    }

    logger.info(lang.entxt("END"));
  }
}
