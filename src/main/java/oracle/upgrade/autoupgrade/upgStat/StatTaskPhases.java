package oracle.upgrade.autoupgrade.upgStat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.aloop.TimerEvent;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.messaging.MessageBroker;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class StatTaskPhases extends TimerEvent {

    /**
     * No logger - Used to run SELECT 
     */
    private final UpgLogger noLogger;

    /**
     * Language
     */
    private final Language lang = Language.getInstance();

    /**
     * Current logger for this job
     */
    private final UpgLogger logger;

    /**
     * Job data
     */
    private final UpgradeJob job;

    /**
     * Job ID Cache
     */
    private final int jobId;

    /**
     * Messaging system
     */
    private final MessageBroker broker;

    /**
     * Internal Flags 
     */
    private boolean isTaskEnable;
    private boolean isCatprocSnapTaken;
    private boolean isProvisionalSnapTaken;

    /**
     * Maximum number of phases
     */
    private final Long maxNoOfPhases;

    /**
     * CatProcEndPhase
     */
    private final  StatCatProcEndPhase statCatProcEndPhase;

    public StatTaskPhases(UpgradeJob job, UpgLogger logger){
        this.noLogger = UpgradeUtilities.getNoLoggingLogger();
        this.isTaskEnable = true;
        this.isCatprocSnapTaken = false;
        this.isProvisionalSnapTaken = false;
        this.job = job;
        this.logger = logger;
        this.jobId = job.getJobId();
        this.broker = MessageBroker.getInstance();
        this.maxNoOfPhases = (Long) job.getFromCache(ContextValues.stat_max_no_of_phases).orElse(95L);
        this.statCatProcEndPhase = StatUtils.getCatprocEndPhase(UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid()).getTargetVersion());
    }
    
    @Override
    public void run() {
        if (!isTaskEnable){
            return;
        }
        long phase = getCurrentPhase();
        if (!validatePhase(phase)){
            return;
        }
        if (!takeCatalogCatprocSnap(phase)){
            return;
        }
        if (!createProvisionalFinalSnap(phase)){
            return;
        }
        if(!checkTimeForLastSnap(phase)){
            return;
        }
        broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_END, job);
    }

    /**
     * Get current phase from registry$upg_resume
     * @return phase
     */
    private long getCurrentPhase(){
        // Get upgrade start date from the job cache
        Optional<Date> opcDate = job.getFromCache(ContextValues.upg_start_date);
        if (!opcDate.isPresent()){
            logger.info(lang.entxt("STAT_PHASE_DATE_ERROR", jobId));
            return -1L;
        }
        // Date
        Date todayDate = opcDate.get();
        // Date to String
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String phaseDate = formatter.format(todayDate);

        String phaseQuery = "SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) FROM sys.registry$upg_resume WHERE version=(select version from sys.v$instance) " +
                "AND STARTTIME > " +
                "TO_TIMESTAMP(" + "'" + phaseDate +  "'" + ", " + "'" + "YYYY-MM-DD HH24:MI:SS" + "'" +");";
        String result = StatUtils.runQuery(job, noLogger, phaseQuery);
        if (result == null || result.isEmpty()){
            logger.info(lang.entxt("STAT_PHASE_QUERY_ERROR", jobId));
            return -1L;
        }

        // Try to convert result from string to long
        try{
            return Long.parseLong(result);
        } catch (NumberFormatException exception){
            logger.info(lang.entxt("STAT_PHASE_QUERY_ERROR", jobId));
            return -1L;
        }
    }

    /**
     * Validates query result
     * @param phase - phase Number
     */
    private boolean validatePhase(Long phase){
        if (phase == -1){
            broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_ERROR, job);
            isTaskEnable = false;
            return false;
        }
        return true;
    }

    /**
     * Takes a snap once the catproc end phase has been passed
     * @param phase - number of phase
     */
    private boolean takeCatalogCatprocSnap(long phase){

        // We still did not CATPROC!
        if (phase < (statCatProcEndPhase.getCatProcEndPhase() + 1)){
            return false;
        }

        // Catproc SNAP not taken yet
        if (!isCatprocSnapTaken){

            // Save SNAP
            broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_CATPROC, job);
            isCatprocSnapTaken = true;
            logger.info(lang.entxt("STAT_PHASE_SNAP", phase, jobId));
            return false;
        }

        return true;
    }

    /**
     * Provisional Snap is taken at ~ phase 95
     * @param phase - current phase
     * @return boolean
     */
     public boolean createProvisionalFinalSnap(long phase){
        if (phase < 95){
            return false;
        }
        // Take a snap!
        if (!isProvisionalSnapTaken){
            broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_PROVISIONAL_END, job);
            isProvisionalSnapTaken = true;
            logger.info(lang.entxt("STAT_PHASE_SNAP", phase, jobId));
            return false;
        }
        
        return true;
    }

    /**
     * Checks whether the phase is close enough to maxNoOfPhases to take the final snap
     * @param phase
     * @return true if the final snap has to be taken
     */
    private boolean checkTimeForLastSnap(long phase){
        if (phase < (maxNoOfPhases - 8)){
            return false;
        }
        isTaskEnable = false;
        logger.info(lang.entxt("STAT_PHASE_SNAP", phase, jobId));
        return true;
    }

    @Override
    public int timer() {
        return 3;
    }
}
