/*
 * Decides whether root-container fixups may run after an upgrade and, if so, runs them through a
 * ContainerExecutor on CDB$ROOT. execute consults isOkayToRunRootFixups, which walks a chain of
 * gates: the run flag in the config, then the work option, then failure evidence from PDB
 * container statuses or failed_postfixups.log files. Gates that find a failure store NO under
 * dupg_pdbs_succeeded in the inherited cache, and passing every gate stores YES. The first gates
 * (run flag, work option, follower role) return without writing either value. stopNow forwards to
 * newAction only when one is set.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbchecks.pc.ContainerExecutor;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class RootOnlyFixups extends BackBone implements Stoppable {

    private final UpgradeConfig uc;

    private final Stage stage;

    private final UpgradeJob job;

    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    private AutoUpgAction newAction;

    public RootOnlyFixups(UpgradeConfig uc, UpgLogger logger, UpgradeJob job) {
        super(job.getJobId());
        this.uc = uc;
        stage = job.getStage();
        this.logger = logger;
        this.job = job;
    }

    /**
     * Logs START, runs the root fixups only when the gate allows, and logs STOP when no exception
     * propagates. An AutoUpgException from ContainerExecutor.execute leaves this method before
     * STOP is logged.
     */
    public void execute() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // Check if root fixups needs to be called:
        // We don't run them, when errors occur at the POSTFIXUPS level.
        boolean isOkayToRunRootFixups = isOkayToRunRootFixups();
        if (isOkayToRunRootFixups) {
            logger.info(lang.entxt("SM_M2"));

            // 1. Execute post run fixups
            ContainerExecutor containerExecutor = new ContainerExecutor("CDB$ROOT", uc, logger, getJob().getJobId());
            containerExecutor.execute();
            logger.info(lang.entxt("SM_M3"));
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Returns false at the first failing gate, logging the reason followed by STOP. The passing
     * path returns true without logging STOP.
     */
    private boolean isOkayToRunRootFixups() {
        logger.info(lang.entxt("START"));
        // Root fixups are not enabled, we don't run them
        if (!uc.isRunRu()) {
            logger.info(lang.entxt("SM_M8"));
            logger.info(lang.entxt("STOP"));
            return false;
        }

        // Only the proactiveFixups and normal work options run root fixups
        boolean isWorkOptionNotOkay = uc.getWorkOption() != WorkOption.proactiveFixups
            && uc.getWorkOption() != WorkOption.normal;
        if (isWorkOptionNotOkay) {
            logger.info(lang.entxt("SM_M7", uc.getWorkOption()));
            logger.info(lang.entxt("STOP"));
            return false;
        }

        /*
            Now we enter into condition when we have to determine if we run POSTFIXUPS or not.
            If on given host and if the shard has any failed files, we just don't execute any root fixups
         */
        String failedPostFixupFileName = "failed_postfixups.log";
        // A distributed upgrade splits into follower and leader roles, while a non-distributed
        // upgrade checks only the local POSTFIXUPS directory.
        if (UpgradeUtilities.isDistributedUpgrade(uc)) {

            boolean isFollower = UpgradeSettings.getInstance().isFollower();

            // Follower don't have to run this, only the leader will
            if (isFollower) {
                logger.info(lang.entxt("SM_M5"));
                logger.info(lang.entxt("STOP"));
                return false;
            } else {

                // Leader logic
                // If any PDB failed during PDBSUPG, don't run root fixups
                for (String conName : uc.getPdbNamesList(Stage.PDBSUPG)) {
                    // A PDB with no recorded container status is skipped, so only an explicit
                    // ERROR blocks the fixups.
                    Optional<Status> opcStatus = getFromConName(conName, ContextValues.container_status);
                    if (!opcStatus.isPresent())
                        continue;
                    Status status = opcStatus.get();
                    if (status == Status.ERROR) {
                        saveToCache(ContextValues.dupg_pdbs_succeeded, "NO");
                        logger.errorBoth("SM_M6", conName);
                        logger.info(lang.entxt("STOP"));
                        return false;
                    }
                }

                // For leader, check if a PDB run error POSTFIXUPS is present
                for (String conName : uc.getPdbNamesList(Stage.POSTFIXUPS)) {
                    Optional<Status> opcStatus = getFromConName(conName, ContextValues.container_status);
                    if (!opcStatus.isPresent())
                        continue;
                    Status status = opcStatus.get();
                    if (status == Status.ERROR) {
                        saveToCache(ContextValues.dupg_pdbs_succeeded, "NO");
                        logger.errorBoth("SM_M4", conName);
                        logger.info(lang.entxt("STOP"));
                        return false;
                    }
                }

                // For leader, check if any of the follower has failed POSTFIXUPS
                Optional<List<HostMeta>> opcMetas = getFromCache(ContextValues.all_hosts_meta_info);
                // If no host metadata is cached, the follower check is skipped entirely and the
                // leader goes on to store YES.
                if (opcMetas.isPresent()) {
                    Path jobDir = Paths.get(uc.path(UpgradeDirectory.JOB_DIRECTORY.name()));
                    List<HostMeta> hostMetas = opcMetas.get();
                    for (HostMeta hostMeta : hostMetas) {
                        // Each host's failure marker sits under the job directory as
                        // host/instance/jobId/postfixups/failed_postfixups.log. For example, job
                        // 42 on host node1 with instance inst1 gives
                        // jobDir/node1/inst1/42/postfixups/failed_postfixups.log.
                        Path failPostFixupsPath = Paths.get(jobDir.toString(), hostMeta.getHostname(),
                            hostMeta.getInstanceName(), String.valueOf(job.getJobId()), "postfixups",
                            failedPostFixupFileName);
                        File failPostFixups = new File(failPostFixupsPath.toString());
                        if (failPostFixups.exists()) {
                            saveToCache(ContextValues.dupg_pdbs_succeeded, "NO");
                            // Here the error names the follower's instance rather than a PDB.
                            logger.errorBoth("SM_M4", hostMeta.getInstanceName());
                            logger.info(lang.entxt("STOP"));
                            return false;
                        }
                    }
                }
            }
        } else {
            // Only the presence of the file matters; its contents are never read.
            String failedPostFixupsFile =
                uc.getPath(UpgradeDirectory.POSTFIXUPS_DIR) + Constants.FILE_SEP + failedPostFixupFileName;
            File failPostFixups = new File(failedPostFixupsFile);
            if (failPostFixups.exists()) {
                saveToCache(ContextValues.dupg_pdbs_succeeded, "NO");
                logger.errorBoth("SM_M4", uc.getDbName());
                logger.info(lang.entxt("STOP"));
                return false;
            }
        }
        // Reached only after every gate has passed, so a stored YES means no failure evidence was
        // found.
        saveToCache(ContextValues.dupg_pdbs_succeeded, "YES");
        return true;
    }

    /**
     * Stops the nested action only when one has been set; otherwise only the START and END lines
     * are logged.
     */
    @Override public void stopNow() {
        logger.info(lang.entxt("START"));
        if (newAction != null)
            newAction.stopNow();
        logger.info(lang.entxt("END"));
    }
}
