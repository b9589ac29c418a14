/*
 * Builds and launches one catctl.pl run for a database or container. beforeUpgrade fills the
 * inherited runCommand list: perl, the script, log and admin directories, container and thread
 * options, resume options, an optional SYSDBA user, and finally the driver SQL file. It also sets
 * keystoreAlias. startUpgrade hands that list and alias to a CatctlThread on a single-thread
 * executor, so beforeUpgrade must run first. afterUpgrade resets the PDB plugin thread values and
 * adds files to the upgrade directory.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executors;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public final class CallUpgrade extends AbstractRunUpgrade {

    //Values for test
    private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
    private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";
    
    /**
     * Both marker files use relative paths, resolved against the process working directory. When
     * autoupgrade_test.dat exists, beforeUpgrade points -d at targetHome/work and adds -u sys -f
     * with the absolute path of autoupgrade_catctl.dat.
     */
    private final File testCatctlFile = new File(AUTOCATCTLTESTDAT);
    private final File testFile = new File(AUTOUPGRADETESTDAT);
    
    private final boolean isReplayOff;

    /**
     * isOptn and isOptN record whether the user supplied catctl -n or -N in the options map. Their
     * values are read only in beforeUpgrade.
     */
    private final boolean isOptn;
    private boolean isOptN;
    private final int jobId;
    
    //Variables below relate to matching the catctl thread count to the number of cpus
    private final boolean isSinglePdbUpgrade;
    /**
     * Built with the configured CPU count; its thread count is used only when isSinglePdbUpgrade
     * is true.
     */
    private final PdbPluginThreads pdbPluginThreads;
    
    /**
     * Constructor.
     * 
     * @param containerName Container name.
     * @param database Database.
     * @param upgCfg Upgrade configuration.
     * @param logger UPGLogger.
     * @param checkForErrors CheckForErrors.
     * @param resumeFile Resume file.
     * @param formattedDate Formatted date.
     * @param dbUpgUtils DbUpgUtils object.
     * @param jobId Job ID.
     */
    public CallUpgrade(String containerName, Database database, UpgradeConfig upgCfg, 
            UpgLogger logger, CheckForErrors checkForErrors, File resumeFile, 
            String formattedDate, DbUpgUtils dbUpgUtils, int jobId) {
        super(containerName, database, upgCfg, logger, checkForErrors, resumeFile, formattedDate, dbUpgUtils, jobId);
        this.jobId = jobId;
        this.isReplayOff = !upgCfg.isReplay();
        this.isOptn = upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.n);
        this.isOptN = upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.N);
        // A single PDB upgrade needs all of these: a plug operation, a PDB not at the same
        // version, no user -n or -N, and replay off. Any user thread option disables the CPU-based
        // thread count.
        this.isSinglePdbUpgrade = upgCfg.getWorkOption().isPlugOperation() && 
            !upgCfg.getWorkOption().isSameVerPdb() && !isOptN && !isOptn && isReplayOff;
        this.pdbPluginThreads = new PdbPluginThreads(logger, this.jobId, 
            upgCfg.getCpu().getCpuCount());
    }

    @Override
    protected int beforeUpgrade() {
        String msgeng = "";
        int retStat = 0;
        String logFileName = dbUpgUtils.getUpgradeDriverFileName();
        String upgradeSql = logFileName + ".sql";
        String dbName = upgCfg.getDbName();
        String targetHome = upgCfg.getTargetHome();
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + 
            Constants.FILE_SEP + "admin";
        String upgDir = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        String oracleperl = targetHome + Constants.FILE_SEP + "perl" + 
            Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
        // Replay applies to a named, non-root container with a target of 21 or later. isRegularUpg
        // covers targets below 21.
        boolean isReplayUpg = containerName != null && 
            !upgCfg.isContainerRoot(containerName) &&
            UpgradeUtilities.cmpVersions(upgCfg.getTargetVersion(), Version.V21,0) >= 0;
        boolean isClassicUpg = upgCfg.isContainerRoot(containerName);
        boolean isRegularUpg = UpgradeUtilities.cmpVersions(upgCfg.getTargetVersion(), Version.V21,0) < 0;
        // -t is added for a root container on a 21+ target, or for a replay-eligible PDB whose
        // config has replay turned off. For example, a PDB on target 21 with isReplay() false
        // gives isReplayUpg true and isReplayOff true, so -t is used.
        boolean isTFlagNeeded = (!isReplayUpg && !isRegularUpg && isClassicUpg) ||
            (isReplayUpg && isReplayOff);
        // Defaults are 2 threads for PDB runs (-N side) and 8 for root or non-CDB runs (-n side).
        int optNVal = 2;
        int optNPdbVal = 2;
        int optnVal = 8;
        int optnRootVal = 8;
        
        logger.info(lang.entxt("START"));
        
        msgeng = lang.entxt("CONTAINER_NAME") + " " + containerName + 
            lang.entxt("TARGET_VERSION") + upgCfg.getTargetVersion() +
            " " + lang.entxt("FLAGS") + " " + isReplayUpg + " " + isClassicUpg +
            " " + isRegularUpg + " " + isTFlagNeeded;        
        logger.info(msgeng);
        
        // The user -n value is clamped for root use: 12 becomes 8, 0 becomes 2, and 4 stays 4.
        // optnVal keeps the raw value for logging. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException, which this method does not catch.
        if (this.isOptn) {
            String optionnVal = upgCfg.catctlOptionsMap().get(CatctlValidArgs.n);
            optnVal = Integer.parseInt(optionnVal);
            optnRootVal = optnVal;
            if (optnVal > 8) {
                optnRootVal = 8;
            }
            
            if (optnVal < 1) {
                optnRootVal = 2;
            }
        }

        // The same clamping applies to -N for PDB runs: 20 becomes 8, and -1 becomes 2.
        if (this.isOptN) {
            String optionNVal = upgCfg.catctlOptionsMap().get(CatctlValidArgs.N);
            optNVal = Integer.parseInt(optionNVal);
            optNPdbVal = optNVal;
            if (optNVal > 8) {
                optNPdbVal = 8;
            }
            
            if (optNVal < 1) {
                optNPdbVal = 2;
            }
        }
        
        // For a single PDB plug-in upgrade, the CPU-derived thread count replaces all four values,
        // overriding the defaults above.
        if (this.isSinglePdbUpgrade) {
            int numOfThreadsToRun = this.pdbPluginThreads.numOfThreadsToRun();
            optNVal = numOfThreadsToRun;
            optNPdbVal = numOfThreadsToRun;
            optnVal = numOfThreadsToRun;
            optnRootVal = numOfThreadsToRun;
            logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE",
                    "-n", 2, optNPdbVal));
        }
        
        // Fixed prefix: perl catctl.pl -A -l <dbupgrade dir> -i <catctl log name> -d <admin dir>.
        runCommand.add(oracleperl);
        runCommand.add(catctlPL); 
        runCommand.add("-A"); 
        runCommand.add("-l"); 
        runCommand.add(upgDir);
        runCommand.add("-i");
        runCommand.add(dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(),
                true, formattedDate));
        runCommand.add("-d");
        
        if (this.testFile.exists()) {
            targetAdmin = targetHome + Constants.FILE_SEP + "work";
        }
        runCommand.add(targetAdmin);

        // Container runs add -c with the name wrapped in double quotes on Windows and single
        // quotes elsewhere.
        if (containerName != null) {
            runCommand.add("-c");
            if (Constants.IS_WINDOWS)
                runCommand.add("\"" + containerName + "\"");
            else
                runCommand.add("'" + containerName + "'");

            runCommand.add("-n");
            // CDB$ROOT is matched case-insensitively using the English locale. Other containers
            // get the PDB thread count plus -I; the root gets the root thread count.
            if (!containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT")) {
                runCommand.add(Integer.toString(optNPdbVal));
                runCommand.add("-I");                 
                if (this.isOptN)             
                    logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE",
                        "-N", optNVal, optNPdbVal));
            } else {
                runCommand.add(Integer.toString(optnRootVal));
                if (this.isOptn)
                    logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE",
                        "-n", optnVal, optnRootVal));
            }
        } else {
            // Without a container name, the database is treated like a root run and uses
            // optnRootVal.
            runCommand.add("-n");
            runCommand.add(Integer.toString(optnRootVal));
            if (this.isOptn)
                logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE",
                        "-n", optnVal, optnRootVal));
        }

        if (this.testFile.exists()) {
            runCommand.add("-u");
            runCommand.add("sys");
            runCommand.add("-f");
            runCommand.add(this.testCatctlFile.getAbsolutePath());
        }

        if (isTFlagNeeded)
            runCommand.add("-t");

        if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.T))
            runCommand.add("-T");

        if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.z))
             runCommand.add("-z"); 
        
        //No point adding -R here when running only a predeploy
        if (!isFirstExecution() ||
                (settings.getDepMode() == DeployMode.UPGRADE && resumeFile.exists())) {
            
            Optional<String> resumePhase = ((UpgradeJob) getJob()).getJobContext(ContextValues.resume_phase);
            if (resumePhase.isPresent()) {
                runCommand.add("-p"); 
                runCommand.add(resumePhase.get()); 
            } else {
                runCommand.add("-R"); 
            }
        }
        
        if (isTFlagNeeded) {
            String dspName = containerName == null ? dbName : containerName;
            logger.infoBoth("REPLAY_DISABLED", dspName);
        } else {
            logger.infoBoth("REPLAY_ENABLED", containerName);
        }
        
        try { 
            // The keystore is keyed by the target CDB when one is configured, else by the SID. If
            // a username is found, catctl gets -u "<user> as sysdba" and the alias is kept for
            // CatctlThread. A CommonException is only logged, and the command is built without -u.
            String sid = upgCfg.getOptionalTargetCdb().orElse(upgCfg.getSID());
            String username = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.PWD, sid);
            if (username != null) {
                //Use catctl SYSDBA prompt
                runCommand.add("-u");
                runCommand.add(username +" as sysdba");
                String alias = KeyStoreUtils.getAlias(PasswordGroup.PWD, sid, username);
                keystoreAlias = alias;
                
            }
        } catch (CommonException e) { 
            logger.error(lang.entxt("KEYSTORE_LOOKUP_ERROR", e.getMessage()),e);
        } 

        // The driver SQL file, built from the driver file name plus ".sql", must be the last
        // argument.
        runCommand.add(upgradeSql); 
        logger.info(lang.entxt("STOP"));
        return retStat;
    }
        
    @Override
    protected int startUpgrade() { 
        String upgDir = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()); 
        String catctlAbortFile = upgDir+Constants.FILE_SEP+"catctl_abort.txt";
        String logFileName = dbUpgUtils.getUpgradeDriverFileName();
        int retStat = 0;    
        
        logger.info(lang.entxt("START"));

        // Each call creates a new single-thread executor. The submitted future is stored in task
        // and the method returns 0 without waiting for catctl to finish.
        setExecutionValue();
        service = Executors.newSingleThreadExecutor();
        task = service.submit(new CatctlThread(getJob(),upgCfg, runCommand, logFileName,
                formattedDate, logger,containerName,checkForErrors,catctlAbortFile, 
                dbUpgUtils, keystoreAlias));

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    @Override
    protected int afterUpgrade() {

        logger.info(lang.entxt("START"));
        
        // Only single PDB upgrades took threads from pdbPluginThreads, so only they reset it here.
        if (this.isSinglePdbUpgrade) {
            this.pdbPluginThreads.setValues(false);
        }
        
        addFilesToUpgDir();
        
        logger.info(lang.entxt("STOP"));
        return 0;
    }
}
