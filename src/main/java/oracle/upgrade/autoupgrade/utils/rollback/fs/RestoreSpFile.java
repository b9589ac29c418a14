/*
 * Restores each instance's parameter files from backups recorded in the job context. For every
 * cluster node, it decodes a base64, serialized list of backup paths stored under a per-instance
 * key. It then copies each backup over the live file whose name it extends. The copy is local on
 * the local node or when the source base configuration is on a shared file system, and goes
 * through clusterware to the node's host otherwise.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Puts back the spfile and pfile of each instance as the drain backed them up (the backups listed in the
 * job context under {@link RollBackList#SPFILE_BACK_UP}), so that the source home starts the instance
 * with the parameters it had before the job.
 */
public class RestoreSpFile extends BackBone implements RestoreStep
{
  private final Language lang;
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public RestoreSpFile(final UpgradeConfig uc, final UpgLogger logger, final int jobId)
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
    for (Instance instance : uc.getRACInfo().getNodes()) {
      final Optional<String> saved = getJobContext(RollBackList.SPFILE_BACK_UP.createPrefix(instance.getInstanceName()));
      // Instances with no recorded backup have nothing to restore and are skipped.
      if (!saved.isPresent()) {
        continue;
      }
      try {
        // The stored value must decode to a List of String paths; any other serialized type fails
        // at the cast.
        @SuppressWarnings("unchecked")
        final List<String> backups = (List<String>) ObjectSerializer.deserialize(
            UpgradeUtilities.base64ToBytes(saved.get()));
        for (Path original : RollbackUtils.getFilesName(instance, uc, logger)) {
          for (String backup : backups) {
            // A backup matches only when its file name is the original's name plus a dot. For
            // example, spfileA.ora.1 matches spfileA.ora, but spfileA.ora1 does not.
            if (!Paths.get(backup).getFileName().toString().startsWith(original.getFileName() + ".")) {
              continue;
            }
            if (instance.isLocalNode(uc.getSID()) || ClusterwareUtils.isSourceOrabaseConfigSharedFileSystem(uc, logger)) {
              Files.copy(Paths.get(backup), original, StandardCopyOption.REPLACE_EXISTING,
                  StandardCopyOption.COPY_ATTRIBUTES);
            } else {
              ClusterwareUtils.copyTo(backup, original.toString(), instance.getHostName(), logger, uc);
            }
            logger.info(lang.entxt("ROLLU_RESTORED", backup, original.toString()));
          }
        }
      }
      catch (IOException | ClassNotFoundException | CLU100 e) {
        // A failure stops only this instance's restore, and files already copied stay restored;
        // the loop goes on to the next instance.
        logger.warn(e.getMessage(), e);
      }
    }
    logger.info(lang.entxt("END"));
  }
}
