package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.commons.boot.BootSettings;
import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.dispatcher.helper.CommonJobDefinitionCreator;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteCdbRootUpg;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteClonePDB;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteClonePDBRefresh;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteCreateOracleHome;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDbUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteFixUps;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteGRP;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteNonCDBToPDB;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteNonCDBToPDBUnplugRelocate;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePdbUpg;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePdbUpgFollower;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePostUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePreupgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteSmartPostFx;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteSysUpdates;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteSysUpdatesPatch;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Creates Job Definitions for the Dispatcher framework and supplies the action for each stage
 */
abstract public class JobDefinitionCreator
    extends CommonJobDefinitionCreator<Stage, CommonException,AutoUpgAction, JobStageValidation,AutoUpgStage, AutoUpgDefinition> {

    /**
     * Contains the upgrade configuration
     */
    protected final UpgradeConfig uc;

    /**
     * Contains information about the current job and the next step to run
     */
    protected final UpgradeJob job;

    /**
     * Contains the work option for this job
     */
    protected final WorkOption workOption;

    /**
     * The dispatcher action to use
     */
    protected final DispatcherAction dispatcherAction;

    /**
     * True if the definitions are running in template mode
     */
    private final boolean isTemplateMode = JobDefinitions.getInstance().getMode() == JobDefinitions.DefinitionMode.TEMPLATE;

    private final int jobid;

    /**
     * Creates the definition creator for this job
     * @param uc Upgrade configuration
     * @param job Upgrade job
     * @param logger logger to use
     */
    public JobDefinitionCreator(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
        super(logger);
        this.uc = uc;
        this.job = job;
        this.jobid = job.getJobId();
        this.workOption = this.uc.getWorkOption();
        this.dispatcherAction = new DispatcherAction(job,uc,logger, this.isTemplateMode);
    }

    @Override
    public AutoUpgAction getAction(Stage s) {
        AutoUpgAction action = this.stageActionMap.get(s);
        //If the action is not null that means we have this action already cached so just return the action
        if (action != null) {
            return action;
        }

        //if we are in a template mode it should be just a dummy action
        if (this.isTemplateMode) {
            return new AutoUpgAction() {
                @Override
                public boolean executeStage() {
                    //Right now we are supposed to never get here in the template mode
                    throw new IllegalStateException();
                }

                @Override
                public void stopNow() {
                    //Right now we are supposed to never get here in the template mode
                    throw new IllegalStateException();
                }
            };
        }

        AutoUpgAction newAction;

        switch (s) {
            case CLONEPDB:
                newAction = new ExecuteClonePDB(this.jobid, this.uc, this.logger);
                break;
            case REFRESHPDB:
                newAction = new ExecuteClonePDBRefresh(this.jobid,this.uc, this.logger);
                break;
            case GRP:
                newAction = new ExecuteGRP(this.uc, logger,jobid);
                break;
            case PREUPGRADE:
                newAction = new ExecutePreupgrade(this.jobid,this.uc, this.logger);
                break;
            case PRECHECKS:
            case POSTCHECKS:
                newAction = new ExecuteChecks(this.uc,this.jobid, this.logger, s);
                break;
            case PREFIXUPS:
                newAction = new ExecuteFixUps(this.uc,this.jobid, this.logger, s);
                break;
            case DRAIN:
                newAction = new ExecuteDrain(this.uc, this.logger,jobid);
                break;
            case CREATEORACLEHOME:
                newAction = new ExecuteCreateOracleHome(this.uc, logger, jobid);
                break;
            case DBUPGRADE:
                if (this.workOption == WorkOption.proactiveFixups) {
                    newAction = new ExecuteCdbRootUpg(this.uc, logger, jobid);
                    break;
                }
                AutoUpgrade dbUpgrade = new AutoUpgrade(this.uc, logger, this.job.getJobId());
                newAction = new ExecuteDbUpgrade(this.uc, this.jobid, this.logger, dbUpgrade);
                break;
            case POSTFIXUPS:
                if (this.workOption == WorkOption.proactiveFixups) {
                    newAction = new ExecuteSmartPostFx(this.uc, this.logger, this.jobid);
                } else {
                    newAction = new ExecuteFixUps(this.uc,this.jobid, this.logger, s);
                }
                break;
            case POSTUPGRADE:
                newAction = new ExecutePostUpgrade(this.uc, this.logger, this.jobid);
                break;
            case NONCDBTOPDB:
            case UNPLUGWORK:
                if (this.workOption != WorkOption.unplugRelocate) {
                    newAction = new ExecuteNonCDBToPDB(this.uc, s, this.logger, this.jobid);
                } else {
                    newAction = new ExecuteNonCDBToPDBUnplugRelocate(this.uc, s, this.logger, this.jobid);
                }
                break;
           case SYSUPDATES:
               if (!uc.getWorkOption().isStandbyDeploy() && uc.isPatchingInNormalModeWithRac()) {
                   newAction = new ExecuteSysUpdatesPatch(uc, this.logger, this.jobid, UpgradeSettings.getInstance().getDepMode());
               } else {  
                   newAction = new ExecuteSysUpdates(this.uc, this.logger, this.jobid, UpgradeSettings.getInstance().getDepMode());
               }
               break;
           case PDBSUPG:
               if (UpgradeSettings.getInstance().isFollower()) {
                   newAction = new ExecutePdbUpgFollower(this.uc, this.logger, this.jobid);
               } else {
                   newAction = new ExecutePdbUpg(this.uc, this.logger, this.jobid);
               }
               break;
            default:
                throw new IllegalArgumentException(s.name());
        }

        //Cache the action so later calls for this stage reuse it
        this.stageActionMap.put(s, newAction);
        return newAction;
    }

    /**
     * Logs information if the database will not be restored
     */
    protected void logNoRestorationMsg() {
        // Standard Edition databases get their own message
        if (!uc.isRestoration() && !uc.isRunRu()) {
            if(uc.getDbEdition() == DbEdition.SE) {
                logger.infoBoth("RJ_JOB_DB_IS_SE", BootSettings.utilityName.get(), uc.getSID());
                return;
            }
            logger.info(lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getSID()), lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getSID()));
        }
    }

}
