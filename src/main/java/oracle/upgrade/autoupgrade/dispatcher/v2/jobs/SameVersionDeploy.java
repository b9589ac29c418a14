/*
 * Builds a deployment job definition in which NONCDBTOPDB follows DRAIN. DBUPGRADE and the step
 * that reopens pluggable databases read-write are both tied to uc.isRunRu(). That step closes and
 * reopens each PDB from the target CDB root and collects the names that fail to open. It throws
 * UPG1401 only after every PDB has been tried.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1401;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class SameVersionDeploy extends JobDefinitionCreator {
  public SameVersionDeploy(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // The Windows service step comes after PREFIXUPS rather than first. No GRP or fast-deploy
    // decision is made, so PRECHECKS and PREFIXUPS are always present.
    return new JobBuilder(this, logger)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
        .addAutoUpgradeStage(Stage.PRECHECKS)
        .addAutoUpgradeStage(Stage.PREFIXUPS)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStage(Stage.DRAIN)
        .addAutoUpgradeStage(Stage.NONCDBTOPDB)
        .addAutoUpgradeStageIf(uc.isRunRu(), Stage.DBUPGRADE)
        .addDispatcherMethodIf(uc.isRunRu(), this::openNonCdbToPdbReadWrite, true)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }

  private void openNonCdbToPdbReadWrite() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    // The cached dupg_pdb_list takes priority. orElseGet reads the DBUPGRADE list from the
    // configuration only when the cache has no entry.
    Optional<List<String>> distributedUpgList = this.job.getFromCache(ContextValues.dupg_pdb_list);
    List<String> pdbList = distributedUpgList.orElseGet(() -> uc.getPdbNamesList(Stage.DBUPGRADE));

    // The name is quoted inside the template, so PDB1 formats to alter pluggable database "PDB1"
    // close immediate instances=all;
    String shutDown = "alter pluggable database \"%s\" close immediate instances=all;";
    String startUp = "alter pluggable database \"%s\" open read write force instances=all;";
    boolean isError = false;
    String pdbNames = "";

    for (String pdbName : pdbList) {
      String shutDownPdb = String.format(shutDown, pdbName);
      String startUpPdb = String.format(startUp, pdbName);
      // close the pluggable database
      logger.info(lang.entxt("DBOPEN_READWRITE_MODE", pdbName));
      // Only the open statement below sits inside the try, so the catch handles a SQLException
      // from the open, not from this close.
      ExecuteSql.execFromTargetCDB(logger, uc).simpleQueryNoError("CDB$ROOT", shutDownPdb);
      try {
        // open the pluggable database
        ExecuteSql.execFromTargetCDB(logger, uc).simpleQuery("CDB$ROOT", startUpPdb);
      } catch (SQLException e) {
        Optional<UpgradeJob> job = UpgradeUtilities.getJobFromUpgradeConfig(uc);
        //ORA-65019: pluggable database xx already open
        boolean ora65019 = e.getMessage() != null && e.getMessage().contains("ORA-65019");

        boolean isWarning = e.getMessage() != null && e.getMessage()
            .contains("Warning: PDB altered with errors");
        // A warning-level open is tolerated only when the job holds skip_tde_key_import for this
        // PDB; the warning text alone is not enough.
        boolean ignorePdbOpenError =
            isWarning && job.isPresent() && job.get()
                .getFromDB(pdbName, ContextValues.skip_tde_key_import)
                .isPresent();

        if (ora65019 || ignorePdbOpenError) {
          logger.info(e.getMessage());
        } else {
          // log error
          logger.error(e.getMessage(), e);
          // The loop keeps going after a failure. For example, with A already open (ORA-65019) and
          // B failing otherwise, A is only logged, pdbNames becomes "B " and the exception is
          // thrown after the loop.
          isError = true;
          pdbNames += pdbName + " ";
          // pdbNames grows with each failure, so each message lists every failed name found so
          // far.
          logger.errorBoth("DBOPEN_FAILED", e, pdbNames, e.getMessage());
        }
      }
    }
    if (isError) {
      throw new UPG1401(lang.txt("DBOPEN_NORMAL_MODE_FAILED", pdbNames));
    }
    logger.info(lang.entxt("STOP"));
  }
}
