/*
 * Validates a deploy-mode job before it changes anything. checkCode returns SUCCESS at once unless
 * the global settings describe a deploy that needs a database. Otherwise it collects one
 * setting@value row for each broken rule (target home, log directory, open mode). It returns those
 * rows as a table, or SUCCESS when the list stays empty.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Validation of a job run in deploy mode, before it changes anything: the target home is set and
 * is not the source home, the log folder of the job can be written, and a primary database is
 * open read write. Lists each rule that is broken.
 */
@CheckInfo(contact = "devowner1", fixable = false, lastModified = "06/22/23")
public class deploy_job_validations<CONFIG extends CommonConfig,
  STAGE extends Enum<STAGE> & StageMethods,
  CONTEXT extends Enum<CONTEXT>,
  JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * Separates setting and value in each row and in the header.
   */
  private static final String COL = "@";

  /**
   * Validation check with ERROR severity in the AUTOPATCH run scope, precheck stage, root only,
   * for any source version.
   */
  public deploy_job_validations(
          final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    this.PDBCompatible            = false;
    this.fixable                  = false;
    this.minIncVersion            = Constants.NONE;
    this.maxExcVersion            = Constants.NONE;
    this.runScope                 = CommonRunScope.AUTOPATCH;
    this.stage                    = StageMapper.CommonStage.PRECHECKS;
    this.severity                 = Severity.ERROR;
    this.isValidationCheck        = true;
  }

  @Override
  public Action checkCode(final String oh, final String conName)
          throws SQLException {
    // The deploy mode comes from the global Settings singleton, not from the job config.
    final DeployMode depMode = Settings.getInstance().getDepMode();
    // only a deploy that moves a database is validated
    if (depMode == null || !depMode.isDeploy() || !depMode.databaseRequired()) {
      return Action.newJavaResult("SUCCESS");
    }

    final List<String> broken = new ArrayList<>();
    final String sourceHome = config.getSourceHome();
    final String targetHome = config.getTargetHome();
    // A missing or N/A target home is listed with the value N/A.
    if (targetHome == null || targetHome.equals("N/A")) {
      broken.add("target_home" + COL + "N/A");
    } else if (sourceHome != null && !sourceHome.equals("N/A")
            && Paths.get(sourceHome).toAbsolutePath().normalize()
                    .equals(Paths.get(targetHome).toAbsolutePath().normalize())) {
      // Both homes were made absolute and normalized before comparing, so /u01/home/../home equals
      // /u01/home. This rule is skipped when the source home is unset or N/A.
      broken.add("target_home" + COL + targetHome);
    }

    final String logDir = config.getLogDir();
    // The log directory must exist as a directory and be writable; a null path is listed as N/A.
    if (logDir == null || !Files.isDirectory(Paths.get(logDir)) || !Files.isWritable(Paths.get(logDir))) {
      broken.add("log_dir" + COL + (logDir == null ? "N/A" : logDir));
    }

    // Open mode is checked only when the role is unknown (null) or PRIMARY. A null query result
    // adds nothing. Any other mode, for example READ ONLY, is listed with its trimmed value.
    if (config.getDbRole() == null || config.getDbRole() == DatabaseRole.PRIMARY) {
      final String openMode = sql.simpleQuery(conName, "SELECT open_mode FROM sys.v$database;");
      if (openMode != null && !openMode.trim().equalsIgnoreCase("READ WRITE")) {
        broken.add("open_mode" + COL + openMode.trim());
      }
    }

    if (broken.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    }
    // Rows keep the order of the rules: target_home, then log_dir, then open_mode.
    return Action.newJavaResult(engine.serializeTable(broken, COL, "Setting" + COL + "Value"));
  }
}
