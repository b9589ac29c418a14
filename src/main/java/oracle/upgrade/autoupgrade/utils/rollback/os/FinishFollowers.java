/*
 * Ends the follower processes of a distributed RAC upgrade by running kill -9 on each follower's
 * PID on its host through Clusterware remote execution. Nothing is done unless the database is
 * RAC, the upgrade is distributed and host metadata is cached in the job. On those early returns
 * the END message is not logged.
 */
package oracle.upgrade.autoupgrade.utils.rollback.os;

import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Kill the processes of all ddbu followers on their hosts to finish the execution.
 */
public class FinishFollowers extends BackBone implements RestoreStep
{

  private final Language lang;
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public FinishFollowers(final UpgradeConfig uc, final UpgLogger logger, final int jobId)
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
    //check for RAC
    if (uc.getRACInfo().getDbType() != DBType.RAC) {
      return;
    }
    if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
      return;
    }
    final Optional<List<HostMeta>> opcMetas = getFromCache(ContextValues.all_hosts_meta_info);
    if(!opcMetas.isPresent()){
      return;
    }
    final List<HostMeta> hostMetas = opcMetas.get();
    try {
      // A failure on one host leaves the loop, so hosts later in the list are not signalled, and
      // the error is only logged as a warning.
      for(HostMeta hostMeta:hostMetas){
        // The PID is formatted with %s, so a PID of 4321 gives the command kill -9 4321.
        String killRemoteProcess = String.format("kill -9 %s", hostMeta.getPID());
        logger.info(lang.entxt("RRS_MX2", killRemoteProcess));
        final String out1 = ClusterwareUtils.remoteExecute(killRemoteProcess, hostMeta.getHostname(), logger, null, uc);
        logger.info(out1);
      }
    } catch (Exception e){
      logger.warn(e.getMessage(),e);
    }
    logger.info(lang.entxt("END"));
  }
}
