package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

/**
 * Used to calculate the number of threads to run for a PDB plug in
 * phase.
 */
public final class PdbPluginThreads extends BackBone {

  private final Language             lang           = Language.getInstance();
  private final UpgLogger            logger;
  private int                        cpuCountUsed   = 0;
  public final int                   cpuCount;
  public static int                  cpuCountRemaining      = -30_000;
  public static int                  totalPluginsRunning    = 0;
  /**
   * Constructor which initialized the counters
   */
  public PdbPluginThreads(UpgLogger logger, int jobId, int cpuCount)
  {
    super(jobId);
    this.logger = logger;

    this.cpuCount = cpuCount;

    if (cpuCountRemaining == -30_000) 
      cpuCountRemaining = cpuCount;

  }

  /**
   * Increment the plugin upgrades
   */
  private synchronized void incrementPluginUpgrades() 
  {
    logger.info(lang.entxt("START"));
    synchronized (PdbPluginThreads.class) {
      totalPluginsRunning++;
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Decrement the plugin upgrades
   */
  private synchronized void decrementPluginUpgrades() 
  {
    logger.info(lang.entxt("START"));
    synchronized (PdbPluginThreads.class) {
    if (totalPluginsRunning != 0) {
      totalPluginsRunning--;
      cpuCountRemaining += cpuCountUsed;
      cpuCountUsed = 0;
    }
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * get count of the current plugin upgrades
   * 
   * @return number of running plugin upgrades
   */
  private synchronized int getPluginUpgrades() {
    return totalPluginsRunning;
  }

  /**
   * get the count of the available cpus
   * 
   * @return number of cpus still available
   */
  private synchronized int getAvailableCpus() {
    return cpuCountRemaining;
  }

  /**
   * re-set the values
   */
  public void reSetValues() {
    cpuCountUsed = 0;
    cpuCountRemaining = -30_000;
    totalPluginsRunning = 0;
  }

  /**
   * set the values.
   */
  public void setValues(boolean isIncrementVal) {
    logger.info(lang.entxt("START"));

    if (isIncrementVal)
      incrementPluginUpgrades();
    else
      decrementPluginUpgrades();

    logger.info(lang.entxt("LOG_TWO_VALUES", getPluginUpgrades(),
        getAvailableCpus()));
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Return the number of threads to startup for the current item and update
   * the cpu counters.
   * 
   * @return number of threads to run
   */
  public synchronized int numOfThreadsToRun() 
  {
    logger.info(lang.entxt("START"));
    synchronized (PdbPluginThreads.class) {
    setValues(true);
    int retVal;

     if (cpuCountRemaining > 8)
      retVal = 8;

     else if (cpuCountRemaining > 4)
      retVal = 4;

     else if (cpuCountRemaining > 2)
      retVal = 2;

     else
      retVal = 1;
    cpuCountRemaining -= retVal;
    cpuCountUsed = retVal;
    logger.info(lang.entxt("LOG_THREE_VALUES",
        cpuCount, cpuCountRemaining, retVal));
    logger.info(lang.entxt("STOP"));
    return retVal;
    }
  }

}
