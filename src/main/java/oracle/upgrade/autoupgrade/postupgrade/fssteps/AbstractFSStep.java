/*
 * Runs one post-upgrade file step on every node of the cluster and reports the result for each
 * instance. The constructor resolves the source and target directories, opens a private log under
 * the post-upgrade directory and marks every node PENDING. executeStep passes each node to the
 * subclass's local or remote copy method through FsStepsUtils.execute. It then rebuilds the status
 * map from the instance names that appear in the exception map. getDetails and getENDetails read
 * both maps, so they show final outcomes only after executeStep has finished.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public abstract class AbstractFSStep extends BackBone implements PostUpgradeStep {
                       
		protected final Language lang = Language.getInstance();          
		protected final UpgradeConfig uc;
		protected final UpgLogger logger;
		protected final UpgLogger stageLogger;
		/**
		 * Keyed by instance name: every node starts as PENDING and is overwritten with SUCCESS or
		 * FAILURE at the end of executeStep.
		 */
		protected final Map<String, PostActions.PostStatus> statusMap = new HashMap<>();
		/**
		 * Keyed by instance name and passed to each orchestrator builder; any instance name
		 * present here is later marked FAILURE.
		 */
		protected final Map<String, Exception> exceptionMap = new HashMap<>();
		protected final Path sourceFstabDir;
		protected final Path targetFstabDir;
		protected final NetworkFile networkFile;

		public AbstractFSStep(UpgradeConfig uc, UpgLogger logger, int jobId, NetworkFile networkFile, String subDir,  String sourceDir, String targetDir) {
			super(jobId);
			this.uc = uc;
			this.stageLogger = logger;
			this.networkFile = networkFile;
			// With a sub-directory, both paths nest under their roots: a source root /u01/base
			// with "ldap/admin" gives /u01/base/ldap/admin. Without one, the roots are used as
			// given.
			if(subDir != null) {
				this.sourceFstabDir = Paths.get(sourceDir, subDir);
				this.targetFstabDir = Paths.get(targetDir, subDir);
			} else {
				this.sourceFstabDir = Paths.get(sourceDir);
				this.targetFstabDir = Paths.get(targetDir);
			}	
            // The log name is the enum constant name in lower case, so NetworkFile.FIPS yields
            // "fips.log".
            String appenderName = networkFile.name().toLowerCase(Locale.ENGLISH) + ".log";
            String logsBase = uc.path(UpgradeDirectory.POSTUPGRADE_DIR.name());
            // The logger passed to the constructor is kept as stageLogger, while this field gets a
            // separate logger for this step alone.
            this.logger = UpgradeUtilities.createNonSharedLogger(logsBase, appenderName, uc.getSID());
            FsStepsUtils.initStatusMap(uc, statusMap);
		} 
	
        public AbstractFSStep(UpgradeConfig uc, UpgLogger logger, int jobId, NetworkFile networkFile, String sourceDir, String targetDir){
            this(uc, logger, jobId, networkFile, null, sourceDir, targetDir );
         }                
                
		public abstract void copyFileToTargetLocal(Instance instance);
	
		public abstract void copyFileToTargetRemote(Instance instance);

		@Override
		public void executeStep() {
                    // Locking on AutoUpgradeMain.class serializes this step with any other block
                    // that locks the same class object.
                    synchronized (AutoUpgradeMain.class){
                        try {
                                logger.info(lang.entxt("START"));
                                stageLogger.info(lang.entxt("START"));
                                FsStepsUtils.execute(uc, logger, getJob(),
                                        networkFile.val(), 
                                        this::copyFileToTargetLocal, 
                                        this::copyFileToTargetRemote);
                                logger.info(lang.entxt("END"));
                                stageLogger.info(lang.entxt("END"));
                        } catch (Exception e) {
                                logger.errorBoth(e.getMessage(), e);
                        } finally {
                                setChangedAndNotify();
                                // Statuses come only from the exception map here, whether
                                // execution completed or threw. The private logger is stopped last
                                // because nothing after this point writes to it.
                                FsStepsUtils.evaluateExceptions(uc, statusMap, exceptionMap);
                                logger.stopLogger();
                        }
                    }
        }                        
                
		@Override
		public String getMessage() {
			return lang.txt("NETWORKFILES_MSG");
		}

		@Override
		public String getDetails() {
			// Builds localized text with one entry per node; getENDetails builds the same text
			// through the English lookup.
			return FsStepsUtils.getLangDetails(lang::txt, statusMap, exceptionMap, uc, networkFile);
		}

		@Override
		public String getENDetails() {
			return FsStepsUtils.getLangDetails(lang::entxt, statusMap, exceptionMap, uc, networkFile);
		}
}
